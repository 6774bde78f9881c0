/*
 * Signals that an annotation would hold two attributes with the same name; since it extends
 * AnnotationException, callers can catch it there, and each constructor only forwards to the
 * superclass.
 */
package de.teltarix.ocean.annotator.text;

/**
 * Indicate that there are duplicate attributes in an annotation (see
 * http://www.w3.org/TR/REC-xml/#sec-starttags).
 */
public class DuplicateAttributeException extends AnnotationException {

    public DuplicateAttributeException ( ) {
        super ( );
    }

    public DuplicateAttributeException ( String message) {
        super ( message );
    }

   public DuplicateAttributeException (Throwable cause) {
        super ( cause );
    }

    public DuplicateAttributeException ( String message, Throwable cause) {
        super ( message, cause );
    }
}
