/*
 * Builds, shows and returns alert dialogs; showMessage is showConfirm with one localized OK button
 * and no listeners, so its button only closes the dialog.
 */
package com.melvovio.app.views;

import android.app.Activity;
import android.content.DialogInterface;

import localization.Localizer;

public class AlertDialogHelper {

	public static ActionDialog showMessage(Activity activity, boolean cancelable, String title, String message) {
		return showConfirm(activity, cancelable, title, message, Localizer.getString("general_alert_button_ok"), null, null, null);
	}

	/**
	 * @param cancel the second button's text, or null for a single button
	 */
	public static ActionDialog showConfirm(Activity activity, boolean cancelable, String title, String message, String ok, String cancel,
			ActionDialog.ActionListener okListener, ActionDialog.ActionListener cancelListener) {
		ActionDialog dialog = new ActionDialog(activity);
		dialog.setCancelable(cancelable);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.addButton(DialogInterface.BUTTON_POSITIVE, ok, okListener);
		// When the text is null there is no second button, and cancelListener goes unused.
		if (cancel != null) {
			dialog.addButton(DialogInterface.BUTTON_NEGATIVE, cancel, cancelListener);
		}
		// The dialog is already showing when it is returned.
		dialog.show();
		return dialog;
	}
}
