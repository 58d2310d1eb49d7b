/*
 * Reads the signed-in user straight from the "session" preferences on every call and holds no
 * state of its own. A user counts as signed in when a non-empty "id" is stored. getSession copies
 * every stored entry into a Bundle as text, and getCurrentUser copies that Bundle into a
 * DataRecord's fields.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtils;

import java.util.Map;

import localization.Localizer;

/**
 * Reads the session that the device holds in the "session" preferences (id, firstname, name,
 * company, imageurl). Sign-in itself is not part of this app: it writes or clears them.
 */
public class UserSession {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        return !StringUtils.isEmpty(prefs(context).getString("id", null));
    }

    /**
     * @return the signed-in user, or null when logged out
     */
    public static DataRecord getCurrentUser(Context context) {
        if (!isLoggedIn(context)) {
            return null;
        }
        DataRecord user = new DataRecord();
        Bundle session = getSession(context);
        for (String key : session.keySet()) {
            user.fields.put(key, session.getString(key));
        }
        return user;
    }

    /**
     * The preferences are read on every call, so there is nothing to reload.
     */
    public static void refresh(Context context) {
    }

    public static Bundle getSession(Context context) {
        Bundle session = new Bundle();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            // String.valueOf turns any non-text entry in the file into text, so every field reads
            // back as a string.
            session.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return session;
    }

    /**
     * @return "loginenabled" when content needs a signed-in user (the "contentAccess" setting)
     */
    public static String getLoginSetting(Context context) {
        // Goes through Localizer.getSetting, so a "contentAccess" value stored in the "settings"
        // preferences takes precedence over the shipped one.
        return Localizer.getSetting("contentAccess");
    }
}
