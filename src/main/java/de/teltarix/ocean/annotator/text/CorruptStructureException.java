package de.teltarix.ocean.annotator.text;

/**
 * <p>This exception is thrown, either if an structures in an resource are corrupt
 * (for instance a non-well-formed XML), if an annotation overlaps an existing one
 * within the same multi or if an annotation whose end is out the multi's bounds
 * is added for a range (means: {@code begin + weight > text.length}).
 */
public class CorruptStructureException extends UnsupportedFormatException {

    // ----------------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------------
    static final long serialVersionUID = 7333432834438598630L;

    /**
     * Constructs a new CorruptStructureException with no detail message.
     */
    public CorruptStructureException() {
        // Because this class extends UnsupportedFormatException, code catching that type also
        // catches corrupt structures.
        super();
    }

    /**
     * Constructs a new CorruptStructureException with the given detail message.
     *
     * @param message The detail message.
     */
    public CorruptStructureException(String message) {
        super(message);
    }

    /**
     * Constructs a new CorruptStructureException with the given detail cause.
     *
     * @param cause The cuase of this exception.
     */
    public CorruptStructureException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new CorruptStructureException with the given detail cause
     * and message
     *
     * @param cause The exceptions cause.
     * @param message The message for this exception.
     */
    public CorruptStructureException(String message, Throwable cause) {
        super(message, cause);
    }
}
