package de.teltarix.ocean.annotator.text.helper;

import de.teltarix.ocean.annotator.text.Attribute;
import de.teltarix.ocean.annotator.text.IllegalCharacterException;

/**
 * Helper class to manage attributes.
 */
public class AttributeHelper implements Attribute {
    /**
     * Shared zero-length array to pass when an annotation has no attributes.
     */
    public static final Attribute[] EMPTY = new Attribute[0];
    
    /**
     * The value of the attribute.
     */
    protected CharSequence value;
    
    /**
     * The {@link String#intern() interned} local name of the attribute.
     */
    protected String localName;
    
    /**
     * The {@link String#intern() interned} namespace of the attribute.
     */
    protected String namespace;

    /**
     * Creates a new instance of an attribute with the given namespace URI,
     * local name and value.
     * @param   namespace   The uri of the namespace of the attribute.
     * @param   localName   The localname of the attribute.
     * @param   value       The value of the attribute.
     * @see     de.teltarix.ocean.annotator.text.AnnotationHandler     
     */
    public AttributeHelper(final String namespace, final String localName, final CharSequence value) {
        super();
        // The local name is checked before the namespace, so when both are null the local-name
        // message is reported.
        if (localName == null) {
            throw new IllegalArgumentException(Messages.getString("AttributeHelper.0")); //$NON-NLS-1$
        }

        if (namespace == null) {
            throw new IllegalArgumentException(Messages.getString("AttributeHelper.1")); //$NON-NLS-1$
        }

        // Names are interned, so equal names share one String instance. The value is neither
        // checked nor interned, and may be null.
        this.localName = localName.intern();
        this.namespace = namespace.intern();
        this.value = value;
    }
    
    /**
     * Creates an attribute whose value is null.
     */
    public AttributeHelper(final String namespace, final String localName) {
        this(namespace, localName, null);
    }
    
    /**
     * Return the intern string of the namespace of the Attribute.
     * @return The namespace of the Attribute.
     */
    public final String getNamespace() {
        return namespace;
    }
    
    /**
     * Return the intern string of the local name of this Attribute.
     * @return The name of the attribute.
     */
    public final String getLocalName() {
        return localName;
    }
    
    /**
     * Return the value of a Attribute. Don't make any assumptions about
     * the returned implementation. 
     * @return The current value of the Attribute.
     */
    public final CharSequence getValue() {
        return value;
    }
    
    /**
     * Set the new value for the attribute.
     * @param newValue The new value.
     */
    public void setValue(final CharSequence newValue) throws IllegalCharacterException {
        value = newValue;
    }
    
    /**
     * Values longer than 16 characters are cut. A 20-character value prints as its first 16
     * characters followed by "...", and a null value prints as "<null>".
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        final String clazzName = getClass().getName();
        sb.append(clazzName);
        sb.append("[namepace:");
        final String namespace = getNamespace();
        sb.append(namespace);
        sb.append("|localname:");
        final String name = getLocalName();
        sb.append(name);
        sb.append("|value:");
        CharSequence value = getValue();
        if (value == null) {
            value = "<null>";
        } else if (value.length() > 16) {
            value = new StringBuffer().append(value.subSequence(0, 16)).append("...").toString();
        }
        sb.append(value);
        sb.append("]");
        return sb.toString();
    }
}
