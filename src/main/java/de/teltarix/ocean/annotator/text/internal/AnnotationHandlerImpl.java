/*
 * Keeps a text, a list of annotations over index ranges of that text, a table from namespace URI
 * to prefix, document metadata (language, source URI, mimetype, format version) and string
 * properties, and reads and writes all of it as XML. The annotate overloads build annotations
 * directly. init(Reader) runs a namespace-aware SAX parse in which the inner handler appends
 * character data to the text and turns every element nested in the text element into an annotation
 * whose end index grows while it is open. A meta handler takes over the reader's callbacks for the
 * meta element and hands them back when it ends. serialize first prunes unused namespaces and then
 * runs a Version1Serializer, wrapped as a SAXSource, through an identity Transformer into the
 * writer.
 */
package de.teltarix.ocean.annotator.text.internal;

import de.teltarix.ocean.annotator.text.Annotation;
import de.teltarix.ocean.annotator.text.AnnotationException;
import de.teltarix.ocean.annotator.text.AnnotationHandler;
import de.teltarix.ocean.annotator.text.Attribute;
import de.teltarix.ocean.annotator.text.CorruptStructureException;
import de.teltarix.ocean.annotator.text.IllegalCharacterException;
import de.teltarix.ocean.annotator.text.helper.AttributeHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The two inner SAX handlers are non-static and write straight into the text, annotation list,
 * namespace table, metadata and properties of the enclosing instance, so one parse loads into
 * exactly this object.
 */
public class AnnotationHandlerImpl implements AnnotationHandler {

    private static final Logger LOG         = Logger.getLogger(AnnotationHandlerImpl.class.getName());
    /**
     * Log output of the SAX handlers goes to this logger, while some of the level checks inside
     * them consult LOG.
     */
    private static final Logger LOG_V1H     = Logger.getLogger(AnnotationVersion1SaxHandler.class.getName());

    static final int VALID_POSITION         = -1;
    /**
     * Used both for annotations created without an explicit weight and for parsed elements that
     * carry no weight attribute.
     */
    static final int DEFAULT_WEIGHT         = 1;
    static final int MIN_WEIGHT             = 0;
    /**
     * Radix for the counter part of generated prefixes: counter 1 gives "a1", counter 10 gives
     * "aa", counter 36 gives "a10".
     */
    static final int ID_RADIX               = 36;

    /**
     * The reserved XML namespace; the constructor registers it with prefix xml, and
     * cleanUpNamespaces never removes it.
     */
    static final String XML_NS_URI          = "http://www.w3.org/XML/1998/namespace";
    
    static final String XML_NS_PREFIX       = "xml".intern();
    static final String XML_LANG            = "lang".intern();
    static final String XML_SPACE           = "space".intern();
    static final String XML_SPACE_PRESERVE  = "preserve".intern();

    /**
     * Namespace of the format's own elements and attributes. legalNamespaceTest rejects it and
     * every URI that starts with it, and checkForNestedNamespace unwraps URIs that extend it.
     */
    public static final String ANNOTATION_NS_URI                = "http://www.ocean.example/ocean/ns/annotation/1.0/#";
    public static final String ANNOTATION_DEFAULT_PREFIX        = "a".intern();
    public static final String ANNOTATION_ELEMENT_ROOT          = "annotation".intern();
    public static final String ANNOTATION_ELEMENT_TEXT          = "text".intern();
    static final String ANNOTATION_ELEMENT_META                 = "meta".intern();
    static final String ANNOTATION_ELEMENT_PROPERTY             = "property".intern();
    public static final String ANNOTATION_ATTRIBUTE_KEY         = "key".intern();
    public static final String ANNOTATION_ATTRIBUTE_VALUE       = "value".intern();
    public static final String ANNOTATION_ATTRIBUT_VERSION      = "version".intern();
    public static final String ANNOTATION_ATTRIBUTE_ID          = "id".intern();
    public static final String ANNOTATION_ATTRIBUTE_SOURCE      = "source".intern();
    public static final String ANNOTATION_ATTRIBUTE_MIMETYPE    = "mimetype".intern();
    public static final String ANNOTATION_ATTRIBUTE_IDREF       = "ref".intern();
    public static final String ANNOTATION_ATTRIBUTE_WEIGHT      = "weight".intern();
    
    /**
     * Id given to annotations created through annotate; getAnnotationWithId never matches it, so
     * such annotations cannot be looked up by id.
     */
    static final String EMPTY_ID                                = "".intern();

    /**
     * Passed as OutputKeys.INDENT so the transformer does not insert indentation whitespace
     * between elements.
     */
    static final String XML_INDENT_VALUE = "no".intern();
    
    /**
     * Live annotations in insertion order; iterator() hands out a sorted snapshot instead of this
     * list.
     */
    private final List annotations = new ArrayList();

    /**
     * Replaced by the root element's version attribute when a document is loaded.
     */
    private String formatVersion = "1".intern();

    private String xmlLang = "".intern();

    private String sourceUri;

    private String sourceMime;

    static final String NUMBER_SIGN = "#";

    /**
     * Namespace URI to prefix. Prefixes are kept unique: registerNamespace appends underscores
     * until a prefix is free.
     */
    private final Map namespaces = new HashMap();

    private String text = "".intern();

    /**
     * Only ever increases, so a generated prefix is not handed out twice even after
     * cleanUpNamespaces has removed the entry that used it.
     */
    private int prefixCounter = 0;

    /**
     * One empty InputSource shared by all instances; serialize pairs it with the serializer acting
     * as the XMLReader.
     */
    private static final InputSource INPUT_SOURCE = new InputSource();
    
    /**
     * Property key to value; setProperty validates both before storing.
     */
    private Map properties = new HashMap();

    public AnnotationHandlerImpl() {
        // Registering the xml namespace up front reserves its prefix, so any other namespace that
        // asks for prefix xml is given xml_ instead.
        namespaces.put(XML_NS_URI, XML_NS_PREFIX);
    }

    public String getText() {
        return this.text;
    }

    public final Annotation annotate(int beginIndex, int endIndex, String namespace, String localName) throws AnnotationException {
        return annotate(beginIndex, endIndex, namespace, localName, DEFAULT_WEIGHT);
    }

    public final Annotation annotate(int beginIndex, int endIndex, String namespace, String localName, int weight) throws AnnotationException {
        return annotate(beginIndex, endIndex, namespace, localName, weight, AttributeHelper.EMPTY);
    }

    public final Annotation annotate(int beginIndex, int endIndex, String namespace, String localName, Attribute[] attributes) throws AnnotationException {
        return annotate(beginIndex, endIndex, namespace, localName, DEFAULT_WEIGHT, attributes);
    }

    /**
     * The annotation gets this handler and the empty id. If an equal annotation is already stored,
     * the list is left as it is, but the new object is still returned to the caller.
     */
    public final Annotation annotate(int beginIndex, int endIndex, String namespace, String localName, int weight, Attribute[] attributes) throws AnnotationException {
        AnnotationImpl annotation = new AnnotationImpl(beginIndex, endIndex, namespace, localName, weight, attributes, this, EMPTY_ID);
        addAnnotation(annotation);
        return annotation;
    }

    private void addAnnotation(AnnotationImpl annotation) {
        assert annotation != null;
        // Equality is decided by AnnotationImpl's equals, so an annotation equal to a stored one
        // is not added a second time.
        if (annotations.contains(annotation)) {
            return;
        }
        annotations.add(annotation);
    }

    /**
     * A URI that is already registered keeps its first prefix and the prefix argument is ignored.
     * A null URI passes the lookup and then reaches the exception below.
     */
    final void registerNamespace(String namespace, String prefix) {
        if (isNamespaceRegistered(namespace)) {
            return;
        }
        
        if (namespace == null) {
            throw new IllegalArgumentException(Messages.getString("AnnotationHandlerImpl.0")); //$NON-NLS-1$
        }
        if (namespace.length() == 0) {
            throw new IllegalArgumentException(Messages.getString("AnnotationHandlerImpl.2")); //$NON-NLS-1$
        }

        // Sicherstellen, dass der Prefix nicht bereits vom NamespaceManager
        // verwaltet wird.
        String np = createPrefix(prefix);
        if (namespaces.containsValue(np)) {
            // Es gibt einen Konflikt, diesen aufloesen:
            final String newPrefix = new StringBuffer().append(np).append("_").toString();  //$NON-NLS-1$
            // Rekursiver Aufruf bishat gefruchtet ...
            registerNamespace(namespace.intern(), newPrefix.intern());
        } else {
            // Der komplett generierte Namespace wird nun von
            // uns verwaltet.
            namespaces.put(namespace.intern(), np.intern());
        }
    }

    /**
     * A null or empty request produces "a" plus the incremented counter in base 36; any other
     * prefix is returned unchanged, even if it is already taken, because the caller resolves
     * conflicts.
     */
    final String createPrefix(String prefix) {
        if (prefix == null || prefix.length() == 0) {
            prefixCounter++;
            return new StringBuffer().append(ANNOTATION_DEFAULT_PREFIX).append(Integer.toString(prefixCounter, ID_RADIX)).toString();
        }
        return prefix;
    }

    /**
     * Collects the namespaces of all annotations and of all their attributes, then removes every
     * registered URI outside that set except the annotation and xml namespaces. Removal goes
     * through the key set's iterator, which deletes the entries from the map itself.
     */
    final void cleanUpNamespaces() {
        Set namespaceSet = new HashSet();
        
        Iterator itr = iterator();
        while (itr.hasNext()) {
            Annotation annotation = (Annotation) itr.next();
            String namespace = annotation.getNamespace();
            namespaceSet.add(namespace);
            
            Iterator inner = annotation.iterator();
            while (inner.hasNext()) {
                Attribute attr = (Attribute) inner.next();
                String attrNamespace = attr.getNamespace();
                namespaceSet.add(attrNamespace);
            }
        }
        
        Iterator itr1 = namespaces.keySet().iterator();
        while (itr1.hasNext()) {
            Object key = itr1.next();
            if (ANNOTATION_NS_URI.equals(key)) {
                continue;
            }
            if (XML_NS_URI.equals(key)) {
                continue;
            }
            if (namespaceSet.contains(key)) {
                continue;
            }
            itr1.remove();
        }
    }
    
    boolean isNamespaceRegistered(String namespace) {
        return namespaces.containsKey(namespace);
    }

    final String getNamespacePrefix(String namespace) {
        return (String) namespaces.get(namespace);
    }

    /**
     * URIs in HashMap iteration order, which is not stable between runs.
     */
    final String[] namespaces() {
        Set spaces = namespaces.keySet();
        int size = spaces.size();
        String[] retval = new String[size];
        return (String[]) spaces.toArray(retval);
    }

    /**
     * Namespaces are pruned before the serializer, which reads this handler back, produces its
     * events.
     */
    public final void serialize(java.io.Writer writer) throws AnnotationException, IOException {
        cleanUpNamespaces();
        
        Version1Serializer serializer = new Version1Serializer();
        serializer.setAnnotationHandlerImpl(this);
        SAXSource source = new SAXSource(serializer, INPUT_SOURCE);
        StreamResult result = new StreamResult(writer);
        
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            // Stops with UnsupportedOperationException when the factory cannot take SAX input or
            // write stream output. The transformer has already been created at this point.
            if (false == factory.getFeature(SAXSource.FEATURE)) {
                throw new UnsupportedOperationException(Messages.getString("AnnotationHandlerImpl.8")); //$NON-NLS-1$
            }
            if (false == factory.getFeature(StreamResult.FEATURE)) {
                throw new UnsupportedOperationException(Messages.getString("AnnotationHandlerImpl.9")); //$NON-NLS-1$
            }
            transformer.setOutputProperty(OutputKeys.INDENT, XML_INDENT_VALUE);
            transformer.transform(source, result);
            
        } catch (TransformerConfigurationException e) {
            // TransformerConfigurationException is a subclass of TransformerException, so it has
            // to be caught first to get its own message.
            throw new AnnotationException(Messages.getString("AnnotationHandlerImpl.5"), e); //$NON-NLS-1$

        } catch (TransformerException e) {
            throw new AnnotationException(Messages.getString("AnnotationHandlerImpl.6"), e); //$NON-NLS-1$
            
        }
    }

    /**
     * The iterator walks a snapshot sorted with Version1Serializer.INDEX_COMPARATOR, so
     * annotations added later do not appear in it. remove() deletes the current element from the
     * live list, and only once per next().
     */
    public final Iterator iterator() {
        final Object[] values = annotations.toArray();
        Arrays.sort(values, Version1Serializer.INDEX_COMPARATOR);
        
        Iterator retval = new Iterator() {
            private int index = -1;
            private boolean removeDone = false;
            public boolean hasNext() {
                if (values.length == 0) {
                    return false;
                }
                
                int i = index + 1;
                if (i < values.length) {
                    return true;
                }
                return false;
            }

            public void remove() {
                if (removeDone || index < 0 || index >= values.length) {
                    throw new IllegalStateException();
                }
                annotations.remove(values[index]);
                removeDone = true;
            }

            // With two elements, next() yields index 0 and then 1. A third call moves index to 2,
            // the array access fails and a NoSuchElementException follows. Any later call throws
            // it directly, and remove() then throws IllegalStateException.
            public Object next() {
                if (values.length == 0) {
                    throw new NoSuchElementException();
                }

                if (index < values.length) {
                    removeDone = false;
                    index++;
                    try {
                        return values[index];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        throw new NoSuchElementException();
                    }

                } else {
                    throw new NoSuchElementException();
                }
            }
        };

        return retval;
    }

    /**
     * Linear scan over all registered URIs that compares their prefixes; a null prefix is never
     * registered.
     */
    final boolean hasPrefixRegisteredNamespace(String prefix) {
        if (prefix == null) {
            return false;
        }
        
        String[] namespace = namespaces();
        for (int i = 0; i < namespace.length; i++) {
            String localPrefix = getNamespacePrefix(namespace[i]);
            if (localPrefix != null) {
                if (localPrefix.equals(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final String getGlobalLanguage() {
        return xmlLang;
    }

    /**
     * Null is stored without a check. A non-null value with a character that is not a valid XML
     * character throws before the field changes.
     */
    public final void setGlobalLanguage(String globalLanguage) throws IllegalCharacterException {
        if (globalLanguage != null) {
            checkForXmlChar(globalLanguage);
        }
        xmlLang = globalLanguage;
    }

    public final String getSourceUri() {
        return sourceUri;
    }

    public final String getSourceMimetype() {
        return sourceMime;
    }

    final String getFormatVersion() {
        return formatVersion;
    }

    /**
     * Only the text is required. The URI, mimetype and language are stored as given, nulls
     * included, and replace any earlier values.
     */
    final void init(String text, String sourceUri, String mimetype, String globalLanguage) {
        if (text == null) {
            throw new IllegalArgumentException(Messages.getString("AnnotationHandlerImpl.7")); //$NON-NLS-1$
        }
        assert text != null;

        this.text = text;
        this.sourceMime = mimetype;
        this.sourceUri = sourceUri;
        this.xmlLang = globalLanguage;
    }

    /**
     * Laedt ein Reader-Objekt. 
     * Es wird davon ausgegangen, dass die Daten aus dem Reader in der
     * korrekten Kodierung vorliegen.
     * Hier wird der Reader direkt ausgelesen, es erfolgen keine weiteren 
     * Endodierungen o.&auml;.
     * 
     * @param source Datenquelle, die die Daten im Stream anbietet, 
     * darf nicht <code>null</code> sein.
     * @throws IOException Geworfen beim Lesen auf der Quelle. 
     * @throws AnnotationException Wird geworfen, wenn Daten des Readers nicht gelesen
     * bzw. geladen werden koennen (korrupte oder falsche Daten).
     */
    final void init(Reader source) throws IOException, AnnotationException {
        assert source != null;

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness supplies the URI and local name that every handler branch tests, and
        // it makes the parser call startPrefixMapping.
        factory.setNamespaceAware(true);
        InputSource input = new InputSource(source);
        AnnotationVersion1SaxHandler handler = createAnnotationVersion1SaxHandler();
        try {
            // Externe Entities nicht aufloesen.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // The handler keeps the reader so that, on meta, it can install the meta handler and
            // later get itself back.
            handler.setXmlReader(xmlReader);
            // The handler appends to the current text and list. New annotation offsets start at
            // the current text length, which is 0 only on a fresh handler.
            parser.parse(input, handler);

        } catch (ParserConfigurationException e) {
            throw new AnnotationException(e);

        } catch (SAXException e) {
            // The handlers wrap their AnnotationExceptions as SAXException causes; unwrapping them
            // gives the caller the original exception type.
            Throwable t = e.getCause();
            if (t instanceof AnnotationException) {
                throw (AnnotationException) t;
            } else {
                throw new AnnotationException(e);
            }
        }
    }

    final AnnotationVersion1SaxHandler createAnnotationVersion1SaxHandler() {
        return new AnnotationVersion1SaxHandler();
    }

    /**
     * Null and the empty id return null at once, so annotations without an id never match each
     * other. Otherwise the first match in insertion order is returned.
     */
    final AnnotationImpl getAnnotationWithId(String annotationId) {
        if (annotationId == null) {
            return null;
        }
        
        if (EMPTY_ID.equals(annotationId)) {
            return null;
        }

        Iterator itr = annotations.iterator();
        while (itr.hasNext()) {
            AnnotationImpl annotation = (AnnotationImpl) itr.next();
            String tmpId = annotation.getId();
            if (annotationId.equals(tmpId)) {
                return annotation;
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public final String toString() {
        // Produces, for example,
        // "Name[globalLanguage:de|sourceUri:<null>|…|namespaces:[uriA:p1|uriB:p2]]".
        StringBuffer sb = new StringBuffer();

        String clazzName = this.getClass().getName();
        sb.append(clazzName);
        
        sb.append("[");  //$NON-NLS-1$
        
        sb.append("globalLanguage:"); //$NON-NLS-1$
        if (xmlLang != null) {
            sb.append(xmlLang);
        } else {
            sb.append("<null>");  //$NON-NLS-1$
        }

        sb.append("|"); //$NON-NLS-1$
        sb.append("sourceUri:");  //$NON-NLS-1$
        if (sourceUri != null) {
            sb.append(sourceUri);
        } else {
            sb.append("<null>"); //$NON-NLS-1$
        }
        
        sb.append("|");  //$NON-NLS-1$
        sb.append("sourceMimetype:"); //$NON-NLS-1$
        if (sourceMime != null) {
            sb.append(sourceMime);
        } else {
            sb.append("<null>"); //$NON-NLS-1$
        }
        
        sb.append("|"); //$NON-NLS-1$
        sb.append("formatVersion:"); //$NON-NLS-1$
        sb.append(formatVersion);

        sb.append("|"); //$NON-NLS-1$
        sb.append("textLength:"); //$NON-NLS-1$
        sb.append(getText().length());

        sb.append("|"); //$NON-NLS-1$
        sb.append("annotationCount:"); //$NON-NLS-1$
        sb.append(annotations.size());

        sb.append("|"); //$NON-NLS-1$
        sb.append("namespaces:["); //$NON-NLS-1$
        String[] ns = namespaces();
        for (int i = 0; i < ns.length; i++) {
            String prefix = getNamespacePrefix(ns[i]);
            sb.append(ns[i]);
            sb.append(":"); //$NON-NLS-1$
            sb.append(prefix);
            sb.append("|"); //$NON-NLS-1$
        }
        
        // Drops the "|" after the last namespace pair. The xml namespace is always registered, so
        // the loop has appended at least one pair.
        final int length = sb.length() - 1;
        sb.deleteCharAt(length);
        sb.append("]");  //$NON-NLS-1$
        
        sb.append("]");  //$NON-NLS-1$
        return sb.toString();
    }

    static final void checkForXmlNcName(String name) throws IllegalCharacterException {
        assert name != null;
        
        if (XmlCharacterValidator.isNcName(name) == false) {
            StringReader sr = new StringReader(name);
            BufferedReader br = new BufferedReader(sr);
            String line = null;
            int lineCount = -1;
            try {
                while ((line = br.readLine()) != null) {
                    lineCount++;
                    int column = -1;
                    if ((column = checkForXmlNcChar(line)) != -1) {
                        throw new IllegalCharacterException(lineCount, column, Messages.getString("AnnotationHandlerImpl.11", new Integer(lineCount), new Integer(column), Integer.toHexString(line.charAt(column)))); //$NON-NLS-1$
                    }
                }
                // No line holds an illegal character, so the name is empty, starts with one that
                // may not start a name, or holds a line break: it is reported at its start.
                throw new IllegalCharacterException(0, 0, Messages.getString("AnnotationHandlerImpl.14", name)); //$NON-NLS-1$

            } catch (IOException e) {
                // A StringReader never fails on read, so reaching this point breaks an assumption
                // of the code.
                throw new AssertionError(Messages.getString("AnnotationHandlerImpl.10")); //$NON-NLS-1$

            } finally {
                try {
                    br.close();

                } catch (IOException e) {
                    throw new AssertionError(Messages.getString("AnnotationHandlerImpl.10")); //$NON-NLS-1$
                }
                sr.close();
            }
        }
    }

    /**
     * The whole array is checked first; the line-by-line pass runs only on failure, and its only
     * job is to turn the position into a line and a column.
     */
    static final void checkForXmlChar(String name) throws IllegalCharacterException {
        assert name != null;
        
        char[] c = name.toCharArray();
        if (checkForXmlChar(c) != -1) {
            
            StringReader sr = new StringReader(name);
            BufferedReader br = new BufferedReader(sr);
            String line = null;
            int lineCount = -1;
            try {
                while ((line = br.readLine()) != null) {
                    lineCount++;
                    int column = -1;
                    if ((column = checkForXmlChar(line.toCharArray())) != -1) {
                        throw new IllegalCharacterException(lineCount, column, Messages.getString("AnnotationHandlerImpl.11", new Integer(lineCount), new Integer(column), Integer.toHexString(line.charAt(column)))); //$NON-NLS-1$
                    }
                }

            } catch (IOException e) {
                throw new AssertionError(Messages.getString("AnnotationHandlerImpl.10")); //$NON-NLS-1$

            } finally {
                try {
                    br.close();

                } catch (IOException e) {
                    throw new AssertionError(Messages.getString("AnnotationHandlerImpl.10")); //$NON-NLS-1$
                }
                sr.close();
            }

        }
    }

    /**
     * Returns the index of the first character that is not a valid XML character, or -1; an empty
     * array gives -1.
     */
    static final int checkForXmlChar(char[] c) {
        assert c != null;

        for (int i = 0; i < c.length; i++) {
            if (XmlCharacterValidator.isChar(c[i]) == false) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Like checkForXmlChar(char[]), but tests the NCName character rule; it returns -1 when every
     * character passes that test.
     */
    static final int checkForXmlNcChar(String toCheck) {
        assert toCheck != null;

        char[] c = toCheck.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (XmlCharacterValidator.isNcNameChar(c[i]) == false) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Rejects the annotation namespace itself, every URI that extends it, and the xml namespace. A
     * null argument throws NullPointerException in startsWith.
     */
    static final void legalNamespaceTest(String namespaceToCheck) throws AnnotationException {

        if (namespaceToCheck.startsWith(ANNOTATION_NS_URI) || namespaceToCheck.equals(XML_NS_URI)) {
            throw new AnnotationException(Messages.getString("AnnotationImpl.16", namespaceToCheck)); //$NON-NLS-1$
        }
    }

    /**
     * Null arguments throw IllegalArgumentException. Both strings are validated before the map is
     * touched, so a failure leaves the old value in place. On success the previous value is
     * returned, or null if there was none.
     */
    public String setProperty(String key, String value) throws AnnotationException {
        if (key == null) {
            throw new IllegalArgumentException(Messages.getString("AnnotationHandlerImpl.12")); //$NON-NLS-1$
        }
        if (value == null) {
            throw new IllegalArgumentException(Messages.getString("AnnotationHandlerImpl.13")); //$NON-NLS-1$
        }
        
        checkForXmlChar(key);
        checkForXmlChar(value);
        
        String oldValue = (String) properties.get(key);
        properties.put(key, value);
        return oldValue;
    }

    public String getProperty(String key) {
        return (String) properties.get(key);
    }

    public String removeProperty(String key) {
        return (String) properties.remove(key);
    }

    public String[] propertyNames() {
        Set keys = properties.keySet();
        int size = keys.size();
        String[] names = new String[size];
        return (String[]) keys.toArray(names);
    }

    /**
     * Each element started inside the text element pushes exactly one annotation (a new one, or an
     * existing one found by ref) and each endElement pops one, so the stack holds the annotations
     * that are open at the current position.
     */
    final class AnnotationVersion1SaxHandler extends DefaultHandler {

        private XMLReader xmlReader;

        /**
         * Every annotation on this stack has its end index increased by the length of each
         * character chunk read while it is open.
         */
        private final Stack tmpAnnotations = new Stack();

        private boolean inTextElement = false;

        private final Map namespaceMap = new HashMap();

        /**
         * Characters outside the text element are dropped. Example: an annotation opened when the
         * text is 5 characters long starts at 5..5; after the chunk "abc" the text is 8 long and
         * every open annotation, outer ones included, has its end raised by 3.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (inTextElement) {
                text = new StringBuffer().append(text).append(new String(ch, start, length)).toString();
                Iterator itr = tmpAnnotations.iterator();
                while (itr.hasNext()) {
                    AnnotationImpl annotation = (AnnotationImpl) itr.next();
                    int endIndex = annotation.getEndIndex() + length;
                    annotation.setEndIndex(endIndex);
                }
            }
        }

        /**
         * The parser reports ignorable whitespace only when it can tell it apart, for instance
         * under a DTD. Inside the text element it is still counted as text, with a warning, so
         * offsets stay aligned.
         */
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (inTextElement) {
                LOG_V1H.warning(Messages.getString("AnnotationVersion1SaxHandler.12"));  //$NON-NLS-1$
                characters(ch, start, length);
            }
        }

        public void endDocument() throws SAXException {
            if (LOG.isLoggable(Level.FINER)) {
                final int textLength = text.length();
                final int annotationSize = annotations.size();
                final int namespaceSize = namespaces.size();
                LOG_V1H.finer(Messages.getString("AnnotationVersion1SaxHandler.1", new Integer(textLength), new Integer(annotationSize), new Integer(namespaceSize)));  //$NON-NLS-1$
            }
        }

        /**
         * The pop is not limited to annotation elements. It relies on the push pairing: the root,
         * text and meta starts push nothing and find an empty stack at their end, and the meta end
         * goes to the meta handler instead.
         */
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (ANNOTATION_NS_URI.equals(uri) && ANNOTATION_ELEMENT_TEXT.equals(localName)) {
                inTextElement = false;
            }
            
            if (!tmpAnnotations.isEmpty()) {
                AnnotationImpl annotation = (AnnotationImpl) tmpAnnotations.pop();
                // An annotation reached through ref is already in the list, so the contains check
                // in addAnnotation leaves it out.
                addAnnotation(annotation);    
            }
            
        }

        public void startDocument() throws SAXException {
            LOG_V1H.finer(Messages.getString("AnnotationVersion1SaxHandler.2"));  //$NON-NLS-1$
        }

        /**
         * Annotation-namespace root, meta and text elements are recognised anywhere. Any other
         * element becomes an annotation only while inside text; outside text it is ignored.
         */
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (LOG.isLoggable(Level.FINER)) {
                doLogStartElement(uri, localName, qName, attributes);
            }

            if (ANNOTATION_NS_URI.equals(uri) && ANNOTATION_ELEMENT_ROOT.equals(localName)) {
                handleStartElement(attributes);
                
            } else if (ANNOTATION_NS_URI.equals(uri) && ANNOTATION_ELEMENT_META.equals(localName)) {
                assert xmlReader != null;
                // All four handler roles are switched so that every event up to the end of meta
                // reaches the meta handler, which restores this handler afterwards.
                DefaultHandler handler = new AnnotationVersion1MetaSaxHandler(this, xmlReader);
                xmlReader.setContentHandler(handler);
                xmlReader.setDTDHandler(handler);
                xmlReader.setEntityResolver(handler);
                xmlReader.setErrorHandler(handler);
                
            } else if (ANNOTATION_NS_URI.equals(uri) && ANNOTATION_ELEMENT_TEXT.equals(localName)) {
                inTextElement = true;
                
            } else if (inTextElement) {
                handleAnnotationElement(uri, localName, attributes);
            }
        }

        /**
         * The annotation begins with equal begin and end at the current text length and grows only
         * through characters(). Attributes in the annotation namespace control weight, id and ref;
         * all other attributes become annotation attributes.
         */
        private void handleAnnotationElement(String uri, String localName, Attributes attributes) throws SAXException {
            assert uri != null;
            assert localName != null;
            assert attributes != null;

            int beginIndex = text.length();
            int endIndex = text.length();

            int attributesLength = attributes.getLength();

            List attributesList = new ArrayList();

            int innerWeight = DEFAULT_WEIGHT;
            String localId = EMPTY_ID;

            for (int i = 0; i < attributesLength; i++) {
                String attrLocalName = attributes.getLocalName(i);
                String attrUri = attributes.getURI(i);
                String attrValue = attributes.getValue(i);

                // A value such as "x" fails parseInt. The CorruptStructureException is wrapped in
                // a SAXException, which init(Reader) unwraps when the cause is an
                // AnnotationException.
                if (ANNOTATION_NS_URI.equals(attrUri) && ANNOTATION_ATTRIBUTE_WEIGHT.equals(attrLocalName)) {
                    try {
                        innerWeight = Integer.parseInt(attrValue);
                    } catch (NumberFormatException e) {
                        CorruptStructureException e2 = new CorruptStructureException(Messages.getString("AnnotationVersion1SaxHandler.5", attrValue), e); //$NON-NLS-1$
                        throw new SAXException(e2);
                    }

                } else if (ANNOTATION_NS_URI.equals(attrUri) && ANNOTATION_ATTRIBUTE_ID.equals(attrLocalName)) {
                    // An id is rejected only when an annotation that is still open already uses
                    // it; finished annotations are not checked here.
                    if (containsLocalAnnotationListId(attrValue)) {
                        Exception e = new CorruptStructureException(Messages.getString("AnnotationVersion1SaxHandler.6", attrValue)); //$NON-NLS-1$
                        throw new SAXException(e);
                    }
                    localId = attrValue;

                } else if (ANNOTATION_NS_URI.equals(attrUri) && ANNOTATION_ATTRIBUTE_IDREF.equals(attrLocalName)) {
                    // A ref to an annotation that is still open is ignored, and the element
                    // becomes a new annotation. Otherwise the id must name a finished annotation,
                    // and that annotation is pushed again so the characters read inside this
                    // element extend its end index.
                    if (!containsLocalAnnotationListId(attrValue)) {
                        AnnotationImpl annotation = getAnnotationWithId(attrValue);
                        if (annotation == null) {
                            CorruptStructureException e = new CorruptStructureException(Messages.getString("AnnotationVersion1SaxHandler.7", attrValue)); //$NON-NLS-1$
                            throw new SAXException(e);
                            
                        } else {
                            tmpAnnotations.push(annotation);
                            // Attributes read before the ref are dropped with a warning.
                            // Attributes after it are never read, because the method returns here.
                            if (attributesList.size() != 0) {
                                LOG_V1H.warning(Messages.getString("AnnotationVersion1SaxHandler.10")); //$NON-NLS-1$
                            }
                            // Annotation bereits vorhanden.
                            return;
                        }
                    }
                } else {
                    try {
                        AttributeImpl localAttribute = new AttributeImpl(attrUri, attrLocalName, attrValue);
                        LOG_V1H.finest(Messages.getString("AnnotationVersion1SaxHandler.8", localAttribute ));  //$NON-NLS-1$
                        attributesList.add(localAttribute);
                    } catch (AnnotationException e) {
                        throw new SAXException(e);
                    }
                }
            }

            try {
                int size = attributesList.size();
                AttributeImpl[] annotationAttributes = new AttributeImpl[size];
                // Namespaces that extend the annotation namespace are unwrapped to the URI they
                // carry; all others pass through unchanged.
                final String correctedUri = checkForNestedNamespace(uri);
                AnnotationImpl annotation = new AnnotationImpl(beginIndex, endIndex, uri == null ? uri : correctedUri, localName, innerWeight, annotationAttributes, AnnotationHandlerImpl.this, localId);                

                // Attributes are attached only after construction, because each one is handed the
                // annotation that owns it before it is added.
                Iterator itr = attributesList.iterator();
                while (itr.hasNext()) {
                    AttributeImpl localAttr = (AttributeImpl) itr.next();
                    localAttr.setAnnotationImpl(annotation);
                    annotation.addAttribute(localAttr);
                }
                
                LOG_V1H.finest(Messages.getString("AnnotationVersion1SaxHandler.9", annotation));  //$NON-NLS-1$
                
                tmpAnnotations.push(annotation);

            } catch (AnnotationException e) {
                throw new SAXException(e);
            }
        }

        /**
         * Searches only the stack of open annotations, not the finished list.
         */
        private boolean containsLocalAnnotationListId(String annotationId) {
            if (annotationId == null) {
                return false;
            }
            
            Iterator itr = tmpAnnotations.iterator();
            while (itr.hasNext()) {
                AnnotationImpl annotation = (AnnotationImpl) itr.next();
                String tmpId = annotation.getId();
                if (annotationId.equals(tmpId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The root element's xml:lang, version, mimetype and source attributes overwrite the
         * stored values; a missing attribute leaves its value unchanged, and unknown attributes
         * are ignored.
         */
        private void handleStartElement(Attributes attributes) throws SAXException {
            assert attributes != null;
            for (int i = 0; i < attributes.getLength(); i++) {
                String namespace = attributes.getURI(i);
                String localName = attributes.getLocalName(i);
                String value = attributes.getValue(i);
                if (XML_NS_URI.equals(namespace) && XML_LANG.equals(localName)) {
                    xmlLang = value;
                } else if (ANNOTATION_NS_URI.equals(namespace) && ANNOTATION_ATTRIBUT_VERSION.equals(localName)) {
                    formatVersion = value;
                } else if (ANNOTATION_NS_URI.equals(namespace) && ANNOTATION_ATTRIBUTE_MIMETYPE.equals(localName)) {
                    sourceMime = value;
                } else if (ANNOTATION_NS_URI.equals(namespace) && ANNOTATION_ATTRIBUTE_SOURCE.equals(localName)) {
                    sourceUri = value;
                }
            }
        }

        private void doLogStartElement(String uri, String localName, String qName, Attributes attributes) {
            LOG_V1H.finer(Messages.getString("AnnotationVersion1SaxHandler.3", uri, localName, qName, attributes));  //$NON-NLS-1$
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            assert prefix != null;
            assert uri != null;

            try {
                // The prefix used in the document is discarded: registration always passes null,
                // so every loaded namespace gets a generated prefix, and nested URIs are
                // registered in their unwrapped form.
                final String original = checkForNestedNamespace(uri);
                if (uri.equals(original)) {
                    registerNamespace(uri, null);
                } else {
                    registerNamespace(original, null);
                }
                if (original == null) {
                    namespaceMap.put(uri, uri);
                } else {
                    namespaceMap.put(uri, original);
                }
            } catch (AnnotationException e) {
                throw new SAXException(e);
            }
            
            LOG_V1H.finer(Messages.getString("AnnotationVersion1SaxHandler.4", uri, prefix));  //$NON-NLS-1$
        }

        /**
         * For the base URI followed by "v#ns", the rest is "v#ns", the first '#' is at index 1,
         * and "ns" is returned. A rest with no '#', or with nothing after it (for example "v#"),
         * throws CorruptStructureException. Null stands for no namespace and is returned as is.
         */
        String checkForNestedNamespace(String namespace) throws AnnotationException {
            if (namespace == null) { 
                // Hmm, es ist ein default-namespace gemeint.
                return null;
            }
            
            if (false == namespace.startsWith(ANNOTATION_NS_URI)) {
                return namespace;
            }
            
            if (ANNOTATION_NS_URI.equals(namespace)) {
                return namespace;
            }

            final String originalPartStart = namespace.substring(ANNOTATION_NS_URI.length());
            int firstNumberSignIndex = originalPartStart.indexOf(NUMBER_SIGN);
            
            if (firstNumberSignIndex > -1) {
                if (originalPartStart.length() > firstNumberSignIndex + 1) {
                    return originalPartStart.substring(firstNumberSignIndex + 1);
                }
            }
            throw new CorruptStructureException(Messages.getString("AnnotationVersion1SaxHandler.11", namespace));  //$NON-NLS-1$
        }
        
        public void setXmlReader(XMLReader xmlReader) {
            this.xmlReader = xmlReader;
        }

        public XMLReader getXmlReader() {
            return xmlReader;
        }
    }

    /**
     * Sees only the events inside the meta element. Each property element's key and value
     * attributes in the annotation namespace become a property through setProperty.
     */
    private final class AnnotationVersion1MetaSaxHandler extends DefaultHandler {
        private final DefaultHandler handler;

        private final XMLReader xmlReader;

        public AnnotationVersion1MetaSaxHandler(DefaultHandler handler, XMLReader xmlReader) {
            if (handler == null) {
                throw new IllegalArgumentException(Messages.getString("AnnotationVersion1MetaSaxHandler.1"));   //$NON-NLS-1$
            }
            if (xmlReader == null) {
                throw new IllegalArgumentException(Messages.getString("AnnotationVersion1MetaSaxHandler.2"));   //$NON-NLS-1$
            }

            this.handler = handler;
            this.xmlReader = xmlReader;
        }

        public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
            if (ANNOTATION_NS_URI.equals(uri) && ANNOTATION_ELEMENT_PROPERTY.equals(localName)) {
                String key = attr.getValue(ANNOTATION_NS_URI, ANNOTATION_ATTRIBUTE_KEY);
                String value = attr.getValue(ANNOTATION_NS_URI, ANNOTATION_ATTRIBUTE_VALUE);
                try {
                    setProperty(key, value);
                } catch (AnnotationException e) {
                    String message = e.getMessage();
                    // A rejected property is raised as an AssertionError rather than a
                    // SAXException, so the unwrapping in init(Reader) does not apply to it.
                    throw new AssertionError(message);
                }
            }
        }

        /**
         * The main handler gets all four roles back. This end event is not forwarded to it, which
         * matches the meta start, where it pushed nothing onto its stack.
         */
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (ANNOTATION_NS_URI.equals(uri) && ANNOTATION_ELEMENT_META.equals(localName)) {
                xmlReader.setContentHandler(handler);
                xmlReader.setDTDHandler(handler);
                xmlReader.setEntityResolver(handler);
                xmlReader.setErrorHandler(handler);
            }
        }
    }
}
