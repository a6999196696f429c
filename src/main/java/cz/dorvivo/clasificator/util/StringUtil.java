package cz.dorvivo.clasificator.util;

import org.apache.commons.text.StringEscapeUtils;

public class StringUtil {

    /**
     * Turns Java escapes in the text, such as \t, into the characters they
     * stand for.
     *
     * @param text text with escapes
     * @return the unescaped text
     */
    public static String unescapeJavaString(String text) {
        // Text without escapes is returned unchanged, and null input gives null.
        return StringEscapeUtils.unescapeJava(text);
    }
}
