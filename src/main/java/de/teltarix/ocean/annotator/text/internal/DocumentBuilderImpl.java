package de.teltarix.ocean.annotator.text.internal;

import de.teltarix.ocean.annotator.text.AnnotationHandler;
import de.teltarix.ocean.annotator.text.DocumentBuilder;
import de.teltarix.ocean.annotator.text.IllegalCharacterException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * A internal implementation for the {@link DocumentBuilder} interface.
 *
 * @see de.teltarix.ocean.annotator.text.internal.AnnotationHandlerImpl
 */
public final class DocumentBuilderImpl implements DocumentBuilder {

    private String xmlLang = "".intern(); //$NON-NLS-1$

    private String sourceUri;

    private String sourceMime;

    private StringBuffer text = new StringBuffer();

    public DocumentBuilderImpl() {
    }

    /**
     * {@inheritDoc}
     */
    public int appendText(final String append) throws IllegalCharacterException {
        // A null argument appends nothing.
        if (append == null) {
            return 0;
        }
        // The returned length is that of the normalized text, which can be shorter than the input.
        // For example, "a\r\nb" appends "a\nb" and returns 3, not 4.
        final String normalized = normalizeText(append);
        this.text.append(normalized);
        return normalized.length();
    }


    /**
     * Transforms the <code>toNormalize</code> so that it
     * can be used as Annotation text.<br /><br />
     * While doing this the method makes sure there are no
     * illegal XML characters in the input and that
     * all line breaks are replaced by \n. A trailing line
     * break is only kept if the input ended with one.
     *
     * @param toNormalize
     * @return transformed text
     * @throws IllegalCharacterException
     */
    static String normalizeText(String toNormalize) throws IllegalCharacterException {
        // This early return is needed because the trailing-break check below reads the last
        // character, which an empty string does not have.
        if (toNormalize.length() == 0) {
            return toNormalize;
        }

        final StringReader sr = new StringReader(toNormalize);
        final BufferedReader br = new BufferedReader(sr);

        int size = toNormalize.length();
        StringBuffer sb = new StringBuffer(size);
        String line = null;
        int lineCount = -1;
        try {
            // readLine splits on \n, \r or \r\n and strips them, so every break style comes back
            // as a single \n.
            while ( (line = br.readLine()) != null) {
                lineCount++;

                final char[] lineArray = line.toCharArray();
                int column;
                // Line and column are zero-based, with the column counted within the current line.
                // On a bad character nothing reaches the builder's text, since appendText appends
                // only after this method returns.
                if ((column = AnnotationHandlerImpl.checkForXmlChar(lineArray)) != -1) {
                    throw new IllegalCharacterException(lineCount, column,
                            Messages.getString("DocumentBuilderImpl.1", //$NON-NLS-1$
                                    new Integer(lineCount), new Integer(column),
                                    Integer.toHexString(line.charAt(column))));
                }
                sb.append(line);
                sb.append("\n"); //$NON-NLS-1$
            }
        }
        catch (final IOException e) {
            // A StringReader reads from a string in memory, so an IOException here means a broken
            // assumption rather than a recoverable error.
            throw new AssertionError(Messages.getString("DocumentBuilderImpl.0")); //$NON-NLS-1$
        }
        finally {
            try {
                br.close();
            }
            catch (final IOException e) {
                throw new AssertionError(Messages.getString("DocumentBuilderImpl.0")); //$NON-NLS-1$
            }
            sr.close();
        }

        // drop the line break appended after the last line if the input had none
        char last = toNormalize.charAt(size -1);
        // For example, "a\nb" ends in 'b', so the "\n" added after "b" is removed. "a\r\n" yields
        // "a\n" and keeps its break.
        if (last != '\n' && last != '\r') {
            int nsize = sb.length();
            sb.deleteCharAt(nsize -1);
        }

        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    public AnnotationHandler toAnnotationHandler() {
        final AnnotationHandlerImpl ah = new AnnotationHandlerImpl();
        // The handler receives the text as it is now; later appends do not reach it.
        ah.init(getText(), getSourceUri(),
                            getSourceMimetype(), getGlobalLanguage());
        return ah;
    }

   /**
    * {@inheritDoc}
    */
   public String getText() {
       return this.text.toString();
   }

   /**
    * {@inheritDoc}
    */
   public String getGlobalLanguage() {
       return this.xmlLang;
   }

   /**
    * {@inheritDoc}
    */
   public void setGlobalLanguage(final String globalLanguage) throws IllegalCharacterException {
       // A null language is accepted and stored without a check.
       if (globalLanguage != null) {
           AnnotationHandlerImpl.checkForXmlChar(globalLanguage);
       }
       this.xmlLang = globalLanguage;
   }

   /**
    * {@inheritDoc}
    */
   public String getSourceUri() {
       return this.sourceUri;
   }

   /**
    * {@inheritDoc}
    */
   public String getSourceMimetype() {
       return this.sourceMime;
   }

   /**
    * {@inheritDoc}
    */
   public void setSourceUri(final String sourceUri) throws IllegalCharacterException {
       if (sourceUri != null) {
           AnnotationHandlerImpl.checkForXmlChar(sourceUri);
       }
       this.sourceUri = sourceUri;
   }

   /**
    * {@inheritDoc}
    */
   public void setSourceMimetype(final String mimetype) throws IllegalCharacterException {
       if (mimetype != null) {
           AnnotationHandlerImpl.checkForXmlChar(mimetype);
       }
       this.sourceMime = mimetype;
   }

}
