/*
 * Makes a one-pixel bitmap filled with the action bar colour from Localizer; when stretched, it
 * paints that single colour.
 */
package config;

import android.app.Activity;
import android.graphics.Bitmap;

import localization.Localizer;

/**
 * The action bar's background in the event's colour.
 */
public class ActionBarBackground {

	public Bitmap createBitmap(Activity activity) {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Localizer.getColor("actionbarBackgroundColor"));
		return bitmap;
	}
}
