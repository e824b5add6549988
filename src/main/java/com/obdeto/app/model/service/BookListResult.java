/*
 * Parses the book list reply as a flat sequence of group elements. Each group carries lock and
 * video attributes and inline book entries. Each book has a sequence, a content reference, a cover
 * reference and an optional score. Unknown elements are ignored throughout.
 */
package com.obdeto.app.model.service;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict=false)
public class BookListResult {
	
	@Root(strict=false)
	public static class Book {

		@Attribute(name="id")
		public String mId;

		@Attribute(name="sequence")
		public int mSequence;
		
		@Element(name="content")
		public Content mContent;

		@Element(name="cover")
		public Cover mCover;
		
		/**
		 * Boxed so that a missing score element leaves it null rather than 0.
		 */
		@Element(name="score", required=false)
		public Integer mScore;
	}
	
	@Root(strict=false)
	public static class Group {
		@Attribute(name="id")
		public String mId;
		
		@Attribute(name="locked")
		public Boolean mLocked;
		
		@Attribute(name="video")
		public String mVideo;
		
		/**
		 * Optional, so a group without book entries leaves this list null.
		 */
		@ElementList(entry="book", inline=true, required=false)
		public List<Book> mBooks;
	}
	
	@ElementList(entry="group", inline=true)
	public List<Group> mGroups;
	
	@Root(strict=false)
	public static class Content {
		@Text
		public String mContent;
		
		/**
		 * Version of the content text, parsed as a long.
		 */
		@Attribute(name="version")
		public long mVersion;
	}
	
	@Root(strict=false)
	public static class Cover {
		@Text
		public String mCover;
		
		@Attribute(name="version")
		public long mVersion;
	}
	
}
