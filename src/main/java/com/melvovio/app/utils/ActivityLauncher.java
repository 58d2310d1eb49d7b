package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.melvovio.app.TCActivity;

/**
 * Starts a screen: TCActivity showing the named fragment, with the intent's extras as its
 * arguments. Screens that are not part of this project are started the same way, by name.
 */
public class ActivityLauncher {

    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_TITLE = "title";

    public static final String floorplanScreen = "app.floorplan.FloorplanFragment";
    public static final String pickerScreen = "app.floorplan.LocationPickerFragment";
    public static final String categoriesScreen = "app.categories.CategoriesFragment";
    public static final String DETAIL = "app.detail.DetailFragment";
    public static final String ATTENDEE_DETAIL = "app.attendees.AttendeeDetailFragment";
    public static final String INFO = "app.info.InfoFragment";
    public static final String IMAGE_VIEWER = "app.images.ImageViewerFragment";
    public static final String LIKES_LIST = "com.melvovio.app.modules.activityFeed1.LikesListFragment";
    public static final String COMMENT_SCREEN = "com.melvovio.app.modules.activityFeed1.CommentFragment";

    public enum LaunchType {
        Activity
    }

    private static Intent screenIntent(Activity activity, Intent intent, String screen, String title) {
        intent.setClass(activity, TCActivity.class);
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    /**
     * @param forResult start for a result, request code 0, which TCActivity hands to its screen
     */
    public static void launch(Activity activity, Intent intent, String screen, String title, LaunchType type, boolean forResult) {
        if (forResult) {
            startForResult(activity, intent, screen, title, 0);
        } else {
            activity.startActivity(screenIntent(activity, intent, screen, title));
        }
    }

    public static void launchWithTitle(Activity activity, Intent intent, String screen, String title) {
        launch(activity, intent, screen, title, LaunchType.Activity, false);
    }

    public static void launchDetail(Activity activity, Intent intent, String screen, String title) {
        launch(activity, intent, screen, title, LaunchType.Activity, false);
    }

    public static void startForResult(Activity activity, Intent intent, String screen, String title, int requestCode) {
        activity.startActivityForResult(screenIntent(activity, intent, screen, title), requestCode);
    }

    /**
     * Shows the screen anew, with its current arguments.
     */
    public static void reloadFragment(Activity activity, Fragment fragment) {
        Fragment fresh = ((TCActivity) activity).getSupportFragmentManager().getFragmentFactory()
                .instantiate(activity.getClassLoader(), fragment.getClass().getName());
        fresh.setArguments(fragment.getArguments());
        ((TCActivity) activity).getSupportFragmentManager().beginTransaction().replace(fragment.getId(), fresh).commit();
    }
}
