/*
 * Tests the library's public jobs through AnnotationHandlerFactory.newInstance(). Four static
 * helpers, which AnnotationRulesTest also imports, do the shared work: handler builds a handler
 * from plain text, save serializes it to a string, load parses such a string back, and describe
 * flattens annotations into comparable strings. Each test then checks one job, from factory lookup
 * and text building through annotating, serializing, round trips and properties to iteration.
 */
package de.teltarix.ocean.annotator.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import de.teltarix.ocean.annotator.text.helper.AttributeHelper;
import de.teltarix.ocean.annotator.text.internal.AnnotationHandlerImpl;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The library's jobs, one test each, through AnnotationHandlerFactory.newInstance() as the
 * examples use it.
 */
public class AnnotationHandlerTest {

    /**
     * An ordinary namespace for test annotations, outside the reserved ones that annotate refuses.
     */
    static final String NS = "urn:test";

    /**
     * The format's own namespace; the serialized text element and the id and ref attributes are
     * looked up in it.
     */
    static final String A_NS = AnnotationHandlerImpl.ANNOTATION_NS_URI;

    static final String TEXT = "The quick brown fox.";

    /**
     * A handler exists only through DocumentBuilder.toAnnotationHandler, so even plain text goes
     * through a builder first.
     */
    static AnnotationHandler handler(final String text) throws AnnotationException {
        final DocumentBuilder builder = AnnotationHandlerFactory.newInstance().newDocumentBuilder();
        builder.appendText(text);
        return builder.toAnnotationHandler();
    }

    static String save(final AnnotationHandler handler) throws Exception {
        final StringWriter writer = new StringWriter();
        handler.serialize(writer);
        return writer.toString();
    }

    /**
     * Parse errors in the string surface as AnnotationException; AnnotationRulesTest checks this
     * with "not xml".
     */
    static AnnotationHandler load(final String xml) throws AnnotationException {
        return AnnotationHandlerFactory.newInstance().newAnnotationHandler(new StringReader(xml));
    }

    /**
     * One line per annotation in iteration order: span, namespace, local name, weight and the
     * sorted attributes.
     */
    static List describe(final AnnotationHandler handler) {
        final List lines = new ArrayList();
        for (final Iterator itr = handler.iterator(); itr.hasNext();) {
            final Annotation a = (Annotation) itr.next();
            final List attributes = new ArrayList();
            for (final Iterator inner = a.iterator(); inner.hasNext();) {
                final Attribute attribute = (Attribute) inner.next();
                attributes.add(attribute.getNamespace() + " " + attribute.getLocalName() + "=" + attribute.getValue());
            }
            // Attributes are sorted so that their iteration order doesn't matter, while the lines
            // stay in iteration order, so comparing two lists also checks annotation order.
            attributes.sort(null);
            lines.add(a.getBeginIndex() + "-" + a.getEndIndex() + " " + a.getNamespace() + " " + a.getLocalName()
                      + " " + a.getWeight() + " " + attributes);
        }
        return lines;
    }

    @Test
    public void factoryFindsTheImplementationThroughItsServiceFile() {
        // Pins which implementation the lookup picks; AnnotationRulesTest shows that a context
        // class loader seeing no resources makes newInstance throw instead.
        assertEquals("de.teltarix.ocean.annotator.text.internal.AnnotationHandlerFactoryImpl",
                     AnnotationHandlerFactory.newInstance().getClass().getName());
    }

    @Test
    public void documentBuilderNormalizesTextAndHandsOnItsValues() throws Exception {
        final DocumentBuilder builder = AnnotationHandlerFactory.newInstance().newDocumentBuilder();
        // appendText returns the length after line-ending normalization: "a\r\nb\rc" has 6 chars
        // but becomes "a\nb\nc", 5 chars, because both CRLF and a lone CR turn into LF.
        assertEquals(5, builder.appendText("a\r\nb\rc"));
        // Text that is already normalized keeps its length, so "d\n" counts 2.
        assertEquals(2, builder.appendText("d\n"));
        builder.setGlobalLanguage("de");
        builder.setSourceUri("file:///x.txt");
        builder.setSourceMimetype("text/plain");

        final AnnotationHandler handler = builder.toAnnotationHandler();
        assertEquals("a\nb\ncd\n", handler.getText());
        assertEquals("de", handler.getGlobalLanguage());
        assertEquals("file:///x.txt", handler.getSourceUri());
        assertEquals("text/plain", handler.getSourceMimetype());
    }

    @Test
    public void annotateOverloadsKeepSpanNamesWeightAndAttributes() throws Exception {
        final AnnotationHandler handler = handler(TEXT);
        // End indices are exclusive: "T","h","e" and the space fill 0-3, so 4-9 covers "quick".
        // Without a weight the weight is 1.
        final Annotation plain = handler.annotate(4, 9, NS, "adj");
        assertEquals("quick", plain.getText().toString());
        assertEquals(1, plain.getWeight());
        assertEquals(7, handler.annotate(10, 15, NS, "adj", 7).getWeight());
        final Attribute[] one = {new AttributeHelper(NS, "pos", "JJ")};
        assertEquals(1, handler.annotate(0, 3, NS, "det", one).getWeight());
        // The same attribute array feeds two annotations, and the attribute added afterwards must
        // show in describe alongside pos.
        final Annotation full = handler.annotate(16, 19, NS, "noun", 3, one);
        full.addAttribute(new AttributeHelper(NS, "lemma", "fox"));

        // The annotations were made at 4, 10, 0 and 16, but describe lists them by begin index.
        assertEquals(Arrays.asList(new String[] {
            "0-3 urn:test det 1 [urn:test pos=JJ]",
            "4-9 urn:test adj 1 []",
            "10-15 urn:test adj 7 []",
            "16-19 urn:test noun 3 [urn:test lemma=fox, urn:test pos=JJ]"}), describe(handler));
    }

    @Test
    public void serializeWritesWellFormedXmlAndSplitsOverlapsWithRef() throws Exception {
        // The spans 0-4 "abcd" and 2-6 "cdef" overlap without nesting, so b cannot be a single
        // element inside a.
        final AnnotationHandler handler = handler("abcdef");
        handler.annotate(0, 4, NS, "a");
        handler.annotate(2, 6, NS, "b");

        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups; parsing at all
        // checks that the output is well-formed.
        factory.setNamespaceAware(true);
        final Document dom = factory.newDocumentBuilder().parse(new ByteArrayInputStream(save(handler).getBytes("UTF-8")));
        // The annotation elements inside text add no characters, so its content is exactly the
        // original text.
        assertEquals("abcdef", dom.getElementsByTagNameNS(A_NS, "text").item(0).getTextContent());
        final NodeList pieces = dom.getElementsByTagNameNS(NS, "b");
        // b is written in two pieces: "cd" inside a and "ef" after it; the first carries an id and
        // the second refers back to it through ref.
        assertEquals(2, pieces.getLength());
        final String id = ((Element) pieces.item(0)).getAttributeNS(A_NS, "id");
        assertEquals("cd", pieces.item(0).getTextContent());
        assertEquals(id, ((Element) pieces.item(1)).getAttributeNS(A_NS, "ref"));
        assertEquals("ef", pieces.item(1).getTextContent());
    }

    @Test
    public void loadingASavedDocumentGivesEverythingBack() throws Exception {
        final DocumentBuilder builder = AnnotationHandlerFactory.newInstance().newDocumentBuilder();
        // Leading spaces and a trailing newline check that whitespace survives the round trip;
        // index 2 is where "The" starts.
        builder.appendText("  " + TEXT + "\n");
        builder.setGlobalLanguage("en");
        builder.setSourceUri("http://localhost/fox");
        builder.setSourceMimetype("text/plain");
        final AnnotationHandler handler = builder.toAnnotationHandler();
        // 2-11 "The quick" and 8-17 "ick brown" cross, 2-21 spans both and 6-11 "quick" nests
        // inside w, so the save needs splitting; the value needs XML escaping of & and <.
        handler.annotate(2, 11, NS, "w", 4, new Attribute[] {new AttributeHelper("urn:other", "x", "1 & <2>")});
        handler.annotate(8, 17, NS, "v");
        handler.annotate(2, 21, "urn:other", "s");
        handler.annotate(6, 11, NS, "w");
        handler.setProperty("author", "me");

        final AnnotationHandler loaded = load(save(handler));
        assertEquals(handler.getText(), loaded.getText());
        // describe compares spans, names, weights, attributes and order at once.
        assertEquals(describe(handler), describe(loaded));
        assertEquals("me", loaded.getProperty("author"));
        assertEquals("en", loaded.getGlobalLanguage());
        assertEquals("http://localhost/fox", loaded.getSourceUri());
        assertEquals("text/plain", loaded.getSourceMimetype());
    }

    @Test
    public void propertiesAreSetReadAndRemoved() throws Exception {
        final AnnotationHandler handler = handler(TEXT);
        // setProperty returns the previous value, so the first set gives null and the second gives
        // "1".
        assertNull(handler.setProperty("k", "1"));
        assertEquals("1", handler.setProperty("k", "2"));
        assertEquals("2", handler.getProperty("k"));
        assertArrayEquals(new String[] {"k"}, handler.propertyNames());
        assertEquals("2", handler.removeProperty("k"));
        assertNull(handler.getProperty("k"));
        // With no properties left, propertyNames gives an empty array rather than null.
        assertEquals(0, handler.propertyNames().length);
    }

    @Test
    public void iteratorsRunByBeginIndexAndRemove() throws Exception {
        final AnnotationHandler handler = handler(TEXT);
        // The annotations are added out of order to show that the iterator sorts by begin index,
        // not by insertion.
        handler.annotate(10, 15, NS, "late");
        final Annotation early = handler.annotate(0, 3, NS, "early", new Attribute[] {new AttributeHelper(NS, "x", "1")});
        handler.annotate(4, 9, NS, "middle");

        final Iterator itr = handler.iterator();
        assertEquals("early", ((Annotation) itr.next()).getLocalName());
        assertEquals("middle", ((Annotation) itr.next()).getLocalName());
        // remove deletes the annotation last returned by next, so only two are left afterwards.
        itr.remove();
        assertEquals("late", ((Annotation) itr.next()).getLocalName());
        assertFalse(itr.hasNext());
        assertEquals(2, describe(handler).size());

        // Removing through an annotation's attribute iterator deletes the attribute from the
        // annotation itself.
        final Iterator attributes = early.iterator();
        attributes.next();
        attributes.remove();
        assertFalse(early.iterator().hasNext());
    }
}
