/*
 * Hides the soft keyboard for whichever view holds focus in the activity that TCActivity reports
 * as current, and does nothing when there is no such activity or focused view.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melvovio.app.TCActivity;

public class KeyboardUtils {

    /**
     * Hides the soft keyboard of the screen in front.
     */
    public static void hideKeyboard() {
        TCActivity activity = TCActivity.getCurrent();
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
