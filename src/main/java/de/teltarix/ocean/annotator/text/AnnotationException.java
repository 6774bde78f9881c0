package de.teltarix.ocean.annotator.text;

/**
 * The checked exception for any failure while annotating, loading or saving a text.
 */
public class AnnotationException extends Exception {

    public AnnotationException ( ) {
        super ( );
    }

    public AnnotationException ( String message ) {
        super ( message );
    }

    public AnnotationException ( Throwable cause ) {
        super ( cause );
    }

    public AnnotationException ( String message, Throwable cause ) {
        super ( message, cause );
    }
}
