package com.obdeto.app.model.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * picture and texts are required. The objects list is pre-initialised, so a page without objects
 * keeps an empty list instead of null.
 */
@Root
/**
 * Represents xml pages
 */
public class XmlPage{

    /**
     * Page index
     */
    @Attribute(name = "index")
    public int mIndex;

    /**
     * Background picture of the page
     */
    @Element(name = "picture")
    public String mPicture;

    /**
     * Texts of the page
     */
    @ElementList(name = "texts", entry = "text")
    public List<XmlText> mTexts;

    /**
     * Interactive objects
     */
    @ElementList(name = "objects", entry = "object", required=false)
    public List<XmlObject> mObjects = new ArrayList<XmlObject>();

    
	/**
	 * @return the background picture
	 */
	public String getBackgroundImage() {
		return mPicture;
	}

	
	
}
