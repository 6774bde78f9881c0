/*
 * Namespaced name and changeable value attached to an Annotation through addAttribute.
 */
package de.teltarix.ocean.annotator.text;

public interface Attribute {

    String getNamespace ( );
    String getLocalName ( );
    CharSequence getValue ( );

    void setValue ( CharSequence value ) throws IllegalCharacterException;
}
