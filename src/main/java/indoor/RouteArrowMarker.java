/*
 * Builds an unnamed marker from text coordinates. Its view is the base label with the given
 * picture, and a tap opens the target map. The intent carries the event, the target map, and the
 * route's start and end ids, with doNotRemoveSelection set. The title is read from the target's
 * map row at the moment of the tap.
 */
package indoor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.ActivityLauncher;

import database.Database;

/**
 * Where a route leaves the shown map: a tap opens the neighbouring map, which shows the route
 * again (startId and endId).
 */
public class RouteArrowMarker extends FloorplanMarker {

	private final String targetMapId;
	private final String eventId;
	private final String startId;
	private final String endId;

	public RouteArrowMarker(Fragment fragment, String x, String y, float scale, String targetMapId, String eventId, String startId, String endId) {
		// A null name leaves the label without text, and unreadable coordinates become 0.
		super(fragment, parse(x) / scale, parse(y) / scale, null);
		this.targetMapId = targetMapId;
		this.eventId = eventId;
		this.startId = startId;
		this.endId = endId;
	}

	@Override
	protected View createView(Context context, Bitmap bitmap) {
		View arrow = super.createView(context, bitmap);
		arrow.setOnClickListener(v -> {
			Intent intent = new Intent();
			intent.putExtra("eventid", eventId);
			intent.putExtra("mapid", targetMapId);
			intent.putExtra("startId", startId);
			intent.putExtra("endId", endId);
			intent.putExtra("doNotRemoveSelection", true);
			ActivityLauncher.launchWithTitle(fragment.getActivity(), intent, ActivityLauncher.floorplanScreen,
					Database.getFirst("map", "id", targetMapId).get("title"));
		});
		return arrow;
	}
}
