/*
 * Builds a short English text through a DocumentBuilder, turns it into an AnnotationHandler, and
 * marks the title with one annotation before returning the handler's serialized form. The title
 * annotation runs from offset 0 to the value returned by the first appendText call, so the title
 * must be the first text appended. The newlines and two sentences that follow are left unannotated
 * here for SimpleSentenceAnnotator to handle.
 */
package de.teltarix.ocean.annotator.text.example;

import de.teltarix.ocean.annotator.text.Annotation;
import de.teltarix.ocean.annotator.text.AnnotationHandler;
import de.teltarix.ocean.annotator.text.AnnotationHandlerFactory;
import de.teltarix.ocean.annotator.text.DocumentBuilder;
import de.teltarix.ocean.annotator.text.helper.AttributeHelper;

import java.io.StringWriter;
import java.util.logging.Logger;

public final class SimpleDocumentBuilder {
    
    private static final Logger LOG = Logger.getLogger(SimpleDocumentBuilder.class.getName());
    
    /**
     * Shared with SimpleSentenceAnnotator, so the title and sentence annotations sit in the same
     * namespace.
     */
    public static final String SENTENCE_NAMESPACE = "http://ocean.example/ocean/ns/example/annotator/sentence#".intern();
    
    public static final String TITLE_LOCALNAME = "title".intern();
    
    public String createDocument() throws Exception {
        LOG.info("Start the document creation.");
        final AnnotationHandlerFactory factory = AnnotationHandlerFactory.newInstance();
        final DocumentBuilder builder = factory.newDocumentBuilder();
        // SimpleSentenceAnnotator reads the global language back through getGlobalLanguage to pick
        // its sentence-break locale.
        builder.setGlobalLanguage("en");
    
        final int titleLength = builder.appendText("This is the title!");
        
        builder.appendText("\n");
        builder.appendText("\n");
        builder.appendText("This is the first sentence. ");
        builder.appendText("The quick brown fox jumps over the lazy dog.");
        final AnnotationHandler handler = builder.toAnnotationHandler();
        
        // Begin 0 and end titleLength cover the text of the first append; AttributeHelper.EMPTY
        // attaches no attributes.
        final Annotation annotation = handler.annotate(0, titleLength, SENTENCE_NAMESPACE, TITLE_LOCALNAME, AttributeHelper.EMPTY);
        LOG.info("Created Annotation: " + annotation);
        
        final StringWriter writer = new StringWriter();
        handler.serialize(writer);
        final String serialized = writer.getBuffer().toString();
        LOG.info("Serialized: " + serialized);
        
        return serialized;
    }

    public static void main(final String[] args) throws Exception {
        final SimpleDocumentBuilder sdb = new SimpleDocumentBuilder();
        sdb.createDocument();
        
    }
}
