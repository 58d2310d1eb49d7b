/*
 * Gives the screen tests one way to set up state and start screens. Rows go straight into the
 * app's SQLite file, and settings and the signed-in user go into the "settings" and "session"
 * preferences that Localizer and UserSession read. EventServer answers the app's network calls.
 * Background threads report back through the main looper, which the helpers advance by hand in
 * small steps.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActivityLauncher;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import database.Database;

/**
 * Starts screens the way the app does: TCActivity with the intent ActivityLauncher builds, on
 * rows of the app's own database and on the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Context context = RuntimeEnvironment.getApplication();
    protected ActivityController<TCActivity> controller;
    protected EventServer server;

    /** Runs statements on the app's database, which Database creates from its schema. */
    protected void sql(String... statements) {
        // Any Database call makes the database file exist first, which the open below needs,
        // because OPEN_READWRITE alone does not create a file.
        Database.countRows("ad");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(Database.NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.close();
    }

    /** Starts the server stand-in on lines of its data file and points the app at it. */
    protected void serve(String... lines) throws Exception {
        File data = File.createTempFile("event", ".tsv");
        Files.write(data.toPath(), String.join("\n", lines).getBytes("UTF-8"));
        server = new EventServer(data.toPath());
        // Starts on port 0 and then builds the app's base address from getPort. With no lines
        // given, the data file is empty.
        server.start(0);
        setting("apiBaseUrl", "http://localhost:" + server.getPort() + "/");
    }

    protected void setting(String key, String value) {
        // Localizer.getSetting reads this file before the shipped "setting_" resources, so a value
        // stored here overrides them.
        context.getSharedPreferences("settings", 0).edit().putString(key, value).commit();
    }

    protected void login(String id, String firstName, String name, String company) {
        // The stored id is what UserSession uses to decide that a user is signed in.
        context.getSharedPreferences("session", 0).edit().putString("id", id).putString("firstname", firstName)
                .putString("name", name).putString("company", company).commit();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the screen from an activity through ActivityLauncher, as the app does. */
    protected TCActivity start(String screen, Intent intent) {
        // ActivityLauncher starts the screen from a plain activity. The intent it starts is read
        // back from the shadow and used to build TCActivity, which setup takes through to resumed.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.launchWithTitle(from, intent, screen, "Title");
        controller = Robolectric.buildActivity(TCActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** Lets the main thread run until the condition holds (background work answers on it). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances looper time by 20 ms and sleeps 10 ms of real time so worker threads
        // can progress. The 500 rounds cap the wait at about 5 s of real time. A condition that
        // already holds runs no rounds, only the final idle.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    protected View view(int id) {
        return controller.get().findViewById(id);
    }

    /** Whether a text view of the screen (a Snackbar's too, once its animation ran) shows the text. */
    protected boolean shows(String text) {
        // Up to 40 steps of 50 ms, giving 2 s of looper time, before the text counts as absent.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (shows(controller.get().getWindow().getDecorView(), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        // Only a shown text view with exactly this text matches; the search descends through every
        // view group.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    protected static String label(String key) {
        // An unknown key gives "", so a missing label is compared as empty text.
        return localization.Localizer.getString(key);
    }
}
