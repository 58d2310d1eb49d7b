/*
 * Looks resources up by name at run time through getIdentifier in the app's own package. A missing
 * key gives id 0 and a fallback value instead of an exception. getSetting checks the "settings"
 * preferences first, then a string resource named with a "setting_" prefix.
 */
package localization;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.melvovio.app.App;

/**
 * Serves the event's labels, colours and settings by key. Labels and colours ship as resources;
 * a setting the device holds in the "settings" preferences takes the place of the shipped one.
 */
public class Localizer {

    private static int find(String key, String type) {
        Context context = App.getContext();
        return context.getResources().getIdentifier(key, type, context.getPackageName());
    }

    /**
     * @return the label, or "" when the key is unknown
     */
    public static String getString(String key) {
        return getStringOrDefault(key, "");
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        int id = find(key, "string");
        return id == 0 ? defaultValue : App.getContext().getString(id);
    }

    /**
     * @return the colour, or black when the key is unknown
     */
    public static int getColor(String key) {
        int id = find(key, "color");
        return id == 0 ? Color.BLACK : ContextCompat.getColor(App.getContext(), id);
    }

    public static String getSetting(String key) {
        String stored = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, null);
        // Example: for the key "contentAccess" this returns the stored value, else the
        // "setting_contentAccess" string, else null.
        return stored != null ? stored : getStringOrDefault("setting_" + key, null);
    }
}
