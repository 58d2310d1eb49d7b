/*
 * Small text helpers for blank checks, initials, full names, HTML to plain text and tag stripping;
 * getInitials relies on TextFormatter.getInitial, which in turn uses isEmpty here.
 */
package com.melvovio.app.utils;

import android.os.Build;
import android.text.Html;

public class StringUtils {

    /**
     * @return true for null, empty or blank text
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static String getInitials(String firstName, String lastName) {
        return TextFormatter.getInitial(firstName) + TextFormatter.getInitial(lastName);
    }

    /**
     * "First Last", without the space when either part is missing.
     */
    public static String formatName(String firstName, String lastName) {
        String first = isEmpty(firstName) ? "" : firstName.trim();
        String last = isEmpty(lastName) ? "" : lastName.trim();
        // Example: " Ann " and null give "Ann " before the final trim and "Ann" after it; "Ann"
        // and "Lee" give "Ann Lee".
        return (first + " " + last).trim();
    }

    /**
     * Turns HTML entities and markup into the plain text they show.
     */
    public static String decodeHtml(String html) {
        // The two-argument fromHtml exists only from API 24; both parse the same way.
        return (Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html)).toString().trim();
    }

    /**
     * Drops markup tags from user input and trims it.
     */
    public static String sanitize(String text) {
        // The pattern removes everything from a < to the next >, so "a <b>x</b>" becomes "a x"; a
        // lone < with no > after it stays.
        return text.replaceAll("<[^>]*>", "").trim();
    }
}
