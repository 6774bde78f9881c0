/*
 * Finds the factory implementation by reading the first line of a service file on the classpath,
 * loads the named class and creates it with its no-argument constructor. Lookup and loading run in
 * privileged blocks so they also work under a security manager. Every failure ends in an
 * AnnotationHandlerFactoryConfigurationError. Concrete subclasses supply handlers, either parsed
 * from a reader or built step by step through a DocumentBuilder.
 */
package de.teltarix.ocean.annotator.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AnnotationHandlerFactory {

    /**
     * The no-args constructor.
     */
    public AnnotationHandlerFactory ( ) {
        super ( );
    }

    /**
     * <p>Creates a new AnnotationHandler from a Reader containing serialized MultiAnnotationFormat.</p>
     *
     * @throws AnnotationException In case of error.
     */
    public abstract AnnotationHandler newAnnotationHandler ( Reader reader ) throws AnnotationException;

    /**
     * Creates a new DocumentBuilder to create an AnnotationHandler.
     *
     * @throws AnnotationException In case of error.
     */
    public abstract DocumentBuilder newDocumentBuilder ( ) throws AnnotationException;

    /**
     * Create a new instance of an AnnotationHandlerFactory.
     *
     * @return A new AnnotationHandlerFactory.
     *
     * @throws AnnotationHandlerFactoryConfigurationError If any error occurs this error will be thrown, about
     * the error is absorbed but embedded to this error.
     */
    public static final AnnotationHandlerFactory newInstance ( ) {

        // The thread's context loader may be null, which later selects the system resources and
        // Class.forName instead.
        final ClassLoader contextClassLoader = (ClassLoader) AccessController.doPrivileged ( new PrivilegedAction ( ) {
            public Object run ( ) {
                return getContextClassLoader ( );
            }
        } );

        // Returns null when no service file is visible to the chosen loader.
        final InputStream in = (InputStream) AccessController.doPrivileged ( new PrivilegedAction ( ) {
            public Object run ( ) {
                LOG.finer ( Messages.getString ( "AnnotationHandlerFactory.1", contextClassLoader ) );
                if ( contextClassLoader != null ) {
                    return contextClassLoader.getResourceAsStream ( FACTORY_ID );
                } else {
                    return ClassLoader.getSystemResourceAsStream ( FACTORY_ID );
                }

            }
        } );

        // There is no built-in default implementation, so a missing service file stops here.
        if ( in == null ) {
            throw new AnnotationHandlerFactoryConfigurationError ( Messages.getString ( "AnnotationHandlerFactory.5", FACTORY_ID ) );
        }

        InputStreamReader inReader = null;

        // UTF-8 is tried first; only if the runtime lacks it does the platform default charset
        // decode the file.
        try {
            inReader = new InputStreamReader ( in, "UTF-8" );
        } catch ( UnsupportedEncodingException e ) {
            inReader = new InputStreamReader ( in );
        }

        BufferedReader rd = new BufferedReader ( inReader );

        try {
            // Only the first line is used, and it is passed untrimmed, so stray whitespace becomes
            // part of the class name.
            String factoryClassName = rd.readLine ( );

            AnnotationHandlerFactory factory = newFactory ( factoryClassName, contextClassLoader );
            return factory;
        } catch ( IOException e ) {
            throw new AnnotationHandlerFactoryConfigurationError ( Messages.getString ( "AnnotationHandlerFactory.2" ), e );
        } catch ( RuntimeException e ) {
            throw new AnnotationHandlerFactoryConfigurationError ( e );
        } finally {
            try {
                // Closing the buffered reader also closes the resource stream.
                rd.close ( );
            } catch ( IOException e ) {
                // The factory is already decided; a failed close changes nothing about it.
            }
        }
    } // newInstance

    private static AnnotationHandlerFactory newFactory ( final String factoryClass, final ClassLoader classLoader ) {
        // PrivilegedAction.run cannot throw checked exceptions, so failures are returned as an
        // error object and thrown after the block.
        Object result = AccessController.doPrivileged ( new PrivilegedAction ( ) {
            public Object run ( ) {
                Class annotationFactoryClass = null;
                try {

                    // A failure with the given loader is rethrown only when that loader also
                    // loaded this class, because Class.forName below would then fail the same way;
                    // otherwise the lookup falls through to the loader of this class.
                    if ( classLoader != null ) {
                        try {
                            annotationFactoryClass = classLoader.loadClass ( factoryClass );
                            return (AnnotationHandlerFactory) annotationFactoryClass.newInstance ( );
                        } catch ( ClassNotFoundException ex ) {
                            if ( classLoader == AnnotationHandlerFactory.class.getClassLoader ( ) ) {
                                throw ex;
                            }
                        } catch ( NoClassDefFoundError e ) {
                            // NoClassDefFoundError is an Error, so it escapes the catch below and
                            // reaches the caller unwrapped.
                            if ( classLoader == AnnotationHandlerFactory.class.getClassLoader ( ) ) {
                                throw e;
                            }
                        } catch ( ClassCastException e ) {
                            if ( classLoader == AnnotationHandlerFactory.class.getClassLoader ( ) ) {
                                throw e;
                            }
                        }
                    }

                    annotationFactoryClass = Class.forName ( factoryClass );
                    return (AnnotationHandlerFactory) annotationFactoryClass.newInstance ( );
                } catch ( Exception e ) {
                    // A class that loaded but is no subclass gets a distinct message; not-found,
                    // instantiation and access failures are wrapped plainly.
                    if ( annotationFactoryClass != null && !AnnotationHandlerFactory.class.isAssignableFrom ( annotationFactoryClass ) ) {
                        return new AnnotationHandlerFactoryConfigurationError ( Messages.getString ( "AnnotationHandlerFactory.3" ), e );
                    } else {
                        return new AnnotationHandlerFactoryConfigurationError ( e );
                    }
                }
            }
        } );

        // The error is thrown here, outside the privileged block.
        if ( result instanceof AnnotationHandlerFactoryConfigurationError ) {
            throw (AnnotationHandlerFactoryConfigurationError) result;
        }

        return (AnnotationHandlerFactory) result;
    }

    private static ClassLoader getContextClassLoader() {
        // May be null when no context loader is set for the thread.
        ClassLoader classLoader = Thread.currentThread ( ).getContextClassLoader();

        if ( LOG.isLoggable ( Level.INFO ) ) {
            LOG.finer ( Messages.getString ( "AnnotationHandlerFactory.4", Thread.currentThread ( ), Thread.currentThread ( ).getName ( ), classLoader ) );
        }

        return classLoader;
    }

    private static final Logger LOG = Logger.getLogger ( AnnotationHandlerFactory.class.getName ( ) );

    /**
     * Resolves to "META-INF/services/de.teltarix.ocean.annotator.text.AnnotationHandlerFactory",
     * which is the service file whose first line names the implementation.
     */
    private static final String FACTORY_ID = new StringBuffer ( "META-INF/services/" ).append ( AnnotationHandlerFactory.class.getName ( ) ).toString ( );
}
