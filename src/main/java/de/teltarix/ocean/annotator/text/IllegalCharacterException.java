package de.teltarix.ocean.annotator.text;

/**
 * This exception is thrown if there are an iilegal character, with the column and line num. This is only
 * applicable if the serialized format is an XML representation.
 */
public class IllegalCharacterException extends AnnotationException {

    /**
     * Line and column are stored exactly as given, with no range check, so the caller chooses the
     * numbering base.
     */
    public IllegalCharacterException ( int lineNumber, int columnNumber ) {
        line = lineNumber;
        column = columnNumber;
    }

    public IllegalCharacterException ( int lineNumber, int columnNumber, String message ) {
        super ( message );
        line = lineNumber;
        column = columnNumber;
   }

    public IllegalCharacterException ( int lineNumber, int columnNumber, Throwable cause ) {
        super ( cause );
        line = lineNumber;
        column = columnNumber;
    }

    public IllegalCharacterException ( int lineNumber, int columnNumber, String message, Throwable cause ) {
        super ( message, cause );
        line = lineNumber;
        column = columnNumber;
    }

    public final int getLineNumber ( ) {
        return line;
    }

    public final int getColumnNumber ( ) {
        return column;
    }

    /**
     * The position is fixed at construction, and the final getters keep subclasses from reporting
     * a different one.
     */
    private final int line;
    private final int column;
}
