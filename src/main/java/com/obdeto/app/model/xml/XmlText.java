/*
 * Parses one text block of a page: a required content element with styling attributes, an optional
 * selected variant, an index and a list of timed words. The getters read styling from mContent
 * only and convert the raw rect and color strings through XmlUtils on each call.
 */
package com.obdeto.app.model.xml;

import android.graphics.Rect;

import com.obdeto.app.util.XmlUtils;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root
public class XmlText {

    // word time is given in seconds

	@Root
    public static class Word {
		
        @Attribute(name = "time", required = false)
        public float mTime;

        @Text
        public String mText;

        /**
         * Converts seconds to milliseconds, truncating toward zero. For example, 1.25 gives 1250
         * and 0.0015 gives 1. A word with no time attribute gives 0.
         */
        public int getWordTime() {
            return (int) (mTime * 1000);
        }
	}
    
	@Root
	public static class Content {
		@Text
		public String mText;
		
		@Attribute(name="rect", required=false)
		private String mRect;
		
		@Attribute(name="size", required=false)
		public int mSize;

		@Attribute(name="color", required=false)
		private String mColor ;

		@Attribute(name="align", required=false)
		public String mAlign;
		
		@Attribute(name="font", required=false)
		public String mFont;
		
		@Attribute(name="sound", required=false)
		public String mSound;
		
		@Attribute(name="image", required=false)
		private String mImage;		
	}
	
	@Element(name="content")
	public Content mContent;
	
	/**
	 * Optional second set of content attributes; none of the getters below read it.
	 */
	@Element(name="selected", required=false)
	public Content mSelected;

    @Attribute(name = "index")
    public int mIndex;

    /**
     * A list of words that will be displayed
     */
	@ElementList(name = "words", entry = "word")
    public List<Word> mWords;

	public Rect getBound() {
		return XmlUtils.parseRect(mContent.mRect);
	}

	/**
	 * Returns the integer size attribute as a float; it is 0 when the attribute is absent.
	 */
	public float getFontSize() {
		return mContent.mSize;
	}

	/**
	 * Parses the raw color string on every call; the result is whatever XmlUtils.parseColor
	 * produces for it.
	 */
	public int getTextColor() {
		return XmlUtils.parseColor(mContent.mColor);
	}
	
	public String getFontName() {
		return mContent.mFont;
	}
	
	public String getSound() {
		return mContent.mSound;
	}
	
	public String getContent() {
		return mContent.mText;
	}
	
}
