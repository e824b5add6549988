/*
 * Parses one question element: its content text with optional styling attributes, the right_answer
 * number and the answers list. Getters reach into the nested Question for sound, text and image.
 * getAnswers lazily builds an index-keyed view of the parsed answers and caches it.
 */
package com.obdeto.app.model.xml;

import android.util.SparseArray;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root
public class XmlQuestion {

	@Root
	public static class Answer {
		@Text(required=false)
		public String mAnswer = "";
		
		@Attribute(name="index")
		public int mIndex;
		
		@Attribute(name="image", required=false)
		public String mImage;
	}
	
	@Root
	public static class Question {
		@Text
		public String mQuestion;

		@Attribute(name="rect", required=false)
		private String mRect;

		@Attribute(name="align", required=false)
		public String mAlign;

		/**
		 * An int with required=false, so it stays 0 when the attribute is absent.
		 */
		@Attribute(name="size", required=false)
		public int mSize;

		@Attribute(name="color", required=false)
		private String mColor;

		@Attribute(name="font", required=false)
		public String mFont;

		@Attribute(name="sound", required=false)
		public String mSound;

		@Attribute(name="image", required=false)
		private String mImage;

	}
	
	@Element(name="content")
	public Question mQuestion;
	
	/**
	 * Required element, parsed as an int.
	 */
	@Element(name="right_answer")
	public int mRightAnswer;
	
	@ElementList(name="answers", entry="answer")
	public List<Answer> mAnswers;
	
	@Attribute(name="index", required=false)
	public int mIndex;
	
	/**
	 * Built on the first getAnswers call and reused afterwards, so later changes to mAnswers are
	 * not reflected.
	 */
	private SparseArray<Answer> mSparseAnswers;

	public int getCorrectAnswer() {
		return mRightAnswer;
	}

	public String getSound() {
		return mQuestion.mSound;
	}

	public String getQuestionText() {
		return mQuestion.mQuestion;
	}

	public String getQuestionImage() {
		return mQuestion.mImage;
	}

	/**
	 * Keys each answer by its index attribute. For example, answers with indexes 2 and 5 are
	 * stored at keys 2 and 5. If two answers share an index, the later one in the list replaces
	 * the earlier.
	 */
	public SparseArray<Answer> getAnswers() {
		if (mSparseAnswers == null) {
			mSparseAnswers = new SparseArray<Answer>();
			
			for (Answer a : mAnswers) {
				mSparseAnswers.put(a.mIndex, a);
			}
		}
		
		return mSparseAnswers;
	}

}
