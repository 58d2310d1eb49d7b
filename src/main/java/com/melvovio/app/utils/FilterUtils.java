package com.melvovio.app.utils;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import database.Database;

public class FilterUtils {

    /**
     * @return the names of the categories selected in the "multiplechoice" preferences (stored as
     * ",group:3,group:7"), joined by ", "; "" when none is selected
     */
    public static String getFilterTitle(Activity activity) {
        String selected = activity.getSharedPreferences("multiplechoice", 0).getString("selecteditems", "");
        List<String> names = new ArrayList<>();
        for (String item : selected.split(",")) {
            if (item.startsWith("group:")) {
                String name = Database.getFirst("groups", "id", item.substring(6)).get("name");
                if (name != null) {
                    names.add(name);
                }
            }
        }
        return TextUtils.join(", ", names);
    }
}
