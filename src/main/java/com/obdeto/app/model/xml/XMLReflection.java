/*
 * Combines a reflection prompt parsed from XML (content text, answers list and index) with plain
 * fields that hold on-screen result state. Only the annotated fields are filled by the XML parser.
 * The progress widths, showResult, status and result strings are set by callers, and reset clears
 * part of that state.
 */
package com.obdeto.app.model.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

public class XMLReflection {

	@Root
	public static class Reflection {
		@Attribute(name="rect", required=false)
		private String mRect;

		@Attribute(name = "index", required=false)
		public int mIndex;
		@Text
		public String mReflection;
		@Attribute(name="size", required=false)
		public int mSize;
	}

	@Root
	public static class Answer {
		@Text(required=false)
		public String mAnswer = "";

		/**
		 * Required, so each answer element needs a picture attribute.
		 */
		@Attribute(name="picture")
		public String mPicture;
		
		@Attribute(name="index")
		public int mIndex;
	}

	@Element(name="content")
	public Reflection mReflectionQuestion;

	@ElementList(name="answers", entry="answer")
	public List<Answer> mAnswers;

	@Attribute(name = "index", required=false)
	public int mIndex;
	
	/**
	 * Not annotated, so these stay at their defaults after parsing until a caller sets them.
	 */
	public int progressBarWidth = 0;
	public int progressBarAfterResultWidth = 0;
	
	public boolean showResult = false;
	
	public boolean status;
	public String questionResultCode;
	public String  questionResultValue;
	public String questionHash;
    
	// Resets the result display state
	public void reset(){
		// Clears only the width, the result flag and the result strings;
		// progressBarAfterResultWidth, status and questionHash keep their values.
		progressBarWidth = 0;
		showResult = false;
		questionResultCode="";
		questionResultValue="";
	}
}
