/*
 * Wraps the inline list of site elements from the server locations reply, each parsed into a
 * ServerLocation.
 */
package com.obdeto.app.model.service;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class ListServerLocations {
	
	@ElementList(inline=true)
	public List<ServerLocation> mServers;

}
