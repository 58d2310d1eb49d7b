package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.utils.DataRecord;

import localization.Localizer;

/**
 * Asks to report a post or a comment as abuse and sends the report. Once the server accepted it,
 * the listener reloads the screen.
 */
public class ReportAbuseDialog {

    private final Activity activity;
    private final DataRecord item;
    private final SwipeRefreshLayout.OnRefreshListener listener;

    public ReportAbuseDialog(Activity activity, DataRecord item, SwipeRefreshLayout.OnRefreshListener listener) {
        this.activity = activity;
        this.item = item;
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage(Localizer.getString("activityfeed_message_report"))
                .setNegativeButton(Localizer.getString("general_alert_button_cancel"), null)
                .setPositiveButton(Localizer.getString("general_alert_button_ok"), (dialog, which) -> send())
                .show();
    }

    private void send() {
        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            final boolean accepted = new ActivityFeedApi().report(context, item);
            activity.runOnUiThread(() -> {
                Toast.makeText(context, Localizer.getString(accepted ? "activityfeed_message_reported" : "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                if (accepted) {
                    listener.onRefresh();
                }
            });
        }).start();
    }
}
