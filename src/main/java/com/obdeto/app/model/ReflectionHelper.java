/*
 * Holds the mutable state for one reflection entry and its question: hash, result value and code,
 * and the selection and display flags.
 */
package com.obdeto.app.model;

import com.obdeto.app.model.xml.XMLReflection;

public class ReflectionHelper
{
	public String questionHash;
	public XMLReflection reflection;
	public boolean selected = false;
	public String questionResultValue;
	public String questionResultCode;
	public boolean status = true;
	public boolean showResult = false;

}
