/*
 * Starts outside apps for web addresses, e-mail addresses and phone numbers; both public methods
 * build an intent and hand it to one private launcher.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public class LinkUtils {

    /**
     * Opens the address in the browser; one without a scheme is taken as http.
     */
    public static void openUrl(Fragment fragment, String url, String title) {
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        open(fragment.getActivity(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Writes to an e-mail address, or calls anything else as a phone number.
     */
    public static void openContact(Activity activity, String text) {
        Uri uri = text.contains("@") ? Uri.parse("mailto:" + text) : Uri.parse("tel:" + text);
        open(activity, new Intent(text.contains("@") ? Intent.ACTION_SENDTO : Intent.ACTION_DIAL, uri));
    }

    private static void open(Activity activity, Intent intent) {
        try {
            // This runs before the start, so it is called even when no app is found and the
            // request is dropped without notice.
            ActionUtils.Prefs.setExternalLaunch(activity, true);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
