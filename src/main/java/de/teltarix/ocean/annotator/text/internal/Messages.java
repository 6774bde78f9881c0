/*
 * Looks up this package's messages by key in a bundle read once at class initialization.
 */
package de.teltarix.ocean.annotator.text.internal;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

final class Messages {
    private static final String BUNDLE_NAME = "de.teltarix.ocean.annotator.text.internal.messages"; //$NON-NLS-1$

    /**
     * If the bundle cannot be found, getBundle throws and the class fails to initialize.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
        // Don't instantiate.
    }

    public static String getString(final String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * Puts the arguments into the message's {0}, {1}... placeholders.
     */
    public static String getString(final String key, final Object... arguments) {
        // Single quotes in a pattern are MessageFormat quoting, so literal apostrophes must be
        // doubled.
        return MessageFormat.format(getString(key), arguments);
    }
}
