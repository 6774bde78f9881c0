/*
 * Models an attribute with a namespace, local name and optional value, checking each part against
 * XML rules before the object is usable. The AttributeHelper superclass stores the parts. Most
 * constructors funnel into the four-argument one, which also binds an owning annotation and
 * registers the namespace with that annotation's handler. The three-argument constructor builds an
 * attribute with no owner. The owner can later be replaced or cleared, and equality ignores it.
 */
package de.teltarix.ocean.annotator.text.internal;

import de.teltarix.ocean.annotator.text.AnnotationException;
import de.teltarix.ocean.annotator.text.Attribute;
import de.teltarix.ocean.annotator.text.IllegalCharacterException;
import de.teltarix.ocean.annotator.text.helper.AttributeHelper;

import org.w3c.dom.Attr;

public class AttributeImpl extends AttributeHelper {


    /**
     * Owning annotation. It is null for attributes built without one and after clearAnnotation.
     */
    private AbstractAnnotation annotation;

    /**
     * Creates a <code>AttributeImpl</code> instance from a DOM attribute.
     *
     * @param domAttribute the DOM attribute to take namespace, local name and value from.
     * @param annotation
     */
    public AttributeImpl(final Attr domAttribute,
                         final AnnotationImpl annotation)
    throws AnnotationException {
        // Takes namespace, local name and value from the DOM node and runs the same checks as the
        // four-argument constructor.
        this(domAttribute.getNamespaceURI(),
                            domAttribute.getLocalName(), 
                            domAttribute.getValue(),
                            annotation);
    }

    /**
     * Creates a <code>AttributeImpl</code> instance using the
     * given parameters.
     *
     * @param namespace
     * @param localName
     * @param value
     * @param annotation
     */
    public AttributeImpl(String namespace, String localName, CharSequence value,
                         final AbstractAnnotation annotation)
    throws AnnotationException {
        // The superclass stores the parts before they are checked, so a failing check throws
        // before any owner is set or any namespace is registered.
        super(namespace, localName, value);
        // A missing owner fails with IllegalArgumentException, not AnnotationException.
        if (annotation == null) {
            throw new IllegalArgumentException(Messages.getString("AttributeImpl.0")); //$NON-NLS-1$
        }
        AnnotationHandlerImpl.checkForXmlNcName(localName);
        AnnotationHandlerImpl.legalNamespaceTest(namespace);
        // A null value is allowed and skips the character check.
        if (value != null) {
            AnnotationHandlerImpl.checkForXmlChar(value.toString());
        }
        this.annotation = annotation;
        final AnnotationHandlerImpl handler = this.annotation.getAnnotationHandlerImpl();
        // The namespace is registered through the owner's handler, with null as the second
        // argument.
        handler.registerNamespace(namespace, null);
    }

    /**
     * Runs the same checks as the owned constructor but stores no annotation and registers no
     * namespace.
     */
    public AttributeImpl(final String namespace, final String localName,
                         final CharSequence value)
    throws AnnotationException {
        super(namespace, localName, value);
        AnnotationHandlerImpl.checkForXmlNcName(localName);
        AnnotationHandlerImpl.legalNamespaceTest(namespace);
        if (value != null) {
            AnnotationHandlerImpl.checkForXmlChar(value.toString());
        }
    }

    /**
     * @param namespace
     * @param localName
     * @param annotation
     */
    public AttributeImpl(final String namespace, final String localName,
                         final AbstractAnnotation annotation)
    throws AnnotationException {
        // Leaves the value null, so equals and hashCode handle it as absent.
        this(namespace, localName, null, annotation);
    }

    /**
     * Creates a <code>AttributeImpl</code> instance using the 
     * given parameters.
     *
     * @param attribute
     * @param annotation
     */
    public AttributeImpl(final Attribute attribute, final AbstractAnnotation annotation)
    throws AnnotationException {
        // Copies an existing attribute, repeating every check on its parts.
        this(attribute.getNamespace(), 
                attribute.getLocalName(),
                attribute.getValue(), annotation);
    }

    /**
     * Internal use.
     *
     * @return the annotation this attribute belongs to.
     */
    final AbstractAnnotation getAbstractAnnotation() {
        return this.annotation;
    }

    /**
     * The check runs before the superclass setter, so an illegal value throws and the old value is
     * kept.
     */
    public final void setValue(CharSequence value) throws IllegalCharacterException {
        if (value != null) {
            AnnotationHandlerImpl.checkForXmlChar(value.toString());
        }
        super.setValue(value);
    }

    /**
     * Sets the {@link AnnotationImpl} the <code>Attribute</code> belongs to.
     *
     * @param annotation a <code>AnnotationImpl</code> instance, never <code>null</code>.
     * @see #clearAnnotation()
     */
    final void setAnnotationImpl(final AnnotationImpl annotation) {
        // This check only runs when assertions are enabled.
        assert(annotation != null);
        this.annotation = annotation;
    }

    /**
     * Removes the associated <code>Annotation</code> instance.
     */
    final void clearAnnotation() {
        this.annotation = null;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode() {
        // Multiplies 37 by the namespace and local-name hashes, and by the value hash when there
        // is a value. Int overflow wraps silently.
        int hash = 37;
        hash *= getNamespace().hashCode();
        hash *= getLocalName().hashCode();
        if (getValue() != null) {
            hash *= getValue().hashCode();
        }
        return hash;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Requires the exact same runtime class, so a subclass instance never equals an
        // AttributeImpl.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AttributeImpl other = (AttributeImpl) obj;
        if (!other.getLocalName().equals(this.getLocalName())) {
            return false;
        }
        if (!other.getNamespace().equals(this.getNamespace())) {
            return false;
        }
        final CharSequence localValue = this.getValue();
        final CharSequence otherValue = other.getValue();
        // The same reference counts as equal, which includes both values being null.
        if (localValue == otherValue) {
            return true;
        }
        else if (localValue != null) {
            // Relies on the value's own equals, so a String and a StringBuffer holding the same
            // characters compare unequal.
            return localValue.equals(otherValue);
        }
        else if (otherValue != null) {
            // Reached only when this value is null and the other is not.
            return otherValue.equals(localValue);
        }
        else {
           return false;
        }
    }
}
