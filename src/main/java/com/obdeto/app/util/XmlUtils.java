/*
 * Reads values from XML through XmlPullParser. Attribute strings are parsed as booleans, numbers,
 * colors or rectangles given as "x,y,width,height". getStringValue reads an element's text and
 * leaves the parser on its end tag, and skip passes over a whole subtree. The attribute helpers do
 * not handle a missing attribute: getAttributeValue then returns null, which makes the boolean,
 * int, float and rect readers throw and the color reader return black.
 */
package com.obdeto.app.util;

import android.graphics.Color;
import android.graphics.Rect;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {
	
	public static Rect parseRect(String aString) {
		// Fields are x, y, width and height, so "10,20,100,50" gives Rect(10, 20, 110, 70). A
		// count other than four returns null, and a non-numeric field throws
		// NumberFormatException.
		String[] array = aString.split(",");
		if(array.length!=4) {
			return null;
		}
		
		int left = Integer.parseInt(array[0]);
		int top = Integer.parseInt(array[1]);
		int right = left + Integer.parseInt(array[2]); 
		int bottom = top + Integer.parseInt(array[3]);
		Rect rect = new Rect(left, top, right, bottom);
		return rect;
	}

	public static int parseColor(String aString) {
		if (aString != null) {
			// For example "0xFF336699" becomes "#FF336699"; a string Color.parseColor cannot read
			// throws IllegalArgumentException.
			String colorString = aString.replace("0x", "#"); // Convert for android format
			int color = Color.parseColor(colorString);
			return color;
		}
		return Color.BLACK;
	}
	
	public static boolean getAttributeBooleanValue(XmlPullParser aParser, String aNamespace, String aName) {
		// Matches "true" in any letter case; any other value gives false.
		return aParser.getAttributeValue(aNamespace, aName).toLowerCase().equals("true");
	}
	
	public static String getAttributeStringValue(XmlPullParser aParser, String aNamespace, String aName) {
		return aParser.getAttributeValue(aNamespace, aName);
	}
	
	public static int getAttributeIntValue(XmlPullParser aParser, String aNamespace, String aName) {
		return Integer.parseInt(aParser.getAttributeValue(aNamespace, aName));
	}
	
	public static Rect getAttributeRectValue(XmlPullParser aParser, String aNamespace, String aName) {
		return parseRect(aParser.getAttributeValue(aNamespace, aName));
	}
	
	public static int getAttributeColorValue(XmlPullParser aParser, String aNamespace, String aName) {
		return parseColor(aParser.getAttributeValue(aNamespace, aName));
	}

	public static float getAttributeFloatValue(XmlPullParser aParser, String aNamespace, String aName) {
		return Float.parseFloat(aParser.getAttributeValue(aNamespace, aName));
	}
	
	public static String getStringValue(XmlPullParser aParser, String aNamespace, String aName)
			throws IOException, XmlPullParserException {
		aParser.require(XmlPullParser.START_TAG, aNamespace, aName);
		
		String content = "";
		// An empty element such as <tag/> yields the next event as END_TAG, so content stays the
		// empty string.
		if (aParser.next() == XmlPullParser.TEXT) { // <tag>Here are the TEXT</tag>
			content = aParser.getText();
			aParser.nextTag();
		}
		aParser.require(XmlPullParser.END_TAG, aNamespace, aName);
		return content;
	}

	public static int getIntValue(XmlPullParser aParser, String aNamespace, String aName)
			throws IOException, XmlPullParserException {
		// Empty or non-numeric element text throws NumberFormatException.
		return Integer.parseInt(getStringValue(aParser, aNamespace, aName));
	}

	public static void skip(XmlPullParser aParser) throws XmlPullParserException, IOException {
		if (aParser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		
		// Starts at 1 because the current start tag is already open; the loop stops on its
		// matching end tag, leaving the parser there.
		int depth = 1;
		while (depth != 0) {
			switch (aParser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
