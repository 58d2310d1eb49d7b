/*
 * Text helpers: the upper-cased first letter of trimmed text in the default locale, and collapsing
 * of white-space runs.
 */
package com.melvovio.app.utils;

import java.util.Locale;

public class TextFormatter {

    /**
     * @return the first letter in upper case, or "" for empty text
     */
    public static String getInitial(String text) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        // The text is trimmed first so that " anna" gives "A" and not a space.
        return text.trim().substring(0, 1).toUpperCase(Locale.getDefault());
    }

    /**
     * Collapses runs of white space and trims the text.
     */
    public static String cleanText(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }
}
