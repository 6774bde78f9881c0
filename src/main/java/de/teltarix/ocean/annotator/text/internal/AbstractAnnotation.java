package de.teltarix.ocean.annotator.text.internal;

import de.teltarix.ocean.annotator.text.Annotation;
import de.teltarix.ocean.annotator.text.AnnotationException;
import de.teltarix.ocean.annotator.text.Attribute;
import de.teltarix.ocean.annotator.text.CorruptStructureException;
import de.teltarix.ocean.annotator.text.DuplicateAttributeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

/**
 * Abstract base class for classes used for annotations.
 */
public abstract class AbstractAnnotation implements Annotation {
    
    private static final Logger LOG = Logger.getLogger(AbstractAnnotation.class.getName());
    
    /**
     * Contains the start index of the annotation.
     */
    private final int beginIndex;
    
    /**
     * Contains the end index of the annotation.
     */
    private int endIndex;
    
    /**
     * Contains the {@link AnnotationHandlerImpl} that produced this annotation.
     */
    private final AnnotationHandlerImpl handler;
    
    /**
     * Contains  the Attributes of the Annotation. 
     */
    private final Map attributes = new HashMap();

    /**
     * The local name of the annotation element;
     */
    private final String localName;
    
    /**
     * The namespace of the annotation element.
     */
    private final String namespace;
    
    /**
     * Contains the weight of the Annotation.
     */
    private int weight = 0;
    
    /**
     * A valid unique id of the Annotation or an emtpy string.
     */
    private String id = "";
    
    /**
     * Create a new instance of an Annotation.<br/>
     * <em>Take into account, that the id - if not {@link AnnotationHandlerImpl#EMPTY_ID empty}
     * - must be unique.</em>
     * @param   start       The beginning index of the annotation.
     * @param   end         The ending index of the annotation.
     * @param   uri         The uri of the namespace of the <code>localName</code>.
     * @param   localName   The name of the annotation.
     * @param   weight      The weight of the annotation - expected in the range 0 to 100.
     * @param   attributes  Optional attributes associated with this Annotation; may be <code>null</code> 
     *                      if no attributes should be associated.
     * @param   handler     The handler of the annotation. <em>Must be not <code>null</code>!</em>
     * @param   id          The id for this Annotation. <code>null</code> means no id.
     */
    public AbstractAnnotation(int start, 
                              int end, 
                              String uri, 
                              String localName, 
                              int weight,
                              Attribute[] attributes, 
                              AnnotationHandlerImpl handler, 
                              String id) throws AnnotationException {
        // Checks run in order. Handler null first, because the id lookup and the length check both
        // use it. Then the id, which must not already belong to an annotation of this handler.
        // Then the index range, and only after that the names.
        super();
        if (handler == null) {
            throw new IllegalArgumentException(Messages.getString("AbstractAnnotation.0")); //$NON-NLS-1$
        }

        if (start < 0) {
            throw new IndexOutOfBoundsException(Messages.getString("AbstractAnnotation.1", new Integer(start))); //$NON-NLS-1$
        }

        if (start > end) {
            throw new IndexOutOfBoundsException(Messages.getString("AbstractAnnotation.2", new Integer(start),  //$NON-NLS-1$
                                                                                           new Integer(end))); 
        }
        if (handler.getAnnotationWithId(id) != null) {
            throw new CorruptStructureException(Messages.getString("AbstractAnnotation.12", id, handler.getAnnotationWithId(id)));
        }
        
        this.handler = handler;
        final CharSequence text = this.handler.getText();
        final int textLength = text.length();
        // The end may equal the text length, since the span's end is exclusive. An annotation over
        // a 30-char text may end at 30 but not 31.
        if (textLength < end) {
            throw new IndexOutOfBoundsException(Messages.getString("AbstractAnnotation.4", new Integer(end),  //$NON-NLS-1$
                                                                                           new Integer(textLength))); 
        }
        
        this.beginIndex = start;
        this.endIndex = end;
        
        if (localName == null) {
            throw new IllegalArgumentException(Messages.getString("AbstractAnnotation.6")); //$NON-NLS-1$
        }

        if (localName.length() == 0) {
            throw new IllegalArgumentException(Messages.getString("AbstractAnnotation.3")); //$NON-NLS-1$
        }

        this.localName = localName.intern();

        if (uri == null) {
            throw new IllegalArgumentException(Messages.getString("AbstractAnnotation.7")); //$NON-NLS-1$
        }
        this.namespace = uri.intern();
        
        // The namespace is registered before attributes are added. If an attribute later throws,
        // the namespace stays registered with the handler.
        handler.registerNamespace(this.namespace, null);

        // A null array means no attributes. Null entries are skipped by addAttribute0, and a
        // duplicate name aborts construction with DuplicateAttributeException.
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                addAttribute0(attributes[i]);
            }
        }
        
        this.weight = weight;
        
        // A null id becomes the empty id, so getId never returns null.
        if (id == null) {
            this.id = AnnotationHandlerImpl.EMPTY_ID;
        } else {
            this.id = id.intern();
        }
        
        // Weights outside 0 to 100 are accepted as given. They are only reported, and only when
        // FINE logging is enabled.
        if (LOG.isLoggable(Level.FINE)) {
            if (weight < AnnotationHandlerImpl.MIN_WEIGHT || weight > 100) {
                LOG.fine(Messages.getString("AbstractAnnotation.9", 
                                            new Integer(AnnotationHandlerImpl.MIN_WEIGHT), 
                                            new Integer(100), 
                                            this));
            }
        }
    }
    
    /**
     * Create a new instance of an Annotation without an id.
     * @param   start       The beginning index of the annotation.
     * @param   end         The ending index of the annotation.
     * @param   namespace   The uri of the namespace of attribute(s) of the annotation.
     * @param   localName   The name of the annotation.
     * @param   weight      The weight of the annotation - expected in the range 0 to 100.
     * @param   attributes  Optional attributes associated with this Annotation; may be <code>null</code> 
     *                      if no attributes should be associated.
     * @param   handler     The handler of the annotation. <em>Must be not <code>null</code>!</em>
     */
    public AbstractAnnotation(int start, 
                              int end, 
                              String namespace, 
                              String localName, 
                              int weight,
                              Attribute[] attributes, 
                              AnnotationHandlerImpl handler) throws AnnotationException {
        this(start, end, namespace, localName, weight, attributes, handler, null);
    }
    
    /**
     * Create a new instance of an Annotation without an id and with a
     * weight of 100.
     * @param   start       The beginning index of the annotation.
     * @param   end         The ending index of the annotation.
     * @param   namespace   The uri of the namespace of attribute(s) of the annotation.
     * @param   localName   The name of the annotation.
     * @param   attributes  Optional attributes associated with this Annotation.
     * @param   handler     The handler of the annotation. <em>Must not be <code>null</code>.</em>
     */
    public AbstractAnnotation(int start, 
                              int end, 
                              String namespace,
                              String localName, 
                              Attribute[] attributes, 
                              AnnotationHandlerImpl handler) throws AnnotationException {
        this(start, end, namespace, localName, 100, attributes, handler, null); 
    }

    /**
     * Return the start index of the annotation.
     * @return The start index of the annotation.
     */
    public int getBeginIndex() {
        return beginIndex;
    }

    /**
     * Return the end index of the annotation.<br/>
     * <em>Take in account, that changing 
     * the annotated text affects the result of this method call
     * to return non valid information.</em>
     * @return The end index of the annotation.
     */
    public final int getEndIndex() {
        return endIndex;
    }

    /**
     * Return an Iterator over the attributes of the annotation.
     * @return The Iterator over the attributes of this Annotation.
     */
    public final Iterator iterator() {
        // The keys are taken once, so the iterator walks a snapshot. Attributes added after it was
        // created are not returned.
        final Set attributeKeys = attributes.keySet();
        final Object[] keys = attributeKeys.toArray();
        
        final Iterator retval = new Iterator() {
            private int index = -1;
            private boolean removeDone = false;
            
            public boolean hasNext() {
                if (keys.length == 0) {
                    return false;
                }
                
                final int i = index + 1;
                if (i < keys.length) {
                    return true;
                }
                
                return false;
            }
            
            // remove is allowed once per next(), and not before the first next(); otherwise it
            // throws IllegalStateException. It removes by key from the live map.
            public void remove() {
                if (keys.length == 0 || index < 0) {
                    throw new IllegalStateException();
                }
                
                if (removeDone) {
                    throw new IllegalStateException();
                }
                
                attributes.remove(keys[index]);
                removeDone = true;
            }
            
            public Object next() {
                if (keys.length == 0) {
                        throw new NoSuchElementException();
                }
                
                if (index + 1 < keys.length) {
                    removeDone = false;
                    index++;
                    // Returns whatever the map now holds for the snapshot key, so a key removed
                    // elsewhere yields null.
                    return attributes.get(keys[index]);
                } 
                
                throw new NoSuchElementException();
            }
        };
        return retval;
    }
                    
    public final String getNamespace() {
        return namespace;
    }
    
    public final String getLocalName() {
        return localName;
    }
    
    /**
     * Recomputed from the handler's current text on every call, so changes to that text show up
     * here.
     */
    public final CharSequence getText() {
        final CharSequence text = handler.getText();
        final int begin = getBeginIndex();
        final int end = getEndIndex();
        return text.subSequence(begin, end);
    }
    
    public final void addAttribute(final Attribute attribute) throws AnnotationException {
        addAttribute0(attribute);   
    }
    
    /**
     * A null attribute is ignored. The stored object is a new AttributeImpl built from the
     * argument and this annotation, not the argument itself.
     */
    private void addAttribute0(final Attribute attribute) throws AnnotationException {
        if (attribute == null) {
            return;
        }
        
        final AttributeImpl clone = new AttributeImpl(attribute, this);
        // The key joins namespace and local name with QNAME_DELIM. Two attributes clash only when
        // both parts are equal, whatever their values.
        final String key = clone.getNamespace() + Version1Serializer.QNAME_DELIM + clone.getLocalName();
        if (attributes.containsKey(key)) {
            final String tNamespace = clone.getNamespace();
            final String tLocalName = clone.getLocalName();
            throw new DuplicateAttributeException(Messages.getString("AbstractAnnotation.14", tNamespace, tLocalName));
        }
        assert key != null;
        assert clone != null;
        assert attributes != null;
        attributes.put(key, clone);
    }
    
    final AnnotationHandlerImpl getAnnotationHandlerImpl() {
        return handler;
    }
    
    public final int getWeight() {
        return weight;
    }
    
    /**
     * Return the id of the annotation.
     * @return  The unique identifier of this Annotation 
     *          or the empty string if no id was set.
     */
    final String getId() {
        assert id != null;
        return id;
    }
    
    /**
     * Set the new id for this Annotation.<br/>
     * <em>The <code>newId</code> should be an intern String (intern() and equals())
     * not served (equals()) twice already.</em>
     * @param   newId   The new id; must not be <code>null</code>.
     */
    final void setId(final String newId) {
        if (newId == null) {
            throw new IllegalArgumentException(Messages.getString("AbstractAnnotation.10"));
        }
        
        id = newId;
    }

    /**
     * Only the lower bound is checked. An end before the begin index throws, but the text length
     * is not checked here.
     */
    final void setEndIndex(final int newEndIndex) {
        if (getBeginIndex() > newEndIndex) {
            throw new IndexOutOfBoundsException(Messages.getString("AbstractAnnotation.2", //$NON-NLS-1$
                                                                   new Integer(beginIndex),
                                                                   new Integer(newEndIndex))); 
        }

        endIndex = newEndIndex;
    }
    
    /**
     * True when other lies inside this span (bounds may be equal) and has the same namespace and
     * local name. For this at 0..10, another annotation at 2..10 or 0..10 with the same names is
     * nested; the same object never is.
     */
    final boolean isNestingByNamespaceAndLocalName(final AbstractAnnotation other) {
        assert other != null;
        if (this == other) {
            return false;
        }
        
        if (other.beginIndex < beginIndex) {
            return false;
        }
        
        if (other.endIndex > endIndex) {
            return false;
        }

        if (!namespace.equals(other.namespace)) {
            return false;
        }

        return localName.equals(other.localName);
    }
    
    @Override
    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        final String clazzName = getClass().getName();
        sb.append(clazzName);

        sb.append("[beginIndex:");
        sb.append(getBeginIndex());
        sb.append("|endIndex:");
        sb.append(getEndIndex());
        sb.append("|namespace:");
        sb.append(namespace);
        sb.append("|localName:");
        sb.append(localName);
        sb.append("|weight:");
        sb.append(weight);
        sb.append("|id:");
        sb.append(id);
        sb.append("|attributes["); 
        
        for (final Iterator itr = iterator(); itr.hasNext();) {
            sb.append("[");
            final Object o = itr.next();
            sb.append(o);
            sb.append("]");
        }
        
        sb.append("]");
        
        return sb.toString();
    }
    
    /**
     * Builds a copy in a derived namespace: the annotation namespace, count in base 36, "#", then the
     * original namespace. For count 37 the middle part is "11". Span, local name, weight and
     * attributes are kept; the id is not.
     */
    static final AbstractAnnotation createCloneWithNestedNamespace(final AbstractAnnotation annotation,
                                                                   final int count) throws SAXException {
        final StringBuffer sb = new StringBuffer(AnnotationHandlerImpl.ANNOTATION_NS_URI);
        sb.append(Integer.toString(count, Character.MAX_RADIX));
        sb.append(AnnotationHandlerImpl.NUMBER_SIGN);
        final String namespace = annotation.getNamespace();
        sb.append(namespace);
        final String newNamespace = sb.toString();

        final int beginIndex = annotation.getBeginIndex();
        final int endIndex = annotation.getEndIndex();
        final String localName = annotation.getLocalName();
        final int weight = annotation.getWeight();
        final AnnotationHandlerImpl handler = annotation.getAnnotationHandlerImpl();
        
        final ArrayList attributeList = new ArrayList();
        for (final Iterator itr = annotation.iterator(); itr.hasNext();) {
            final Object o = itr.next();
            attributeList.add(o);
        }
        
        final int size = attributeList.size();
        // The attributes are taken through this annotation's iterator, so those removed before the
        // call are not carried over.
        final Attribute[] attrs = (Attribute[]) attributeList.toArray(new Attribute[size]);
        
        try {
            final AbstractAnnotation aa = new NestedNamespaceAnnotation(beginIndex, endIndex, newNamespace, 
                                                                        localName, weight, attrs, handler);
            return aa;
        } catch (AnnotationException e) {
            throw new SAXException(e);
        }
    }
    
    /**
     * Unlike AnnotationImpl, it applies no XML name checks to the derived namespace.
     */
    private static final class NestedNamespaceAnnotation extends AbstractAnnotation {
        /**
         * Create a new instance of an Annotation without an id.
         * @param   start       The beginning index of the annotation.
         * @param   end         The ending index of the annotation.
         * @param   namespace   The uri of the namespace of attribute(s) of the annotation.
         * @param   localName   The name of the annotation.
         * @param   weight      The weight of the annotation - expected in the range 0 to 100.
         * @param   attributes  Optional attributes associated with this Annotation; may be <code>null</code> 
         *                      if no attributes should be associated.
         * @param   handler     The handler of the annotation. <em>Must be not <code>null</code>!</em>
         */
        public NestedNamespaceAnnotation(
                final int start,
                final int end,
                final String uri,
                final String name,
                final int currentWeight,
                final Attribute[] attrs,
                final AnnotationHandlerImpl handler) throws AnnotationException {
            super(start, end, uri, name, currentWeight, attrs, handler);
        }
    }
}
