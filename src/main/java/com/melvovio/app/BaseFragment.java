package com.melvovio.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import localization.Localizer;

/**
 * The base of every screen shown by TCActivity.
 */
public class BaseFragment extends Fragment {

    protected View rootView;
    protected boolean viewReused;
    protected boolean trackingEnabled;

    public View getRootView() {
        return getView();
    }

    public Bundle getArgs() {
        return getArguments();
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public String getTitle() {
        return getArguments() == null ? null : getArguments().getString("title");
    }

    /**
     * The title as HTML, for title bars that render markup.
     */
    public String getHtmlDescription() {
        return getTitle() == null ? "" : getTitle();
    }

    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    /**
     * @return true when the screen handled the back press itself
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Tells the user that this needs them to log in.
     */
    protected void showLoginRequired() {
        Toast.makeText(getContext(), Localizer.getString("general_alert_message_login_required"), Toast.LENGTH_LONG).show();
    }
}
