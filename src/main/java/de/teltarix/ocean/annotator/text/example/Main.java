/*
 * Chains the two examples: the serialized document returned by the builder becomes the input that
 * the sentence annotator parses and annotates with sentence spans.
 */
package de.teltarix.ocean.annotator.text.example;

/**
 * Builds a sample document and annotates its sentences.
 */
public final class Main {

    private Main() {}

    public static void main(final String[] args) throws Exception {
        final SimpleDocumentBuilder docBuilder = new SimpleDocumentBuilder();
        final String document = docBuilder.createDocument();
        
        final SimpleSentenceAnnotator ssA = new SimpleSentenceAnnotator();
        ssA.annotateSentences(document);
    }

}
