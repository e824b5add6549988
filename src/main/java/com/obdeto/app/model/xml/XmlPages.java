/*
 * Groups the page elements of one language; a book holds several of these inline, one per pages
 * element.
 */
package com.obdeto.app.model.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class XmlPages {

	public XmlPages() {
		
	}
	
    @Attribute(name = "language")
    public String mLanguage;
    
    @ElementList(entry = "page", inline = true)
    public List<XmlPage> mPages;
}
