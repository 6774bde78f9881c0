/*
 * Concrete factory for the API's two entry points: an AnnotationHandler read from a Reader, and a
 * new DocumentBuilder for assembling text from scratch. Handler creation rejects a null reader
 * before any parsing starts.
 */
package de.teltarix.ocean.annotator.text.internal;

import de.teltarix.ocean.annotator.text.AnnotationException;
import de.teltarix.ocean.annotator.text.AnnotationHandler;
import de.teltarix.ocean.annotator.text.AnnotationHandlerFactory;
import de.teltarix.ocean.annotator.text.DocumentBuilder;

import java.io.IOException;
import java.io.Reader;

public final class AnnotationHandlerFactoryImpl extends AnnotationHandlerFactory {
    
    public AnnotationHandlerFactoryImpl() {
        super();
    }

    public AnnotationHandler newAnnotationHandler(final Reader source) throws AnnotationException {
        if (source == null) {
            throw new IllegalArgumentException(Messages.getString("AnnotationHandlerFactoryImpl.1"));
        }
        
        final AnnotationHandlerImpl handler = new AnnotationHandlerImpl();
        
        try {
            // init consumes the reader; an IOException is rethrown as AnnotationException, so
            // callers handle only the API's checked exception.
            handler.init(source);
        } catch (IOException e) {
            throw new AnnotationException(e);
        }
        
        return handler;
    }

    public DocumentBuilder newDocumentBuilder() throws AnnotationException {
        final DocumentBuilder builder = new DocumentBuilderImpl();
        return builder;
    }
}
