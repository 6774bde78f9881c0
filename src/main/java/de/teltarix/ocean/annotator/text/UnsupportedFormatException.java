package de.teltarix.ocean.annotator.text;

/**
 * This exception is thrown if a resource is not in a format that can be loaded.
 */
public class UnsupportedFormatException extends AnnotationException {

    public UnsupportedFormatException ( ) {
        super ( );
    }

    public UnsupportedFormatException ( String message ) {
        super ( message );
    }

    public UnsupportedFormatException ( Throwable cause ) {
        super ( cause );
    }

    public UnsupportedFormatException ( String message, Throwable cause ) {
        super ( message, cause );
    }
}
