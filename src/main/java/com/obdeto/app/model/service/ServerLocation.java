/*
 * Describes one site element: code, display name, service URL and analytics URL. All four
 * attributes are required, and other content is ignored.
 */
package com.obdeto.app.model.service;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="site", strict=false)
public class ServerLocation {

	@Attribute(name="code")
	public String mCode;
	
	@Attribute(name="name")
	public String mName;
	
	@Attribute(name="analytics_url")
	public String mAnalyticsUrl;
	
	@Attribute(name="url")
	public String mUrl;
}
