/*
 * Sets a text view's text to the localized string that Localizer returns for the key.
 */
package com.melvovio.app.utils;

import android.widget.TextView;

import localization.Localizer;

public class LabelUtils {

    public static void setLocalizedText(TextView textView, String key) {
        textView.setText(Localizer.getString(key));
    }
}
