package de.teltarix.ocean.annotator.text.internal;

/**
 * The XML 1.0 rules for a legal character (production Char) and for a name without a namespace
 * prefix (production NCName of Namespaces in XML). A char is one UTF-16 unit, so both halves of a
 * surrogate pair are accepted: the pair stands for a character in [#x10000-#x10FFFF].
 */
final class XmlCharacterValidator {

    private XmlCharacterValidator() {
        // Don't instantiate.
    }

    static boolean isChar(final char c) {
        return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD);
    }

    static boolean isNcNameChar(final char c) {
        return isNcNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
            || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
    }

    static boolean isNcName(final String name) {
        if (name.length() == 0 || !isNcNameStartChar(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!isNcNameChar(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNcNameStartChar(final char c) {
        return (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z') || (c >= 0xC0 && c <= 0xD6)
            || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D)
            || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D) || (c >= 0x2070 && c <= 0x218F)
            || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xDFFF) || (c >= 0xF900 && c <= 0xFDCF)
            || (c >= 0xFDF0 && c <= 0xFFFD);
    }
}
