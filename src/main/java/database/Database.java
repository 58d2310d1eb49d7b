/*
 * Opens the SQLite database lazily through a shared helper, which creates the tables from the
 * schema script when the file is first created. Rows are read into records that map each column
 * name to its value as text. Every query goes through db(), which rebuilds the helper when the
 * application context has changed; reads go through read, and counts go through DatabaseUtils.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.App;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app300001263300001263.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The app's local database of the event's synced data. Its schema ships as res/raw/schema.sql.
 * The column argument is put before "== ?", so it may carry further SQL conditions; values are
 * always passed as parameters.
 */
public class Database {

    public static final String NAME = "event.db";
    /**
     * Shared by all calls and guarded by the synchronized db(); owner is the context the helper
     * was built with.
     */
    private static SQLiteOpenHelper helper;
    private static Context owner;

    private static synchronized SQLiteDatabase db() {
        // A new application (as each test run starts one) opens its own database.
        if (helper == null || owner != App.getContext()) {
            if (helper != null) {
                helper.close();
            }
            final Context context = owner = App.getContext();
            // The version stays 1 and onUpgrade does nothing, so schema.sql runs only when the
            // database file is first created.
            helper = new SQLiteOpenHelper(context, NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    InputStream in = context.getResources().openRawResource(R.raw.schema);
                    // The \A delimiter reads the whole script as one token, which is then split at
                    // each semicolon; blank pieces, such as the one after the last semicolon, are
                    // skipped.
                    for (String statement : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";")) {
                        if (statement.trim().length() > 0) {
                            db.execSQL(statement);
                        }
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // The helper opens or creates the file on its first call and keeps it open for later
        // calls.
        return helper.getWritableDatabase();
    }

    private static List<DataRecord> read(String sql, String... args) {
        List<DataRecord> records = new ArrayList<>();
        // try-with-resources closes the cursor even when reading fails.
        try (Cursor cursor = db().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                DataRecord record = new DataRecord();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every value is read as text, so numbers come back as strings and SQL NULL
                    // comes back as null.
                    record.fields.put(cursor.getColumnName(i), cursor.getString(i));
                }
                records.add(record);
            }
        }
        return records;
    }

    /**
     * @return the first matching row, or an empty record when none matches
     */
    public static DataRecord getFirst(String table, String column, String value) {
        List<DataRecord> records = read("SELECT * FROM " + table + " WHERE " + column + " == ? LIMIT 1", value);
        // Returning an empty record instead of null lets callers read fields without a null check,
        // but they must tell a missing row from an empty one themselves.
        return records.isEmpty() ? new DataRecord() : records.get(0);
    }

    public static List<DataRecord> getList(String table, String column, String value, String orderBy) {
        // orderBy is placed into the SQL as it is, after ORDER BY.
        return read("SELECT * FROM " + table + " WHERE " + column + " == ? ORDER BY " + orderBy, value);
    }

    public static List<DataRecord> query(String sql) {
        return read(sql);
    }

    public static int count(String table, String column, String value) {
        // Counts the rows where column == value, with the value passed as a parameter.
        return (int) DatabaseUtils.queryNumEntries(db(), table, column + " == ?", new String[]{value});
    }

    public static int countRows(String table) {
        return (int) DatabaseUtils.queryNumEntries(db(), table);
    }
}
