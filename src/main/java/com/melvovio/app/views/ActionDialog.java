/*
 * A platform alert dialog whose buttons take a listener that receives both the tapped button view
 * and the dialog itself, so one listener can act on either.
 */
package com.melvovio.app.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog whose buttons call their listener with the button and the dialog.
 */
public class ActionDialog extends AlertDialog {

	public interface ActionListener {
		void onAction(View button, ActionDialog dialog);
	}

	public ActionDialog(Context context) {
		super(context);
	}

	/**
	 * @param listener called on a tap; without one the tap only closes the dialog
	 */
	public void addButton(int which, String text, final ActionListener listener) {
		setButton(which, text, (dialog, button) -> {
			if (listener != null) {
				listener.onAction(getButton(button), ActionDialog.this);
			}
		});
	}
}
