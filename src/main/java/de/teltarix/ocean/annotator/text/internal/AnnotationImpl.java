package de.teltarix.ocean.annotator.text.internal;

import de.teltarix.ocean.annotator.text.AnnotationException;
import de.teltarix.ocean.annotator.text.Attribute;

/**
 * An Annotation whose local name and namespace are checked against
 * the XML naming rules.
 */
public class AnnotationImpl extends AbstractAnnotation {
    
    /**
     * Create a new instance of an AnnotationImpl.
     * @param   start       The start index of the annotation.
     * @param   end         The end index of the annotation.
     * @param   namespace   The namespace of the annotation.
     * @param   localName   The local name of the annotation. An uri and a local 
     *                      name describes uniquely an annotation.
     * @param   weight      The weight of the Annotation.
     * @param   attributes  The attributes of the annotation.
     * @param   handler     The handler of the annotation. <em>Must be not <code>null</code>!</em>
     * @param   id          The id of the annotation. <code>null</code> means no id.
     */
    public AnnotationImpl(
            int start, 
            int end, 
            String namespace, 
            String localName, 
            int weight,
            Attribute[] attributes, 
            AnnotationHandlerImpl handler, 
            String id) throws AnnotationException {
        // XML name checks run only after the base constructor has accepted the arguments. If they
        // fail, the namespace has already been registered with the handler. The base constructor
        // also rejects null names, so the checks never see null.
        super(start, end, namespace, localName, weight, attributes, handler, id);
        // Only the annotation's own names are checked here. Attribute names pass through the base
        // constructor unchecked by this class.
        AnnotationHandlerImpl.checkForXmlNcName(localName);
        AnnotationHandlerImpl.checkForXmlChar(namespace);
        AnnotationHandlerImpl.legalNamespaceTest(namespace);
    }

    /**
     * Creates an annotation without an id.
     */
    public AnnotationImpl(
            int start, 
            int end, 
            String namespace, 
            String localName, 
            int weight,
            Attribute[] attributes, 
            AnnotationHandlerImpl handler) throws AnnotationException {
        this(start, end, namespace, localName, weight, attributes, handler, null);
    }
    
    /**
     * Create a new instance of an AnnotationImpl with a weight of 100.
     * @param   start       The start index of the annotation.
     * @param   end         The end index of the annotation.
     * @param   namespace   The namespace of the annotation.
     * @param   localName   The local name of the annotation. An namespace and a local 
     *                      name describes uniquely an annotation.
     * @param   attributes  The attributes of the annotation.
     * @param   handler     The handler of the annotation. <em>Must be not <code>null</code>!</em>
     */
    public AnnotationImpl(
            final int start, 
            final int end, 
            final String namespace, 
            final String localName, 
            final Attribute[] attributes, 
            final AnnotationHandlerImpl handler) 
            throws AnnotationException {
        this(start, end, namespace, localName, 100, 
             attributes, handler, null);
    }
}
