package de.teltarix.ocean.annotator.text;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * This interface allows the annotation of a piece of text. The text is set
 * with the factory method {@link AnnotationHandlerFactory#newAnnotationHandler}.
 */
public interface AnnotationHandler {

    /**
     * Retrieve the whole text this {@code AnnotationHandler} handles.
     *
     * @return The text managed by this {@code AnnotationHandler}
     */
    String getText ( );

    /**
     * Retrieve the global language of the document.
     *
     * @return The global language as returned by
     * {@link java.util.Locale}{@code .getLanguage()}.
     */
    String getGlobalLanguage ( );

    /**
     * Set the global language for the document.
     * 
     * @param locale The global language as returned by {@link java.util.Locale}{@code .getLanguage()}.
     */
    void setGlobalLanguage ( String locale ) throws IllegalCharacterException;

    /**
     * This interface only reads the source URI and mime-type and has no setters for them.
     * DocumentBuilder sets both, throwing IllegalCharacterException for an invalid URI or bad
     * mime-type characters. DocumentBuilder reports null for the URI until it is set, and null for
     * the mime-type where none applies.
     */
    String getSourceUri( );
    String getSourceMimetype ( );

    /**
     * Annotate a text with a default weight of {@code 1} and without any attribute.
     *
     * @param beginIndex Begin index of the annotation.
     * @param endIndex End index of the annotation.
     * @param namespace Namespace, to which the annotation belongs to.
     * @param localName The local name of the annotation.
     * @return The {@code Annotation} object.
     */
    Annotation annotate ( int beginIndex, int endIndex, String namespace, String localName ) throws AnnotationException;

    /**
     * Annotate a text without any attribute. If the weight is greater {@code 1}, the annotation becomes
     * weighted and a range is created.
     *
     * @param beginIndex Begin index of the annotation.
     * @param endIndex End index of the annotation.
     * @param namespace Namespace, to which the annotation belongs to.
     * @param localName The local name of the annotation.
     * @param weight The weight of this annotation.
     * @return The {@code Annotation} object.
     */
    Annotation annotate ( int beginIndex, int endIndex, String namespace, String localName, int weight ) throws AnnotationException;

    /**
     * Annotate a text with a default weight of {@code 1}.
     *
     * @param beginIndex Begin index of the annotation.
     * @param endIndex End index of the annotation.
     * @param namespace Namespace, to which the annotation belongs to.
     * @param localName The local name of the annotation.
     * @param attributes An {@code Array} of {@link Attribute}s.
     * @return The {@code Annotation} object.
     */
    Annotation annotate ( int beginIndex, int endIndex, String namespace, String localName, Attribute[] attributes ) throws AnnotationException;

    /**
     * Annotate a text.
     *
     * @param beginIndex Begin index of the annotation.
     * @param endIndex End index of the annotation.
     * @param namespace Namespace, to which the annotation belongs to.
     * @param localName The local name of the annotation.
     * @param weight The weight of this annotation.
     * @param attributes An {@code Array} of {@link Attribute}s.
     * @return The {@code Annotation} object.
     */
    Annotation annotate ( int beginIndex, int endIndex, String namespace, String localName, int weight, Attribute[] attributes ) throws AnnotationException;

    /**
     * Writes the text with its annotations to the writer, and the factory's
     * newAnnotationHandler(Reader) builds a handler from such a serialized form. IOException is
     * declared for failures of the writer itself, and AnnotationException is declared separately
     * from it.
     */
    void serialize ( Writer writer ) throws AnnotationException, IOException;

    /**
     * Obtain an {@code Iterator} for all {@code Annotation}s of this
     * {@code AnnotationHandler}. The order of the {@code Annotation}s returned
     * is important and must be ascending by the {@code Annotation}s begin index.
     *
     * @return An {@code Iterator} for the {@code Annotation}s of this
     * {@code AnnotationHandler}.
     */
    Iterator iterator ( );

    /**
     * Set a property for the iterator which this {@code AnnotationHandler} creates. Note, that this
     * has to take no effect. It's just to hand over any information to the iterator. The
     * supported properties are specified by each iterator it self. If the iterator does not support
     * the property set, it isn't the fault of this {@code AnnotationHandler}.
     *
     * @param name The name of the property to set.
     * @param value The value of the property to set.
     *
     * @return Any previous value, or {@code null} if the property wasn't set before.
     */
    String setProperty ( String name, String value ) throws AnnotationException;

    /**
     * Obtain the property wit that name.
     *
     * @param name The property to obtain.
     *
     * @return The value if any, or null if property does not exists.
     */
    String getProperty ( String name );

    /**
     * Remove the property with the given name.
     *
     * @param name The name of the property.
     *
     * @return The value removed, or null if property does not exists.
     */
    String removeProperty ( String name );

    /**
     * Retrieve all property names of this {@code AnnotationHandler}.
     *
     * @return A list of all property names.
     */
    String[] propertyNames ( );
}
