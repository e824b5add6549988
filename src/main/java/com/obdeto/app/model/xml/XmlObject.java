package com.obdeto.app.model.xml;

import android.graphics.Rect;

import com.obdeto.app.util.XmlUtils;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The images list is required. video, sound and rect may be absent.
 */
@Root
/**
 * Book object
 */
public class XmlObject {

	/**
	 * Object index
	 */
	@Attribute(name = "index")
	public int mIndex;
	
	/**
	 * Images of the object
	 */
	@ElementList(entry = "image", name = "images")
	public List<String> mImages;
	
	/**
	 * Video of the object
	 */
	@Attribute(name = "video", required = false)
	public String mVideo;
	
	/**
	 * Sound of the object
	 */
	@Attribute(name = "sound", required = false)
	public String mSound;
	
	/**
	 * Bounding rectangle of the object
	 */
	@Attribute(name = "rect", required = false)
	private String mRect;
	
	/**
	 * @return the object bound
	 */
	public Rect getObjectBound(){
		// mRect is null when the rect attribute is absent, and that null still goes to
		// XmlUtils.parseRect.
		return XmlUtils.parseRect(mRect);
	}
}
