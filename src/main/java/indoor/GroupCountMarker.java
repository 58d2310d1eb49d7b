/*
 * Shows a number as a padded, centred, white-on-colour badge at a point given in map units,
 * divided by the floorplan's scale like the other markers. The count becomes the marker's name, so
 * it is the badge's only text. The bitmap passed to createView is ignored, so the badge never
 * shows a picture.
 */
package indoor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DisplayUtils;

import localization.Localizer;

/**
 * A badge on a map link with the number of the selected groups' exhibitors on the linked map.
 */
public class GroupCountMarker extends FloorplanMarker {

	public GroupCountMarker(Fragment fragment, float x, float y, float scale, int count) {
		super(fragment, x / scale, y / scale, String.valueOf(count));
	}

	@Override
	protected View createView(Context context, Bitmap bitmap) {
		TextView badge = new TextView(context);
		badge.setGravity(Gravity.CENTER);
		badge.setText(name);
		badge.setTextColor(Color.WHITE);
		badge.setBackgroundColor(Localizer.getColor("actionbarBackgroundColor"));
		int padding = DisplayUtils.dpToPx(4);
		badge.setPadding(padding, 0, padding, 0);
		return badge;
	}
}
