/*
 * Parses the book's metadata element: cover and name are required, while the learning text and end
 * element are optional. End carries the closing picture as text plus a required sound attribute.
 */
package com.obdeto.app.model.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root
/**
 * The book's metadata element
 */
public class XmlBookMetadata {

	@Root
    public static class End {
    	
    	@Text
    	public String mEndPicture;
    	
    	@Attribute(name = "sound")
    	public String mSound;
    	
    }
	
	/**
	 * Cover name
	 */
	@Element(name = "cover")
	public String mCover;

	/**
	 * Book's name
	 */
	@Element(name = "name")
	public String mName;

	/**
	 * Book guidance
	 */
	@Element(name = "learning", required=false)
	public String mLearningGoal;
	
	 /**
     * Last Page Info
     */
    @Element(name = "end", required=false)
    public End mEndInfo;

}
