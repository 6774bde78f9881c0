/*
 * Runs the example pipeline end to end: SimpleDocumentBuilder creates a document,
 * SimpleSentenceAnnotator returns it as annotated XML text, and the factory loads that text back
 * so each annotation's namespace, name and covered text can be checked.
 */
package de.teltarix.ocean.annotator.text.example;

import static org.junit.Assert.assertEquals;

import de.teltarix.ocean.annotator.text.Annotation;
import de.teltarix.ocean.annotator.text.AnnotationHandlerFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class SimpleSentenceAnnotatorTest {

    @Test
    public void annotatesTheTitleAndEachSentenceOfTheBuiltDocument() throws Exception {
        final String annotated = new SimpleSentenceAnnotator().annotateSentences(new SimpleDocumentBuilder().createDocument());

        final List found = new ArrayList();
        // Loading through the public factory also checks that the example's output is a document
        // the library can read back.
        final Iterator itr = AnnotationHandlerFactory.newInstance().newAnnotationHandler(new StringReader(annotated)).iterator();
        while (itr.hasNext()) {
            final Annotation annotation = (Annotation) itr.next();
            assertEquals(SimpleDocumentBuilder.SENTENCE_NAMESPACE, annotation.getNamespace());
            found.add(annotation.getLocalName() + ":" + annotation.getText());
        }
        // The title and the first sentence share a span, so their order is not fixed.
        Collections.sort(found);
        assertEquals(Arrays.asList(new String[] {
            "sentence:The quick brown fox jumps over the lazy dog.",
            "sentence:This is the first sentence.",
            "sentence:This is the title!",
            "title:This is the title!"}), found);
    }
}
