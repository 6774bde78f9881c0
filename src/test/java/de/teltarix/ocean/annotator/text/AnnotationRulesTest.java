package de.teltarix.ocean.annotator.text;

import static de.teltarix.ocean.annotator.text.AnnotationHandlerTest.A_NS;
import static de.teltarix.ocean.annotator.text.AnnotationHandlerTest.NS;
import static de.teltarix.ocean.annotator.text.AnnotationHandlerTest.TEXT;
import static de.teltarix.ocean.annotator.text.AnnotationHandlerTest.handler;
import static de.teltarix.ocean.annotator.text.AnnotationHandlerTest.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.teltarix.ocean.annotator.text.helper.AttributeHelper;
import de.teltarix.ocean.annotator.text.internal.AnnotationHandlerImpl;
import de.teltarix.ocean.annotator.text.internal.Version1Serializer;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The rules and error paths that the jobs rest on.
 */
public class AnnotationRulesTest {

    interface Call {
        void run() throws Exception;
    }

    static Throwable thrown(final Class expected, final Call call) {
        try {
            call.run();
        } catch (final Throwable t) {
            assertSame(t.toString(), expected, t.getClass());
            return t;
        }
        fail("expected " + expected.getName());
        return null;
    }

    static void assertPosition(final int line, final int column, final Throwable t) {
        assertEquals(line, ((IllegalCharacterException) t).getLineNumber());
        assertEquals(column, ((IllegalCharacterException) t).getColumnNumber());
    }

    @Test
    public void illegalXmlCharactersAreRejectedWithTheirPosition() throws Exception {
        final DocumentBuilder builder = AnnotationHandlerFactory.newInstance().newDocumentBuilder();
        builder.appendText("ok");
        assertPosition(1, 2, thrown(IllegalCharacterException.class, () -> builder.appendText("a\nbc\u0001")));
        assertEquals("ok", builder.getText());
        assertPosition(0, 1, thrown(IllegalCharacterException.class, () -> builder.setGlobalLanguage("e\u0000")));

        final AnnotationHandler handler = handler(TEXT);
        assertPosition(0, 0, thrown(IllegalCharacterException.class, () -> handler.setProperty("\uFFFF", "v")));
        assertPosition(1, 0, thrown(IllegalCharacterException.class, () -> handler.setProperty("k", "v\n\u0002")));
        final Attribute bad = new AttributeHelper(NS, "x", "\u0003");
        thrown(IllegalCharacterException.class, () -> handler.annotate(0, 3, NS, "w", new Attribute[] {bad}));
        final Annotation annotation = handler.annotate(0, 3, NS, "w");
        final Attribute stored = new AttributeHelper(NS, "x", "ok");
        annotation.addAttribute(stored);
        thrown(IllegalCharacterException.class, () -> ((Attribute) annotation.iterator().next()).setValue("\u0004"));
    }

    @Test
    public void annotationIndicesMustLieInsideTheText() throws Exception {
        final AnnotationHandler handler = handler(TEXT);
        final Throwable past = thrown(IndexOutOfBoundsException.class, () -> handler.annotate(0, 21, NS, "w"));
        assertTrue(past.getMessage(), past.getMessage().contains("21") && past.getMessage().contains("20"));
        thrown(IndexOutOfBoundsException.class, () -> handler.annotate(-1, 2, NS, "w"));
        thrown(IndexOutOfBoundsException.class, () -> handler.annotate(5, 4, NS, "w"));
        assertEquals("The quick brown fox.", handler.annotate(0, 20, NS, "w").getText());
    }

    @Test
    public void namesMustBeNcNamesOutsideTheReservedNamespaces() throws Exception {
        final AnnotationHandler handler = handler(TEXT);
        thrown(IllegalCharacterException.class, () -> handler.annotate(0, 3, NS, "a b"));
        thrown(IllegalCharacterException.class, () -> handler.annotate(0, 3, NS, "p:w"));
        assertPosition(0, 0, thrown(IllegalCharacterException.class, () -> handler.annotate(0, 3, NS, "1w")));
        thrown(IllegalCharacterException.class, () -> handler.annotate(0, 3, NS, "w", new Attribute[] {new AttributeHelper(NS, "a<", "v")}));
        thrown(AnnotationException.class, () -> handler.annotate(0, 3, A_NS, "w"));
        thrown(AnnotationException.class, () -> handler.annotate(0, 3, A_NS + "0#" + NS, "w"));
        thrown(AnnotationException.class, () -> handler.annotate(0, 3, "http://www.w3.org/XML/1998/namespace", "w"));
        thrown(AnnotationException.class, () -> handler.annotate(0, 3, NS, "w", new Attribute[] {new AttributeHelper(A_NS, "id", "1")}));
        assertEquals("_w-1.\u00e9", handler.annotate(0, 3, NS, "_w-1.\u00e9").getLocalName());
    }

    @Test
    public void iteratorRemoveNeedsACurrentAnnotation() throws Exception {
        final AnnotationHandler handler = handler(TEXT);
        handler.annotate(0, 3, NS, "w");
        final Iterator itr = handler.iterator();
        thrown(IllegalStateException.class, () -> itr.remove());
        itr.next();
        thrown(NoSuchElementException.class, () -> itr.next());
        thrown(IllegalStateException.class, () -> itr.remove());
        assertTrue(handler.iterator().hasNext());
    }

    @Test
    public void serializerEventsBuildANamespaceAwareDom() throws Exception {
        final AnnotationHandler handler = handler(TEXT);
        handler.annotate(0, 3, NS, "w");
        handler.setProperty("author", "me");
        final Version1Serializer serializer = new Version1Serializer();
        serializer.setAnnotationHandlerImpl((AnnotationHandlerImpl) handler);
        final DOMResult result = new DOMResult();
        TransformerFactory.newInstance().newTransformer().transform(new SAXSource(serializer, new InputSource()), result);
        final Element property = (Element) ((Document) result.getNode()).getElementsByTagNameNS(A_NS, "property").item(0);
        assertEquals("author", property.getAttributeNS(A_NS, "key"));
        assertEquals("me", property.getAttributeNS(A_NS, "value"));
    }

    @Test
    public void factoryWithoutServiceFileFailsWithItsConfigurationError() {
        final Thread thread = Thread.currentThread();
        final ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(new ClassLoader(null) { });
        try {
            thrown(AnnotationHandlerFactoryConfigurationError.class, () -> AnnotationHandlerFactory.newInstance());
        } finally {
            thread.setContextClassLoader(loader);
        }
    }

    @Test
    public void duplicateAttributesAreRejected() throws Exception {
        final AnnotationHandler handler = handler(TEXT);
        final Attribute[] twice = {new AttributeHelper(NS, "x", "1"), new AttributeHelper(NS, "x", "2")};
        thrown(DuplicateAttributeException.class, () -> handler.annotate(0, 3, NS, "w", twice));
        final Annotation annotation = handler.annotate(0, 3, NS, "w", new Attribute[] {twice[0]});
        thrown(DuplicateAttributeException.class, () -> annotation.addAttribute(twice[1]));
        annotation.addAttribute(new AttributeHelper("urn:other", "x", "3"));
    }

    static String document(final String text) {
        return "<a:annotation xmlns:a='" + A_NS + "' xmlns:t='" + NS + "' a:version='1'>"
            + "<a:text xml:space='preserve'>" + text + "</a:text></a:annotation>";
    }

    @Test
    public void corruptInputIsRejected() throws Exception {
        assertEquals(1, ((Annotation) load(document("<t:w>x</t:w>")).iterator().next()).getWeight());
        thrown(CorruptStructureException.class, () -> load(document("<t:w a:weight='heavy'>x</t:w>")));
        thrown(CorruptStructureException.class, () -> load(document("<t:w a:ref='9'>x</t:w>")));
        thrown(CorruptStructureException.class, () -> load(document("<t:w a:id='0'><t:v a:id='0'>x</t:v></t:w>")));
        thrown(CorruptStructureException.class, () -> load(document("<t:w xmlns:n='" + A_NS + "7'>x</t:w>")));
        thrown(AnnotationException.class, () -> load("not xml"));
    }
}
