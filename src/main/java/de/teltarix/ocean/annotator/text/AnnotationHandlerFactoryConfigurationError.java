/*
 * Unchecked error raised by AnnotationHandlerFactory.newInstance when the service file is missing
 * or unreadable, or the named class cannot be loaded, cast or created.
 */
package de.teltarix.ocean.annotator.text;

public class AnnotationHandlerFactoryConfigurationError extends Error {

    private static final long serialVersionUID = 9203231798259950536L;

    public AnnotationHandlerFactoryConfigurationError ( ) {
        super ( );
    }

    public AnnotationHandlerFactoryConfigurationError ( String message ) {
        super ( message );
    }

    public AnnotationHandlerFactoryConfigurationError ( Throwable cause ) {
        super ( cause );
    }

    public AnnotationHandlerFactoryConfigurationError (String message, Throwable cause ) {
        super ( message, cause );
    }
}
