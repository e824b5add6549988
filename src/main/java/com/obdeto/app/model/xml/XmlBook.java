package com.obdeto.app.model.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The root is strict, so any element or attribute not mapped here fails the whole parse. metadata,
 * pages and questions are required.
 */
@Root
/**
 * Represents a xml file
 */
public class XmlBook {

    /**
     * Information about the book, i.e. cover image and name
     */
    @Element(name = "metadata")
    public XmlBookMetadata mMeta;

    /**
     * Book's sheets
     */
    @ElementList(entry="pages", inline=true)
    public List<XmlPages> mPages;
    
    /**
     * Reflection
     */
    @ElementList(name = "reflections", entry = "reflection", required=false)
    public List<XMLReflection> mReflections;
    
    /**
     * Book's questions
     */
    @ElementList(name = "questions", entry="question")
    public List<XmlQuestion> mQuestions;
    
    /**
     * The initializers are the defaults used when an attribute is absent: ready true, complete
     * false.
     */
    @Attribute(name = "ready", required=false)
    public boolean mReady = true;

    @Attribute(name = "complete", required=false)
    public boolean mComplete = false;
    
    /**
     * Indicates if animation should be executed.  
     */
    @Attribute(name = "animated", required=false)
    public boolean mAnimated = true;
    
    /**
     * Indicate if text is wrapped.
     */
    @Attribute(name = "textWrapper", required=false)
    public boolean mTextWrapper = false;

}
