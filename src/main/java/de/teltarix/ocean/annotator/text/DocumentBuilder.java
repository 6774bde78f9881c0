package de.teltarix.ocean.annotator.text;

/**
 * A builder class to create an annotated document.
 * Note that you can build only one managed document,
 * access the resulting {@code Document} anb use
 * that object for annotation, serialization, and
 * other operation on the document.
 */
public interface DocumentBuilder {
    /**
     * Text containing a rejected character throws IllegalCharacterException, which carries the
     * line and column of that character.
     */
    int appendText ( String text ) throws IllegalCharacterException;
    /**
     * One builder manages a single document, and annotation and serialization go through the
     * returned handler.
     */
    AnnotationHandler toAnnotationHandler ( );

    String getText ( );

    String getGlobalLanguage ( );

    /**
     * The language is checked for illegal characters, just as in
     * AnnotationHandler.setGlobalLanguage.
     */
    void setGlobalLanguage ( String language ) throws IllegalCharacterException;

    /**
     * Retrieve the source URI of the document.
     *
     * @return The source URI, or {@code null} if not yet set.
     */
    String getSourceUri ( );

    /**
     * Retrieve the source mime-type of the document.
     *
     * @return The source mime-type of the document if applicable,
     * otherwise {@code null}.
     */
    String getSourceMimetype ( );

    /**
     * Set the source URI of the document. This must be a valid URI.
     *
     * @param uri The source URI of this document.
     * 
     * @throws IllegalCharacterException If the URI isn't valid.
     */
    void setSourceUri ( String uri ) throws IllegalCharacterException;

    /**
     * Set the source mime-type of the document.
     *
     * @param mimetype The mime-type of the document.
     * @throws IllegalCharacterException If the mime-type contains invalid characters.
     */
    void setSourceMimetype ( String mimetype ) throws IllegalCharacterException;
}
