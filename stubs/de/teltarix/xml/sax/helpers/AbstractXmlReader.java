/*
 * Stand-in for the XML helper library's AbstractXmlReader, which no package registry serves.
 * Written from its one caller, Version1Serializer: it keeps the handlers, features and properties
 * that it is given and leaves parse(InputSource) to its subclass.
 */
package de.teltarix.xml.sax.helpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class AbstractXmlReader implements XMLReader {

    private final Map features = new HashMap();

    private final Map properties = new HashMap();

    private ContentHandler contentHandler;

    private DTDHandler dtdHandler;

    private EntityResolver entityResolver;

    private ErrorHandler errorHandler;

    /**
     * A feature that was never set is false.
     */
    public boolean getFeature(final String name) {
        return Boolean.TRUE.equals(features.get(name));
    }

    public void setFeature(final String name, final boolean value) {
        features.put(name, Boolean.valueOf(value));
    }

    public Object getProperty(final String name) {
        return properties.get(name);
    }

    public void setProperty(final String name, final Object value) {
        properties.put(name, value);
    }

    public void setEntityResolver(final EntityResolver resolver) {
        entityResolver = resolver;
    }

    public EntityResolver getEntityResolver() {
        return entityResolver;
    }

    public void setDTDHandler(final DTDHandler handler) {
        dtdHandler = handler;
    }

    public DTDHandler getDTDHandler() {
        return dtdHandler;
    }

    public void setContentHandler(final ContentHandler handler) {
        contentHandler = handler;
    }

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    public void setErrorHandler(final ErrorHandler handler) {
        errorHandler = handler;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public abstract void parse(InputSource input) throws IOException, SAXException;

    public void parse(final String systemId) throws IOException, SAXException {
        parse(new InputSource(systemId));
    }
}
