/*
 * Turns the text and annotations held by an AnnotationHandlerImpl into a stream of SAX events,
 * acting as an XML reader whose parse reads nothing from its InputSource. parse runs every step in
 * a fixed order: the annotations are copied and sorted by begin and end offset, nesting ones are
 * swapped for namespace-renamed clones, and each gets an id. Then come the prefix mappings, the
 * root element, an optional meta block of properties and the text element. Inside the text element
 * the characters are walked one at a time. Overlapping annotations stay well-formed because every
 * open element is closed and the survivors are reopened as id references. A newline and, for
 * lexical handlers, a comment follow before the document ends.
 */
package de.teltarix.ocean.annotator.text.internal;

import de.teltarix.xml.sax.helpers.AbstractXmlReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Version 1 implementation of the output writer. The output is produced as SAX events.
 */
public class Version1Serializer extends AbstractXmlReader {

    /**
     * The output version.
     */
    public static final String VERSION = "1".intern();
    
    /**
     * The delimiter between namespace prefix and localName of an XML qname.
     */
    static final String QNAME_DELIM = ":".intern();
    
    /**
     * The prefix of any namespace declaration.
     */
    static final String XMLNS_PREFIX = "xmlns".intern();
    
    /**
     * Constant for all type of attributes used.
     */
    static final String CDATA = "CDATA".intern();
    
    /**
     * Compare annotations by offsets.
     */
    static final AnnotationIndexComparator INDEX_COMPARATOR = new AnnotationIndexComparator();
    
    /**
     * The context where all stuff is managed.
     */
    private AnnotationHandlerImpl handler;
    
    /**
     * Must be called before parse, which reads the text, annotations, namespaces and properties
     * from this handler. parse also writes to it: it registers the annotation namespace when that
     * is missing, and it calls cleanUpNamespaces when finished.
     */
    public void setAnnotationHandlerImpl(final AnnotationHandlerImpl handler) {
        this.handler = handler;
    }

    public AnnotationHandlerImpl getAnnotationHandlerImpl() {
        return this.handler;
    }

    /**
     * Throws IllegalStateException before sending any event when no handler is set. Every event
     * comes from the handler, whatever InputSource is given.
     */
    public void parse(InputSource input) throws SAXException {
        AnnotationHandlerImpl ah = getAnnotationHandlerImpl();
        if (ah == null) {
            throw new IllegalStateException(Messages.getString("Version1Serializer.0"));
        }
        
        ContentHandler ch = getContentHandler();
        ch.startDocument();
        
        // Sorting comes first so ids follow offset order. Ids are assigned only after the
        // nested-namespace replacement, so they are set on the clones that are actually written
        // rather than on the objects they replaced.
        AbstractAnnotation[] a = extractSortedAnnotationArray(ah);
        a = replaceNestedAnnotationNamespace(a);
        prepareWithIds(a);
        // Mappings are announced before the root element starts. This call also registers the
        // annotation namespace, and every later prefix lookup for the annotation elements depends
        // on that.
        fireStartPrefixMapping(ah);
        fireStartRootElement(ah);
        handleProperties(ah);
        fireStartTextElement(ah);
        handleAnnotations(ah, a);
        fireEndTextElement(ah);
        fireEndRootElement(ah);
        fireEndPrefixMapping(ah);
        // The footer is sent after the root element and the prefix mappings have ended, so it
        // falls outside the root element.
        writeFooter();
        
        ch = getContentHandler();
        ch.endDocument();
        
        // Runs only when every step before it completed; a SAXException thrown earlier leaves the
        // namespaces as they were.
        ah.cleanUpNamespaces();
    }
    
    /**
     * The id of each annotation is its array index written in radix
     * AnnotationHandlerImpl.ID_RADIX; idNumber always equals i. Since the array is sorted, ids
     * follow begin offset, and distinct indices give distinct ids.
     */
    void prepareWithIds(final AbstractAnnotation[] annotations) {
        int idNumber = 0;
        for (int i = 0; i < annotations.length; i++, idNumber++) {
            String id = Integer.toString(idNumber, AnnotationHandlerImpl.ID_RADIX);
            annotations[i].setId(id);
        }
    }
    
    /**
     * Places start and end tags between single characters of the text. At each index it first asks
     * whether any open annotation ends there. If so, it closes every open element in reverse
     * opening order, drops the ending ones, and reopens the rest followed by the newly starting
     * ones, so elements never cross. Example: A spans 0 to 5 and B spans 2 to 8; at index 5 B then
     * A are ended, A is dropped, and B is started again carrying only an idref.
     */
    void handleAnnotations(final AnnotationHandlerImpl ah, final AbstractAnnotation[] annotations) throws SAXException {
        assert ah != null;
        assert annotations != null;
        char[] text = getAnnotationHandlerText(ah);
        
        List openAnnotations = new ArrayList();
        
        // With empty text the loop never runs, so no annotation element is written. An open
        // annotation whose end index is never visited, such as one ending at the text length, is
        // closed by the final call after the loop.
        for (int i = 0; i < text.length; i++) {
            // Computed before the removal below, because it decides whether all remaining open
            // elements must be started again.
            boolean closed = annotationsToClose(i, openAnnotations);
            if (closed) {
                // Closing marks every open helper as outputed, so any helper started again below
                // gets only an idref.
                closeOpenAnnotations(ah, openAnnotations);
            } 
            // Removes just the helpers whose end index equals i; the survivors keep their opening
            // order.
            removeAnnotationsToClose(i, openAnnotations);

            // New helpers are created here, at the one index equal to the begin index, so each
            // annotation gets a single helper. An annotation whose begin index is not a valid
            // position in the text is never started.
            List toStart = findAnnotationsToStart(i, annotations);
            
            // With nothing closed, only the new annotations need start tags. They are appended
            // after the already open ones, so they nest inside them.
            if (!closed) {
                for (Iterator itr = toStart.iterator(); itr.hasNext();) {
                    Object o = itr.next();
                    assert o instanceof SerializationHelper;
                    SerializationHelper helper = (SerializationHelper) o;
                    fireAnnotationStart(ah, helper);
                    openAnnotations.add(helper);
                }
            } else {
                // After a close the open list is rebuilt as the survivors followed by the new
                // annotations, and all of them are started in that order. Survivors are already
                // marked outputed and get an idref; new helpers get full attributes.
                openAnnotations.addAll(toStart);
                for (Iterator itr = openAnnotations.iterator(); itr.hasNext();) {
                    Object o = itr.next();
                    assert o instanceof SerializationHelper;
                    SerializationHelper helper = (SerializationHelper) o;
                    fireAnnotationStart(ah, helper);                    
                }
            }
            
            ContentHandler ch = getContentHandler();
            // One character per event keeps each tag exactly at its annotation offset.
            ch.characters(text, i, 1);
        }
        
        // Ends whatever is still open after the last character, innermost first.
        closeOpenAnnotations(ah, openAnnotations);
    }
    
    /**
     * If an {@link AbstractAnnotation} has nested {@link AbstractAnnotation}s these annotations must have an own
     * namespace by building no nesting of their namespaces. This is done here. The nested {@link AbstractAnnotation}s
     * are not modified. Instead a clone with a nested namespace is inserted at the position of the original object.
     *  
     * @param a the annotations to inspect.
     * @return the given array with the replaced annotations.
     */
    final AbstractAnnotation[] replaceNestedAnnotationNamespace(
        final AbstractAnnotation[] a) throws SAXException {
        assert a != null;
        // Every ordered pair is tested, an annotation with itself included, and each hit replaces
        // a[j] in place, so later tests see the clone. count rises with each clone from 0, so no
        // two clones share a number. The array passed in is modified and returned as the same
        // reference.
        int count = 0;
        for (int i = 0; i < a.length; i++) {
            // Held before the inner loop, so even if a[i] itself is replaced during it, the rest
            // of this row is compared against the original.
            AbstractAnnotation annotation = a[i];
            for (int j = 0; j < a.length; j++) {
                if (annotation.isNestingByNamespaceAndLocalName(a[j])) {
                    a[j] = AbstractAnnotation.createCloneWithNestedNamespace(a[j], count);
                    ++count;
                }
            }
        }
        return a;
    }
    
    /**
     * Sends full attributes the first time a helper is started and only an idref once the helper
     * has been ended before. The qualified name joins the namespace's registered prefix and the
     * local name with a colon; prefix a and local name token give a:token.
     */
    void fireAnnotationStart(final AnnotationHandlerImpl ah, SerializationHelper helper) throws SAXException {
        assert ah != null;
        assert helper != null;
        
        AbstractAnnotation annotation = helper.getAbstractAnnotation();
        
        Attributes attributes = null;
        if (helper.isOutputed()) {
            attributes = createIdRefAttribute(ah, annotation);
        } else {
            attributes = createFullAttributes(ah, annotation);
        }
        assert attributes != null;
        
        String localName = annotation.getLocalName();
        assert localName != null;
        
        String namespace = annotation.getNamespace();
        assert namespace != null;

        String prefix = ah.getNamespacePrefix(namespace);
        assert prefix != null;

        ContentHandler ch = getContentHandler();
        ch.startElement(namespace, localName, prefix + QNAME_DELIM + localName, attributes);
    }
    
    /**
     * Adds id and weight in the annotation namespace, then each of the annotation's own attributes
     * in iteration order, each qualified with its namespace's registered prefix. Every attribute
     * is typed CDATA. The weight is turned into a string by concatenation, and attribute values by
     * toString.
     */
    Attributes createFullAttributes(final AnnotationHandlerImpl ah, final AbstractAnnotation annotation) {
        AttributesImpl attrs = new AttributesImpl();

        String prefix = ah.getNamespacePrefix(AnnotationHandlerImpl.ANNOTATION_NS_URI);
        assert prefix != null;
        
        String id = annotation.getId();
        attrs.addAttribute(
            AnnotationHandlerImpl.ANNOTATION_NS_URI, AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_ID,
            prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_ID, CDATA, id);

        String weight = "" + annotation.getWeight();
        attrs.addAttribute(
            AnnotationHandlerImpl.ANNOTATION_NS_URI, AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_WEIGHT,
            prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_WEIGHT, CDATA, weight);

        for (Iterator itr = annotation.iterator(); itr.hasNext();) {
            Object o = itr.next();
            assert o instanceof AttributeImpl;
            AttributeImpl attribute = (AttributeImpl) o;

            String attrNamespace = attribute.getNamespace();
            assert attrNamespace != null;

            String attrLocalName = attribute.getLocalName();
            assert attrLocalName != null;

            String attrPrefix = ah.getNamespacePrefix(attrNamespace);
            assert attrPrefix != null;

            String attrValue = attribute.getValue().toString();

            attrs.addAttribute(attrNamespace, attrLocalName, attrPrefix + QNAME_DELIM + attrLocalName, CDATA, attrValue);
        }
        
        return attrs;
    }
    
    /**
     * Used when an element is reopened. The only attribute is idref, whose value is the
     * annotation's own id, pointing back at the first element written with that id.
     */
    Attributes createIdRefAttribute(final AnnotationHandlerImpl ah, final AbstractAnnotation annotation) {
        String id = annotation.getId();
        
        AttributesImpl attrs = new AttributesImpl();

        String prefix = ah.getNamespacePrefix(AnnotationHandlerImpl.ANNOTATION_NS_URI);
        assert prefix != null;
        
        attrs.addAttribute(
            AnnotationHandlerImpl.ANNOTATION_NS_URI, AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_IDREF,
            prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_IDREF, CDATA, id);

        return attrs;
    }
    
    /**
     * The list is reversed in place so the most recently opened element is ended first, which
     * keeps end tags nested. It is reversed back afterwards, so the caller sees the original
     * opening order again. Helpers are marked outputed but stay in the list; removing them is up
     * to the caller. An empty list sends nothing.
     */
    void closeOpenAnnotations(final AnnotationHandlerImpl ah, final List openAnnotations) throws SAXException {
        assert ah != null;
        assert openAnnotations != null;
        
        Collections.reverse(openAnnotations);
        
        for (Iterator itr = openAnnotations.iterator(); itr.hasNext();) {
            Object o = itr.next();
            assert o instanceof SerializationHelper;
            SerializationHelper helper = (SerializationHelper) o;
            AbstractAnnotation annotation = helper.getAbstractAnnotation();
            fireEndAnnotation(ah, annotation);
            helper.setOutputed();
        }
        
        Collections.reverse(openAnnotations);
    }
    
    /**
     * Scans the whole array at every index, so the work grows with characters times annotations.
     * Matches keep the sorted order, so among equal begins the shorter annotation comes first and
     * is opened outside the longer one.
     */
    List findAnnotationsToStart(final int i, final AbstractAnnotation[] a) {
        List toStart = new LinkedList();
        for (int j = 0; j < a.length; j++) {
            if (i == a[j].getBeginIndex()) {
                SerializationHelper helper = new SerializationHelper(a[j]);
                toStart.add(helper);
            }
        }
        
        return toStart;
    }
    
    /**
     * The end tag repeats the namespace, local name and qualified name of the start tag, looking
     * the prefix up again. It therefore matches only if the namespace registrations are unchanged
     * since the start.
     */
    void fireEndAnnotation(final AnnotationHandlerImpl ah, final AbstractAnnotation annotation) throws SAXException {
        assert ah != null;
        assert annotation != null;
        
        String localName = annotation.getLocalName();
        assert localName != null;
        
        String namespace = annotation.getNamespace();
        assert namespace != null;
        
        String prefix = ah.getNamespacePrefix(namespace);
        assert prefix != null;

        ContentHandler ch = getContentHandler();
        ch.endElement(namespace, localName, prefix + QNAME_DELIM + localName);
    }
    
    /**
     * Test if there any open annotation which must be closed.
     * 
     * @param i the current position.
     * @param openAnnotations the list of currently open annotations.
     * @return true if at least one open annotation ends at the current position.
     */
    boolean annotationsToClose(final int i, final List openAnnotations) {
        assert i >= 0;
        assert openAnnotations != null;
        
        for (Iterator itr = openAnnotations.iterator(); itr.hasNext();) {
            Object o = itr.next();
            assert o instanceof SerializationHelper;
            SerializationHelper helper = (SerializationHelper) o;
            AbstractAnnotation annotation = helper.getAbstractAnnotation();
            // Returns at the first match. The result only decides whether the full
            // close-and-reopen is needed, not which annotations end.
            if (i == annotation.getEndIndex()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Removes through the iterator, so the list can change while it is walked. Returns the removed
     * helpers in reverse opening order, innermost first.
     */
    List removeAnnotationsToClose(final int i, final List openAnnotations) {
        assert i >= 0;
        assert openAnnotations != null;

        List removed = new LinkedList();
        for (Iterator itr = openAnnotations.iterator(); itr.hasNext();) {
            Object o = itr.next();
            assert o instanceof SerializationHelper;
            SerializationHelper helper = (SerializationHelper) o;
            AbstractAnnotation annotation = helper.getAbstractAnnotation();
            if (i == annotation.getEndIndex()) {
                itr.remove();
                removed.add(helper);
            }
        }
        
        Collections.reverse(removed);
        return removed;
    }
    
    /**
     * A char array lets the text be passed one character at a time to characters(char[], int,
     * int).
     */
    char[] getAnnotationHandlerText(final AnnotationHandlerImpl ah) {
        assert ah != null;
        String text = ah.getText();
        assert text != null;
        return text.toCharArray();
    }
    
    /**
     * Collects into a new list, so sorting does not reorder the handler's own collection.
     */
    AbstractAnnotation[] extractSortedAnnotationArray(final AnnotationHandlerImpl ah) {
        List annotations = new ArrayList();
            
        for (Iterator itr = ah.iterator(); itr.hasNext();) {
            Object o = itr.next();
            annotations.add(o);
        }

        return sortAnnotationList(annotations);
    }
    
    /**
     * Sorts the given list in place by begin, then end offset. Collections.sort is stable, so
     * annotations with equal offsets keep their incoming order. Each element must be an
     * AbstractAnnotation; otherwise the comparator's cast or the typed toArray throws.
     */
    AbstractAnnotation[] sortAnnotationList(final List listOfAnnotations) {
        assert listOfAnnotations != null;
        Collections.sort(listOfAnnotations, INDEX_COMPARATOR);

        int annotationSize = listOfAnnotations.size();
        AbstractAnnotation[] array = new AbstractAnnotation[annotationSize];
        return (AbstractAnnotation[]) listOfAnnotations.toArray(array);
    }
    
    /**
     * Registers the annotation namespace under its default prefix only when it is missing, so
     * later lookups for it find a prefix. Then announces one mapping per registered namespace, in
     * the order namespaces() returns them.
     */
    void fireStartPrefixMapping(final AnnotationHandlerImpl ah) throws SAXException {
        assert ah != null;
        
        if (! ah.isNamespaceRegistered(AnnotationHandlerImpl.ANNOTATION_NS_URI)) {
            ah.registerNamespace(
                AnnotationHandlerImpl.ANNOTATION_NS_URI, 
                AnnotationHandlerImpl.ANNOTATION_DEFAULT_PREFIX);
        }
        
        String[] namespaces = ah.namespaces();
        for (int i = 0; i < namespaces.length; i++) {
            if (AnnotationHandlerImpl.XML_NS_URI.equals(namespaces[i])) {
                // the xml namespace is predefined
                continue;
            }
            String prefix = ah.getNamespacePrefix(namespaces[i]);
            ContentHandler ch = getContentHandler();
            ch.startPrefixMapping(prefix, namespaces[i]);
        }
    }
    
    /**
     * Sends a newline. Then, only if the content handler also implements LexicalHandler, sends a
     * comment padded with a space on each side, holding the message formatted with this class's
     * name and the current date.
     */
    void writeFooter() throws SAXException {
        ContentHandler ch = getContentHandler();
        ch.characters(new char[] {'\n'}, 0, 1);

        if (ch instanceof LexicalHandler) {
            String comment = " " + Messages.getString("Version1Serializer.2", Version1Serializer.class.getName(), new Date()) + " "; 
            ((LexicalHandler) ch).comment(comment.toCharArray(), 0, comment.length());
        }
    }
    
    /**
     * Mirrors fireStartPrefixMapping with the same skip, so start and end calls pair up as long as
     * the registered namespaces do not change in between.
     */
    void fireEndPrefixMapping(final AnnotationHandlerImpl ah) throws SAXException {
        assert ah != null;
        
        String[] namespaces = ah.namespaces();
        for (int i = 0; i < namespaces.length; i++) {
            if (AnnotationHandlerImpl.XML_NS_URI.equals(namespaces[i])) {
                // the xml namespace is predefined
                continue;
            }
            
            String prefix = ah.getNamespacePrefix(namespaces[i]);
            ContentHandler ch = getContentHandler();
            ch.endPrefixMapping(prefix);
        }
    }
    
    /**
     * Uses the same qualified name as fireStartRootElement, so the end tag matches.
     */
    void fireEndRootElement(final AnnotationHandlerImpl ah) throws SAXException {
        assert ah != null;
        String prefix = ah.getNamespacePrefix(AnnotationHandlerImpl.ANNOTATION_NS_URI);
        ContentHandler ch = getContentHandler();
        ch.endElement(AnnotationHandlerImpl.ANNOTATION_NS_URI, AnnotationHandlerImpl.ANNOTATION_ELEMENT_ROOT, prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ELEMENT_ROOT);
    }
    
    /**
     * Ends the text element that fireStartTextElement opened, using the same qualified name.
     */
    void fireEndTextElement(final AnnotationHandlerImpl ah) throws SAXException {
        assert ah != null;
        String prefix = ah.getNamespacePrefix(AnnotationHandlerImpl.ANNOTATION_NS_URI);
        ContentHandler ch = getContentHandler();
        ch.endElement(AnnotationHandlerImpl.ANNOTATION_NS_URI, AnnotationHandlerImpl.ANNOTATION_ELEMENT_TEXT, prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ELEMENT_TEXT);
    }
    
    /**
     * The root element carries the version, the optional source details and the namespace
     * declarations built by createRootAttributes.
     */
    void fireStartRootElement(final AnnotationHandlerImpl ah) throws SAXException {
        assert ah != null;
        ContentHandler ch = getContentHandler();

        Attributes a = createRootAttributes(ah);
        String prefix = ah.getNamespacePrefix(AnnotationHandlerImpl.ANNOTATION_NS_URI);
        ch.startElement(
            AnnotationHandlerImpl.ANNOTATION_NS_URI, 
            AnnotationHandlerImpl.ANNOTATION_ELEMENT_ROOT, 
            prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ELEMENT_ROOT,
            a);
    }
    
    /**
     * The text element sets xml:space to XML_SPACE_PRESERVE, so the whitespace inside it is kept
     * as written. The prefix for the XML namespace is looked up from the handler.
     */
    void fireStartTextElement(final AnnotationHandlerImpl ah) throws SAXException {
        assert ah != null;
        String prefix = ah.getNamespacePrefix(AnnotationHandlerImpl.ANNOTATION_NS_URI);
        
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute(
            AnnotationHandlerImpl.XML_NS_URI, AnnotationHandlerImpl.XML_SPACE,
            ah.getNamespacePrefix(AnnotationHandlerImpl.XML_NS_URI) + QNAME_DELIM + AnnotationHandlerImpl.XML_SPACE,
            CDATA,
            AnnotationHandlerImpl.XML_SPACE_PRESERVE);
        
        ContentHandler ch = getContentHandler();
        ch.startElement(
            AnnotationHandlerImpl.ANNOTATION_NS_URI, 
            AnnotationHandlerImpl.ANNOTATION_ELEMENT_TEXT, 
            prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ELEMENT_TEXT,
            attrs);
    }
    
    /**
     * The version attribute with VERSION is always added. Mimetype, source and xml:lang are added
     * only when the handler returns a non-null value.
     */
    Attributes createRootAttributes(final AnnotationHandlerImpl ah) {
        assert ah != null;
        AttributesImpl attrs = new AttributesImpl();
        String prefix = ah.getNamespacePrefix(AnnotationHandlerImpl.ANNOTATION_NS_URI);
        attrs.addAttribute(
            AnnotationHandlerImpl.ANNOTATION_NS_URI, AnnotationHandlerImpl.ANNOTATION_ATTRIBUT_VERSION, 
            prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ATTRIBUT_VERSION,
            CDATA,
            VERSION);

        String mime = ah.getSourceMimetype();
        if (mime != null) {
            attrs.addAttribute(
                AnnotationHandlerImpl.ANNOTATION_NS_URI, AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_MIMETYPE, 
                prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_MIMETYPE,
                CDATA,
                mime);
        }

        String source = ah.getSourceUri();
        if (source != null) {
            attrs.addAttribute(
                AnnotationHandlerImpl.ANNOTATION_NS_URI, AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_SOURCE, 
                prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_SOURCE,
                CDATA,
                source);
        }

        String lang = ah.getGlobalLanguage();
        if (lang != null) {
            attrs.addAttribute(
                AnnotationHandlerImpl.XML_NS_URI, AnnotationHandlerImpl.XML_LANG,
                AnnotationHandlerImpl.XML_NS_PREFIX + QNAME_DELIM + AnnotationHandlerImpl.XML_LANG,
                CDATA,
                lang);
        }
        
        // Besides the startPrefixMapping events, each namespace other than the XML one is also
        // declared as an xmlns:prefix attribute in the xmlns namespace, so the declarations also
        // appear as attributes of the root.
        String[] namespaces = ah.namespaces();
        for (int i = 0; i < namespaces.length; i++) {
            if (AnnotationHandlerImpl.XML_NS_URI.equals(namespaces[i])) {
                // the xml namespace is predefined
                continue;
            }
            
            String nPrefix = ah.getNamespacePrefix(namespaces[i]);
            attrs.addAttribute(
                "http://www.w3.org/2000/xmlns/", nPrefix,
                XMLNS_PREFIX + QNAME_DELIM + nPrefix,
                CDATA,
                namespaces[i]);
        }
        
        return attrs;
    }
    
    /**
     * Writes nothing when there are no properties, so meta appears only if at least one property
     * exists. Otherwise meta holds one property element per name, in propertyNames order.
     */
    void handleProperties(final AnnotationHandlerImpl ah) throws SAXException {
        assert ah != null;
        
        String[] properties = ah.propertyNames();
        if (properties.length == 0) {
            return;
        }
        
        fireStartMetaElement(ah);
        
        for (int i = 0; i < properties.length; i++) {
            firePropertyElement(ah, properties[i]);
        }
        
        fireEndMetaElement(ah);
    }
    
    /**
     * The property element has no content: its start and end are sent back to back, and the name
     * and value travel in the key and value attributes.
     */
    void firePropertyElement(final AnnotationHandlerImpl ah, final String key) throws SAXException {
        assert ah != null;
        assert key != null;
        
        String value = ah.getProperty(key);
        String prefix = ah.getNamespacePrefix(AnnotationHandlerImpl.ANNOTATION_NS_URI);
        
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute(
            AnnotationHandlerImpl.ANNOTATION_NS_URI, AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_KEY,
            prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_KEY,
            CDATA, key);
        
        attrs.addAttribute(
            AnnotationHandlerImpl.ANNOTATION_NS_URI, AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_VALUE,
            prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ATTRIBUTE_VALUE,
            CDATA, value);
            
        ContentHandler ch = getContentHandler();
        assert ch != null;
        ch.startElement(
            AnnotationHandlerImpl.ANNOTATION_NS_URI, 
            AnnotationHandlerImpl.ANNOTATION_ELEMENT_PROPERTY, 
            prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ELEMENT_PROPERTY,
            attrs);
        ch.endElement(
            AnnotationHandlerImpl.ANNOTATION_NS_URI, 
            AnnotationHandlerImpl.ANNOTATION_ELEMENT_PROPERTY, 
            prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ELEMENT_PROPERTY);
    }
    
    /**
     * meta has no attributes, so the shared empty ATTRS is passed instead of building a new
     * AttributesImpl.
     */
    void fireStartMetaElement(final AnnotationHandlerImpl ah) throws SAXException {
        ContentHandler ch = getContentHandler();
        assert ch != null;
        String prefix = ah.getNamespacePrefix(AnnotationHandlerImpl.ANNOTATION_NS_URI);
        ch.startElement(
            AnnotationHandlerImpl.ANNOTATION_NS_URI, 
            AnnotationHandlerImpl.ANNOTATION_ELEMENT_META, 
            prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ELEMENT_META,
            ATTRS);
    }
    
    /**
     * Ends meta with the same qualified name its start used.
     */
    void fireEndMetaElement(final AnnotationHandlerImpl ah) throws SAXException {
        ContentHandler ch = getContentHandler();
        assert ch != null;
        String prefix = ah.getNamespacePrefix(AnnotationHandlerImpl.ANNOTATION_NS_URI);
        ch.endElement(
            AnnotationHandlerImpl.ANNOTATION_NS_URI, 
            AnnotationHandlerImpl.ANNOTATION_ELEMENT_META, 
            prefix + QNAME_DELIM + AnnotationHandlerImpl.ANNOTATION_ELEMENT_META);
    }

    /**
     * Compare annotations by offset values to sort annotations in initial state.
     */
    static final class AnnotationIndexComparator implements Comparator {
        /**
         * Orders by begin index, then by end index, both ascending, and returns 0 only when both
         * are equal. Example: spans 2 to 9 and 2 to 4 give 1, so 2 to 4 sorts first. Each argument
         * must be an AbstractAnnotation, or the cast throws ClassCastException.
         */
        public int compare(final Object a1, final Object a2) {
            assert a1 != null;
            assert a2 != null;

            AbstractAnnotation ai1 = (AbstractAnnotation) a1;
            AbstractAnnotation ai2 = (AbstractAnnotation) a2;

            int ai1Begin = ai1.getBeginIndex();
            int ai2Begin = ai2.getBeginIndex();

            if (ai1Begin < ai2Begin) {
                return -1;
            }
            
            if (ai1Begin > ai2Begin) {
                return 1;
            }
            
            int ai1End = ai1.getEndIndex();
            int ai2End = ai2.getEndIndex();

            if (ai1End < ai2End) {
                return -1;
            }
            
            if (ai1End > ai2End) {
                return 1;
            }

            return 0;
        }
    }
    
    /**
     * A helper class to manage the outputting of annotations followed by a list of attributes contained within
     * an annotation. Once the attributes are outputed once they will be referenced only through they id values.
     */
    static final class SerializationHelper implements Comparable {
        /**
         * The wrapped annotation, fixed for the life of the helper.
         */
        private final AbstractAnnotation annotation;
        /**
         * Set once its element has been ended by closeOpenAnnotations and never reset. While it is
         * true, later starts carry only an idref.
         */
        private boolean isOutputed = false;
        
        /**
         * Rejects null with IllegalArgumentException, so getAbstractAnnotation never returns null.
         */
        public SerializationHelper(final AbstractAnnotation annotation) {
            if (annotation == null) {
                throw new IllegalArgumentException(Messages.getString("OutputHelper.1")); //$NON-NLS-1$
            }
            assert annotation != null;
            this.annotation = annotation;
        }
        
        /**
         * Orders helpers the same way as their annotations. Anything that is not a
         * SerializationHelper makes the cast throw ClassCastException.
         */
        public int compareTo(Object o) {
            SerializationHelper other = (SerializationHelper) o;
            return INDEX_COMPARATOR.compare(this.annotation, other.annotation);
        }

        public AbstractAnnotation getAbstractAnnotation() {
            return this.annotation;
        }
        
        public boolean isOutputed() {
            return this.isOutputed;
        }
        
        public void setOutputed() {
            this.isOutputed = true;
        }
        
        /**
         * {@inheritDoc}
         */
        public String toString() {
            // Gives the class name followed by [isOutputed:flag[annotation]], for example ending
            // in [isOutputed:false[...]].
            StringBuffer sb = new StringBuffer();
            String clazzName = getClass().getName();
            sb.append(clazzName);
            sb.append("["); 
            sb.append("isOutputed:");
            sb.append(isOutputed);
            sb.append("[");
            sb.append(annotation);
            sb.append("]"); 
            sb.append("]");
            return sb.toString();
        }
    }
    
    /**
     * A shared empty attribute list used for the meta element. Nothing in this class adds to it.
     */
    private static final Attributes ATTRS = new AttributesImpl();
}
