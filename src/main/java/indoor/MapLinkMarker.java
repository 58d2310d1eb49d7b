/*
 * Turns a map row into a marker at that row's "x","y" place, labelled by its "title". It keeps the
 * row's id and event id so that a tap can open the linked map.
 */
package indoor;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.DataRecord;

import java.util.ArrayList;

/**
 * The place of another map (a map row whose parentId is the shown map) on the shown map.
 */
public class MapLinkMarker extends FloorplanMarker {

	public String mapId;
	private final String eventId;

	public MapLinkMarker(Fragment fragment, DataRecord map, float scale) {
		super(fragment, map, "x", "y", "title", scale);
		mapId = map.get("id");
		eventId = map.get("eventid");
	}

	/**
	 * Opens the linked map, showing the same groups.
	 */
	public void openLinkedMap(ArrayList<String> groupIds) {
		Intent intent = new Intent();
		intent.putExtra("eventid", eventId);
		intent.putExtra("mapid", mapId);
		// A null or empty list adds no group extra, so the opened map starts without a group
		// filter.
		if (groupIds != null && !groupIds.isEmpty()) {
			intent.putStringArrayListExtra("groupid", groupIds);
		}
		ActivityLauncher.launchWithTitle(fragment.getActivity(), intent, ActivityLauncher.floorplanScreen, name);
	}
}
