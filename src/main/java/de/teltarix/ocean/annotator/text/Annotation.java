package de.teltarix.ocean.annotator.text;

import java.util.Iterator;

public interface Annotation {

    int getBeginIndex ( );
    int getEndIndex ( );

    Iterator iterator ( );

    String getNamespace ( );
    String getLocalName ( );

    CharSequence getText ( );

    /**
     * Add an attribute to this {@code Annotation}.
     *
     * <p>Please not: Duplicate attributes aren't allowed within an annotation
     * (see http://www.w3.org/TR/REC-xml/#sec-starttags).</p>
     * 
     * @param attribute The attribute to be added.
     */
    void addAttribute ( Attribute attribute ) throws AnnotationException;

    /**
     * A weight of 1 is what the annotate overloads without a weight use; according to
     * AnnotationHandler, a weight above 1 makes the annotation weighted and creates a range.
     */
    int getWeight ( );
}
