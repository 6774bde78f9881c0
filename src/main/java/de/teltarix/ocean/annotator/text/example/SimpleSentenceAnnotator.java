/*
 * Parses a serialized document into an AnnotationHandler and splits its text into sentences with
 * java.text.BreakIterator. It adds one sentence annotation per break segment, with surrounding
 * whitespace trimmed, then returns the handler serialized again. The break locale comes from the
 * document's global language; if none is set, the default locale is used.
 */
package de.teltarix.ocean.annotator.text.example;

import de.teltarix.ocean.annotator.text.Annotation;
import de.teltarix.ocean.annotator.text.AnnotationHandler;
import de.teltarix.ocean.annotator.text.AnnotationHandlerFactory;
import de.teltarix.ocean.annotator.text.helper.AttributeHelper;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.BreakIterator;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * A simple sentence annotator.
 */
public final class SimpleSentenceAnnotator {
    
    private static final Logger LOG = Logger.getLogger(SimpleSentenceAnnotator.class.getName());
    
    public static final String SENTENCE_LOCALNAME = "sentence".intern();
    
    public String annotateSentences(final String document) throws Exception {
        LOG.info("Start sentence annotation.");
        final AnnotationHandlerFactory factory = AnnotationHandlerFactory.newInstance();
        final StringReader reader = new StringReader(document);
        final AnnotationHandler handler = factory.newAnnotationHandler(reader);
        
        final String language = handler.getGlobalLanguage();
        Locale locale = null;
        if (language != null) {
            // A language-only locale such as new Locale("en") is enough to select BreakIterator's
            // sentence rules.
            locale = new Locale(language);
        }
        
        BreakIterator boundary = null;
        if (locale != null) {
            boundary = java.text.BreakIterator.getSentenceInstance(locale);
        } else {
            // No global language is set, so BreakIterator uses the JVM default locale.
            boundary = java.text.BreakIterator.getSentenceInstance();
        }
        
        final String text = handler.getText();
        boundary.setText(text);
        
        int start = boundary.first();
        // Each pair of neighbouring boundaries bounds one segment; start takes the previous end
        // until next() returns DONE.
        for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
            // Trimming drops the whitespace kept around a break. For "This is the first
            // sentence. " (28 chars), newSize is 27, so the annotation ends before the space, and
            // it begins where the trimmed text begins.
            final String newText = text.substring(start, end).trim();
            final int newSize = newText.length();
            // Searching from start finds where the trimmed text begins within this segment. A
            // whitespace-only segment trims to "", so indexOf returns start and newSize is 0,
            // giving equal begin and end indexes.
            final int newStart = text.indexOf(newText, start);
            final Annotation annotation = handler.annotate(newStart, newStart + newSize, SimpleDocumentBuilder.SENTENCE_NAMESPACE,
                                                           SENTENCE_LOCALNAME, AttributeHelper.EMPTY);
            LOG.info("Created Annotation: " + annotation);
        }
        
        final StringWriter writer = new StringWriter();
        handler.serialize(writer);
        final String serialized = writer.getBuffer().toString();
        LOG.info("Serialized: " + serialized);

        return serialized;
    }

    public static void main(final String[] args) throws Exception {
        // Builds the sample document first and then annotates its serialized output.
        final SimpleDocumentBuilder simple = new SimpleDocumentBuilder();
        final String annotated = simple.createDocument();
        final SimpleSentenceAnnotator annotator = new SimpleSentenceAnnotator();
        annotator.annotateSentences(annotated);
    }
    
    
}
