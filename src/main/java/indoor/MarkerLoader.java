/*
 * Builds a map's marker list on a new thread each time start is called and hands the list to the
 * listener on that same thread. A listener that touches views must therefore move to the main
 * thread itself. Exhibitors come first in name order, then linked maps in title order.
 */
package indoor;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;

import java.util.ArrayList;

import database.Database;

/**
 * Loads the markers of a map off the main thread: its placed exhibitors and its links to the maps
 * placed on it. The listener is called on the loading thread.
 */
public class MarkerLoader {

	public interface Listener {
		void onMarkersLoaded(ArrayList<FloorplanMarker> markers);
	}

	private final Fragment fragment;
	private final Listener listener;
	private final String mapId;
	private final String eventId;
	private final float scale;

	public MarkerLoader(Fragment fragment, Listener listener, String mapId, String eventId, float scale) {
		this.fragment = fragment;
		this.listener = listener;
		this.mapId = mapId;
		this.eventId = eventId;
		this.scale = scale;
	}

	public void start() {
		new Thread(() -> listener.onMarkersLoaded(load())).start();
	}

	ArrayList<FloorplanMarker> load() {
		ArrayList<FloorplanMarker> markers = new ArrayList<>();
		for (DataRecord exhibitor : Database.getList("exhibitors", "mapid", mapId, "name COLLATE NOCASE")) {
			// Exhibitors at 0,0 have no place on the map.
			boolean placed = !("0".equals(exhibitor.get("x1")) && "0".equals(exhibitor.get("y1")));
			// Exhibitors of another event are skipped, and with a null eventId no exhibitor is
			// added at all. A row is left off only when x1 and y1 are both the text "0".
			if (placed && eventId != null && eventId.equals(exhibitor.get("eventid"))) {
				markers.add(new ExhibitorMarker(fragment, exhibitor, "x1", "y1", scale));
			}
		}
		for (DataRecord map : Database.getList("map", "parentId", mapId, "title COLLATE NOCASE")) {
			markers.add(new MapLinkMarker(fragment, map, scale));
		}
		return markers;
	}
}
