/*
 * Reads the status element from the book score upload reply.
 */
package com.obdeto.app.model.service;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class UploadBookScoreResult {

	@Element(name="status")
	public String mStatus;
}
