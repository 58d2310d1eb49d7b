package com.melvovio.app.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One row of the local database or one object of a server reply, as text values by name.
 */
public class DataRecord {

    public Map<String, String> fields = new HashMap<>();

    public String get(String key) {
        return fields.get(key);
    }

    public String getOrDefault(String key, String defaultValue) {
        String value = fields.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * @return true when the value is there and not empty
     */
    public boolean has(String key) {
        return !StringUtils.isEmpty(fields.get(key));
    }

    /**
     * A server reply's object, each value as text.
     */
    public static DataRecord fromJson(JSONObject json) {
        DataRecord record = new DataRecord();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            record.fields.put(key, json.optString(key));
        }
        return record;
    }

    /**
     * A server reply's list of objects.
     */
    public static List<DataRecord> fromJson(JSONArray items) throws JSONException {
        List<DataRecord> records = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            records.add(fromJson(items.getJSONObject(i)));
        }
        return records;
    }
}
