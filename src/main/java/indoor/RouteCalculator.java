/*
 * Holds the routing network in memory and searches it with Dijkstra's algorithm. Two steps must
 * come before calculateRoute can give a result: load must have finished, with isLoaded true and
 * the listener called, and setStart must have been given a start. The maps are filled on a worker
 * thread and only read afterwards. Each path row becomes two directed edges, and only points known
 * by id take part in a search.
 */
package indoor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.DataRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import database.Database;

/**
 * Finds the shortest route over the indoor routing network: points on maps, joined by paths. A
 * path between two maps (stairs, a lift) adds no length.
 */
public class RouteCalculator {

	public interface RoutingListener {
		/**
		 * The routing network has loaded.
		 */
		void onRoutingLoaded();
	}

	public static class RoutePoint {
		public final String id;
		public final String mapId;
		public final String x;
		public final String y;

		public RoutePoint(String id, String mapId, String x, String y) {
			this.id = id;
			this.mapId = mapId;
			this.x = x;
			this.y = y;
		}
	}

	private final Map<String, RoutePoint> points = new HashMap<>();
	private final Map<String, List<String>> neighbours = new HashMap<>();
	/**
	 * Written on the main thread only after the worker has filled both maps.
	 */
	private volatile boolean loaded;
	private RoutePoint start;

	public RouteCalculator(String mapId, String eventId) {
	}

	/**
	 * Loads the network off the main thread, then tells the listener on it.
	 */
	public void load(Context context, final RoutingListener listener) {
		new Thread(() -> {
			for (DataRecord point : Database.query("SELECT * FROM indoor_routing_points")) {
				points.put(point.get("id"), new RoutePoint(point.get("id"), point.get("mapid"), point.get("x"), point.get("y")));
			}
			for (DataRecord path : Database.query("SELECT * FROM indoor_routing_paths")) {
				join(path.get("frompoint"), path.get("topoint"));
				join(path.get("topoint"), path.get("frompoint"));
			}
			// Posting to the main looper makes the listener run on the main thread, whichever
			// thread called load.
			new Handler(Looper.getMainLooper()).post(() -> {
				loaded = true;
				listener.onRoutingLoaded();
			});
		}).start();
	}

	private void join(String from, String to) {
		if (!neighbours.containsKey(from)) {
			neighbours.put(from, new ArrayList<>());
		}
		neighbours.get(from).add(to);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setStart(RoutePoint start) {
		this.start = start;
	}

	/**
	 * Points on different maps are 0 apart, so a change of map costs nothing. On one map the
	 * length is the straight line between the points; for example, 200,200 to 1000,200 gives 800.
	 */
	private double length(RoutePoint a, RoutePoint b) {
		if (!a.mapId.equals(b.mapId)) {
			return 0;
		}
		return Math.hypot(Double.parseDouble(a.x) - Double.parseDouble(b.x), Double.parseDouble(a.y) - Double.parseDouble(b.y));
	}

	/**
	 * @return the points from the start to the destination, or null when no path joins them
	 */
	public List<RoutePoint> calculateRoute(RoutePoint to) {
		if (start == null || to == null || !points.containsKey(start.id) || !points.containsKey(to.id)) {
			return null;
		}
		final Map<String, Double> distance = new HashMap<>();
		Map<String, String> previous = new HashMap<>();
		// The comparator reads distance while it orders the queue, so an id's distance must not
		// change while that id is queued. This is why an id is removed, updated and then added
		// again below.
		PriorityQueue<String> queue = new PriorityQueue<>((a, b) -> Double.compare(distance.get(a), distance.get(b)));
		distance.put(start.id, 0.0);
		queue.add(start.id);
		while (!queue.isEmpty()) {
			String current = queue.poll();
			// With no negative lengths, the destination's distance is final once it is polled, so
			// the search can stop here.
			if (current.equals(to.id)) {
				break;
			}
			List<String> next = neighbours.get(current);
			for (int i = 0; next != null && i < next.size(); i++) {
				String neighbour = next.get(i);
				// Path ends with no matching point row are ignored.
				if (!points.containsKey(neighbour)) {
					continue;
				}
				double candidate = distance.get(current) + length(points.get(current), points.get(neighbour));
				if (!distance.containsKey(neighbour) || candidate < distance.get(neighbour)) {
					queue.remove(neighbour);
					distance.put(neighbour, candidate);
					previous.put(neighbour, current);
					queue.add(neighbour);
				}
			}
		}
		// An unreachable destination never receives a distance.
		if (!distance.containsKey(to.id)) {
			return null;
		}
		List<RoutePoint> route = new ArrayList<>();
		// Walks back through previous from the destination. The start has no previous entry, so
		// the walk ends there; when start and destination are the same, the route is that single
		// point.
		for (String id = to.id; id != null; id = previous.get(id)) {
			route.add(points.get(id));
		}
		Collections.reverse(route);
		return route;
	}
}
