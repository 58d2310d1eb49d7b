/*
 * Shows an indoor floorplan image that can be zoomed and panned, draws markers over it in four
 * overlay layers, and plans a route between two exhibitors. onActivityCreated resolves the map
 * record, builds the zoom levels and starts two asynchronous loads: the base bitmap, which arrives
 * in onFloorplanLoaded, and the route calculator, which reports to onRoutingLoaded. A route passed
 * in the arguments is replayed only once both loads have finished, because the marker positions
 * need the scale field and routing needs the calculator. Every change to the view's image matrix
 * goes through onMatrixChanged into the shared matrix field, the path drawer and every marker in
 * the layers. Start and end points are picked in another activity and come back through
 * onActivityResult; navigateRoute then draws the path and its end pins or arrows.
 */
package app.floorplan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.EventConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.FilterUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.LabelUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TrackingUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertDialogHelper;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app.views.imageviewtouch.ImageViewTouchBase;
import com.melvovio.app300001263300001263.R;

import config.ActionBarBackground;
import localization.Localizer;
import database.Database;
import graphics.ScalableBitmapDrawable;
import indoor.ExhibitorMarker;
import indoor.FloorplanMarker;
import indoor.GroupCountMarker;
import indoor.MapLinkMarker;
import indoor.MarkerLoader;
import indoor.RouteArrowMarker;
import indoor.RouteCalculator;
import indoor.RouteCalculator.RoutePoint;
import indoor.SessionMarker;
import indoor.ZoomLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own callback for the bitmap loader, the touch view's matrix and zoom events, button
 * clicks and the route calculator, so all of these events land in this class and work on the same
 * fields.
 */
public class FloorplanFragment extends BaseFragment implements ImageLoader.BitmapCallback,
		ImageViewTouchBase.OnMatrixChangedListener, View.OnClickListener, RouteCalculator.RoutingListener,
		ImageViewTouchBase.OnZoomChangedListener {
	/**
	 * Ratio of map height units to bitmap pixels. It stays -1 until the first floorplan bitmap
	 * arrives, and onRoutingLoaded checks for that.
	 */
	private float scale = -1;
	/**
	 * Icon for single and group markers, scaled by scaleBitmapToDefault; it is replaced
	 * asynchronously when a custom navigationMarker setting image has loaded.
	 */
	private Bitmap markerBitmap;
	/**
	 * Replaced as a whole by the MarkerLoader listener and empty until then; selectMarkerAt and
	 * showGroupHighlights walk it.
	 */
	private ArrayList<FloorplanMarker> markers = new ArrayList<FloorplanMarker>();
	private RouteCalculator routeCalculator;
	/**
	 * Index 0 is the base image at zoom 1, followed by the mapv2 levels in ascending order;
	 * onZoomChanged depends on that order.
	 */
	private ArrayList<ZoomLevel> zoomLevels = new ArrayList<ZoomLevel>();
	/**
	 * Pixel size used instead of the screen size on low-memory devices; after the 1.5 factor this
	 * requests 900 x 900.
	 */
	private int defaultImageSize = 600;
	/**
	 * The level whose image is on screen; onResume reloads its URL after onPause has dropped the
	 * image.
	 */
	private ZoomLevel currentZoom;
	/**
	 * Set only for a route taken from the arguments; it stops navigateRoute from offering to
	 * switch to another map.
	 */
	private boolean routeRequested;
	/**
	 * Caches a true result; a false result is worked out again on each call.
	 */
	private boolean lowMemory;
	/**
	 * True while the location picker is open, so onPause keeps the image and onResume does not
	 * reload it; onResume sets it back to false.
	 */
	private boolean launchingRoute;
	/**
	 * Set when onPause drops the image and cleared when the replacement bitmap arrives; while it
	 * is set, matrix changes are ignored.
	 */
	private boolean pendingRedraw;
	private String eventId;
	private String mapId;
	private DataRecord currentMap;
	/**
	 * Last known image matrix, shared by every marker, by the path drawer and by getMatrixValue,
	 * which fills it from the view when it is still null.
	 */
	private Matrix matrix;
	private ImageViewTouch floorplanView;
	private PathDrawer pathDrawer;
	/**
	 * markersContainer holds the one marker being shown, groupContainer holds group markers and
	 * count badges, and the two route layers hold the start and end of a route.
	 */
	private ViewGroup markersContainer;
	private ViewGroup groupContainer;
	private ViewGroup routeAContainer;
	private ViewGroup routeBContainer;
	/**
	 * Groups currently highlighted; they are handed to MapLinkMarker.openLinkedMap and applied
	 * again once the markers have loaded.
	 */
	private ArrayList<String> selectedGroupIds;
	private Bitmap pinABitmap;
	private Bitmap pinBBitmap;
	private Bitmap arrowBitmap;
	private View routePicker;
	private TextView startText;
	private TextView endText;
	/**
	 * Id of the start exhibitor; startMarker below is non-null only when that exhibitor lies on
	 * this map.
	 */
	private String startId;
	private String endId;
	private FloorplanMarker startMarker;
	private FloorplanMarker endMarker;
	/**
	 * Nearest routing points to the chosen exhibitors; when either is null, navigateRoute reports
	 * that no route could be calculated.
	 */
	private RoutePoint startLocation;
	private RoutePoint endLocation;
	/**
	 * Groups to load markers for once a redrawn bitmap arrives in loadFloorplanImageUrl.
	 */
	private List<DataRecord> pendingGroups;
	
	/**
	 * Feeds the argument ids through the same path as picker results, first with request code 101
	 * and then with 102, reusing one Intent whose id extra is overwritten in between. It needs the
	 * scale field and a loaded route calculator, so it runs only after both are ready.
	 */
	private void openRouteFromArgs() {
		Bundle args = getArguments();
		// Both ids must be present; a single one does nothing.
		if (args.containsKey("startId") && args.containsKey("endId")) {
			// Set before navigateRoute so that a route whose ends both lie on other maps does not
			// bring up the map-switch dialog.
			routeRequested = true;
			Intent intent = new Intent();
			intent.putExtra("id", args.getString("startId"));
			onActivityResult(101, Activity.RESULT_OK, intent);
			
			intent.putExtra("id", args.getString("endId"));
			onActivityResult(102, Activity.RESULT_OK, intent);
			
			showRoutePicker();
			navigateRoute();
		}
	}

	/**
	 * Turns the value into a quoted SQL string literal with its quotes escaped, for queries built
	 * by concatenation; String.valueOf turns null into the text null, so a null id becomes the
	 * literal 'null' and not SQL NULL.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Calls release on the FloorplanMarker stored as each child's tag before removing all views;
	 * children without such a tag are simply removed.
	 */
	private void clearContainer(ViewGroup container) {
		int c = container.getChildCount();
		for (int i = 0; i < c; i++) {
			View v = container.getChildAt(i);
			if (v != null && v.getTag() != null && v.getTag() instanceof FloorplanMarker) {
				((FloorplanMarker)v.getTag()).release();
			}
		}
		container.removeAllViews();
	}
	
	/**
	 * Picks a target size and asks for a square bitmap 1.5 times that size, with this fragment as
	 * the callback, so the result arrives in onFloorplanLoaded. For example, a maximum texture
	 * size of 4096 gives 2048 and a request of 3072 x 3072.
	 */
	private void loadFloorplanImage() {
		
		int screenSize;
		
		int[] maxTextureSize = new int[1];
		// If the query leaves the value at 0, the fallback below runs.
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		
		screenSize = maxTextureSize[0] / 2;
		
		// no texture size available: fall back to the screen dimensions
		if (screenSize == 0) {
			int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
			// The height loses 45 dp, and another 100 px when the event has any rows in the ad
			// table.
			screenHeight -= DisplayUtils.dpToPx(45);
			boolean contains = Database.count("ad", "eventid", EventConfig.getInstance().getEventId()) > 0;
			if(contains) {
				screenHeight -= 100;
			}
			int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			
			// Landscape takes 300 px off the width and portrait takes 120; then the larger side is
			// used, so a 1800 px height with a 960 px width gives 1800.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				screenWidth -= 300;
			} else {
				screenWidth -= 120;
			}
			
			screenSize = screenHeight > screenWidth ? screenHeight : screenWidth;
		}
		
		// The low-memory size overrides both the texture size and the screen size.
		if (isLowMemoryDevice()) {
			screenSize = defaultImageSize;
		}
		
		int desiredSize = (int)(screenSize * 1.5);
		
		ImageLoader.loadBitmap(currentMap.get("imageurl"), desiredSize, desiredSize, this);
	}
	
	// devices with a small memory class only get the reduced image size
	private boolean isLowMemoryDevice() {
		if (lowMemory) {
			return true;
		}
		
		// Memory class in megabytes: below 129 counts as low, but for the one manufacturer named
		// in the check only values below 33 do, so 96 is low elsewhere and not low there.
		int memoryClass = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		
		if (memoryClass < 129) {
			if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
				lowMemory = memoryClass < 33;
			} else {
				lowMemory = true;
			}
		} else {
			lowMemory = false;
		}
		return lowMemory;
	}
	
	/**
	 * Slides the picker down by its measured height over 200 ms and moves the openNavigate button
	 * back to its resting place; nothing happens when the picker is not visible.
	 */
	private void hideRoutePicker() {
		if (routePicker.getVisibility() == View.VISIBLE) {

			int height = routePicker.getMeasuredHeight();
			
	        Animation slideDown = new TranslateAnimation(0, 0, 0, height) ;
	        slideDown.setDuration(200);
	        
	        routePicker.startAnimation(slideDown);
	        
	        // Visibility changes to GONE right after the animation starts, so the layout frees the
	        // space at once.
	        routePicker.setVisibility(View.GONE);
			
			final View v = rootView.findViewById(R.id.openNavigate);
			
			v.animate().translationY(0).setDuration(200);
		}
	}
	
	/**
	 * Callback target for the custom marker image; a null bitmap falls back to the built-in
	 * drawable.
	 */
	private void setMarkerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			markerBitmap = scaleBitmapToDefault(((BitmapDrawable)getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap());
		} else {
			markerBitmap = scaleBitmapToDefault(bitmap);
		}
	}
	
	/**
	 * Request code 101 picks the start and 102 the end; the answer comes back in onActivityResult.
	 * launchingRoute keeps onPause from dropping the image while the picker is open.
	 */
	private void startLocationPicker(int requestCode) {
		launchingRoute = true;
        Intent intent = new Intent();
        // A missing width or height is sent as 0; Integer.valueOf throws if the stored text is not
        // a number.
        intent.putExtra("mapwidth", Integer.valueOf(currentMap.getOrDefault("width", "0")));
        intent.putExtra("mapheight", Integer.valueOf(currentMap.getOrDefault("height", "0")));
        intent.putExtra("eventid", eventId);
        ActivityLauncher.startForResult(getActivity(), intent, ActivityLauncher.pickerScreen, "", requestCode);
	}
	
	/**
	 * Fits into the default 30 by 20 dp box used for pins and markers.
	 */
	private Bitmap scaleBitmapToDefault(Bitmap bitmap) {
		return scaleBitmap(bitmap, 30, 20);
	}
	
	/**
	 * Compares the bitmap's width-to-height ratio with dpHeight:dpWidth, then scales either the
	 * height to the dpWidth size or the width to the dpHeight size. At density 1 with 30 by 20 dp,
	 * a 60 x 90 bitmap has equal ratios and becomes 20 x 30, and a 40 x 100 bitmap gets a factor
	 * of 0.3 and becomes 12 x 30.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int dpWidth, int dpHeight) {
		int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double scaleFactor;
        
        int uiHeight = DisplayUtils.dpToPx(dpHeight);
        int uiWidth = DisplayUtils.dpToPx(dpWidth);

        if ((double)width / (double)height < (double)uiHeight / (double)uiWidth) {
        	scaleFactor = (double)uiWidth / (double)height;
        } else {
        	scaleFactor = (double)uiHeight / (double)width;
        }

        float factor = (float) scaleFactor;
        // Sizes are cut to whole pixels, and bilinear filtering is used.
        return Bitmap.createScaledBitmap(bitmap, (int)(width * factor), (int)(factor * height), true);
    }
	
	/**
	 * Copies all nine entries of the matrix and returns the one at the index given, such as
	 * Matrix.MSCALE_X or MTRANS_Y.
	 */
	private float getMatrixValue(int which) {
		float[] values = new float[9];
		
		if (matrix == null) {
			matrix = floorplanView.getImageMatrix();
		}
		matrix.getValues(values);
		
		return values[which];
	}
	
	/**
	 * Treats a down and up pair as a tap when the finger moved no more than the touch slop, and
	 * passes the tap to selectMarkerAt. It returns false, so ImageViewTouch still gets every event
	 * for panning and zooming.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		float x;
		float y;
		private int touchSlop;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The slop is read on the first event because it needs the activity.
			if (touchSlop == 0) {
				ViewConfiguration vc = ViewConfiguration.get(getActivity());
				touchSlop = vc.getScaledTouchSlop();
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				x = event.getX();
				y = event.getY();
				break;
			// A cancel is handled like a lift, so a cancelled short touch still counts as a tap.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				float x2 = event.getX();
				float y2 = event.getY();

				// Straight-line distance cut to an int: down at (100,100) and up at (103,104)
				// gives 5.
				int distance = (int) Math.sqrt((x2 - x) * (x2 - x) + (y2 - y) * (y2 - y));

				if (distance > touchSlop) {
					break;
				}
				
				selectMarkerAt(x2, y2);
				
				break;
			}

			return false;
		}
	};

/**
 * Zoom levels are stored in percent, so a row with 200 becomes 2.0; adding +0 in the sort makes
 * SQLite compare them as numbers, so 50 comes before 150.
 */
private void loadZoomLevels() {
	// Add default image (from imageurl) as 100% zoom level
	ZoomLevel defaultItem = new ZoomLevel(1f, currentMap.get("imageurl"));
	zoomLevels.add(defaultItem);
	currentZoom = zoomLevels.get(0);

	// And add other zoom levels from database
	List<DataRecord> otherZoomLevels = Database.getList("mapv2", "mapid", currentMap.get("id"), "zoomlevel +0 ASC");
	
	for (DataRecord dataRecord : otherZoomLevels) {
		zoomLevels.add(new ZoomLevel(Float.valueOf(dataRecord.get("zoomlevel")) / 100f, dataRecord.get("imageurl")));
	}
}

/**
 * Looks up the event's group named exhibitorcategories and opens the categories screen filtered to
 * its children, passing this map and this screen as the caller.
 */
private void openCategorySearch() {
	Intent intent = new Intent();
	intent.putExtra("eventid", eventId);
	intent.putExtra("callerClazz", ActivityLauncher.floorplanScreen);
	intent.putExtra("type", "parentid");

	DataRecord parent = Database.getFirst("groups", "eventid == " + sqlLiteral(eventId) + " AND name", "exhibitorcategories");
	String id = parent.get("id");

	intent.putExtra("typeid", id);
	intent.putExtra("mapid", mapId);
	ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.categoriesScreen, Localizer.getString("floorplan_action_categories"), ActivityLauncher.LaunchType.Activity, false);
}

/**
 * Maps the tap from screen pixels to unscaled image pixels with the view's zoom and pan, then
 * picks the marker with the smallest distanceTo, however far away it is. With zoom 2, pan -100 and
 * a tap at x 300, the image x is (300 + 100) / 2 = 200.
 */
private void selectMarkerAt(float x, float y) {
	// This local scale is the view's zoom, not the map-units-per-pixel field it hides.
	float scale = getMatrixValue(Matrix.MSCALE_X);
	float transX = getMatrixValue(Matrix.MTRANS_X);
	float transY = getMatrixValue(Matrix.MTRANS_Y);

	FloorplanMarker nearestMarker = null;
	float distanceNearestMarker = Float.MAX_VALUE;
	boolean isRoute = false;
	
	x = (x - transX) / scale;
	y = (y - transY) / scale;
	
	for (FloorplanMarker marker : markers) {
		// The first marker sets the starting nearest distance.
		if (nearestMarker == null) {
			nearestMarker = marker;
			distanceNearestMarker = marker.distanceTo(x, y);
			isRoute = marker instanceof MapLinkMarker;

			continue;
		}

		float distance = marker.distanceTo(x, y);
		if (distance < distanceNearestMarker) {
			nearestMarker = marker;
			distanceNearestMarker = distance;
			isRoute = marker instanceof MapLinkMarker;
		}
	}
	
	// A map link opens its linked map with the current group selection; any other marker is
	// selected, shown alone and centred.
	if (nearestMarker != null) {
		if (isRoute) {
			((MapLinkMarker)nearestMarker).openLinkedMap(selectedGroupIds);
		} else {
			nearestMarker.select();
		}
	}
	
	if (nearestMarker != null && !isRoute) {
		showMarker(nearestMarker);
		centerOnMarker(nearestMarker);
	}
}

/**
 * Adds a marker to groupContainer for each exhibitor of the group on this map, using the current
 * scale and matrix, so it is only useful after onFloorplanLoaded.
 */
private void loadGroupMarkers(String groupId) {

	List<DataRecord> exhibitors = Database.query("SELECT * FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid WHERE exhibitors.mapid == " + sqlLiteral(mapId) + " AND groupid == " + sqlLiteral(groupId) + " AND exhibitors.eventid ==" + sqlLiteral(eventId));

	for (DataRecord d : exhibitors) {
		// Exhibitors with both coordinates at 0 have no position and are skipped; a row with only
		// one coordinate at 0 is still drawn.
		if (d.getOrDefault("x1", "").equals("0") && d.getOrDefault("y1", "").equals("0")) {			
			continue;
		}

		FloorplanMarker dp = new FloorplanMarker(this, d, "x1", "y1", "name", scale);
		dp.addTo(groupContainer, markerBitmap, matrix);
	}	
}

/**
 * Works out the size the same way as loadFloorplanImage, but loads the given URL with its own
 * callback; it is used both for switching zoom level images and for bringing the image back after
 * onPause. The scale field is not recomputed here.
 */
private void loadFloorplanImageUrl(final String imageUrl) {
	int screenSize;
	
	int[] maxTextureSize = new int[1];
	GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
	
	screenSize = maxTextureSize[0] / 2;
	
	if (screenSize == 0) {
		int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		screenHeight -= DisplayUtils.dpToPx(45);
		if(Database.count("ad", "eventid", EventConfig.getInstance().getEventId()) > 0) {
			screenHeight -= 100;
		}
		int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth -= 300;
		} else {
			screenWidth -= 120;
		}
		
		screenSize = screenHeight > screenWidth ? screenHeight : screenWidth;
	}
	
	if (isLowMemoryDevice()) {
		screenSize = defaultImageSize;
	}
	
	int desiredSize = (int)(screenSize * 1.5);
	
	ImageLoader.loadBitmap(imageUrl, desiredSize, desiredSize, new ImageLoader.BitmapCallback() {
		@Override
		public void onFloorplanLoaded(final Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			
			// The view gets a copy of the saved matrix, so the new image keeps the zoom and pan of
			// the one it replaces.
			Matrix matrix = new Matrix(FloorplanFragment.this.matrix);
			
			floorplanView.setImageDrawableWithMatrix(new ScalableBitmapDrawable(bitmap), false, matrix, -1);
			pathDrawer.setMatrix(FloorplanFragment.this.matrix);
			
			// From here on, onMatrixChanged accepts matrix updates again.
			pendingRedraw = false;

			// Pending groups get their markers and count badges now that the image is back, and
			// are then cleared so they are applied once.
			if (pendingGroups != null) {
				final ArrayList<String> groups = new ArrayList<String>();
				
				for (DataRecord dr : pendingGroups) {
					loadGroupMarkers(dr.get("id"));
					groups.add(dr.get("id"));
				}
				
				showGroupHighlights(groups);
				
				pendingGroups= null;
			}
		}
	});
}

/**
 * Measures the picker at the container's width with an open height, since a GONE view may not have
 * been measured, slides it up from that height, and raises the openNavigate button by the same
 * amount.
 */
private void showRoutePicker() {
	if (routePicker.getVisibility() == View.GONE) {
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(markersContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		routePicker.measure(widthMeasureSpec, heightMeasureSpec);
		int height = routePicker.getMeasuredHeight();

		Animation slideUp = new TranslateAnimation(0, 0, height, 0) ;
        slideUp.setDuration(200);
        
        routePicker.setVisibility(View.VISIBLE);
        routePicker.startAnimation(slideUp);
		
		final View v = rootView.findViewById(R.id.openNavigate);
		
		v.animate().translationY(-height).setDuration(200);
	}
}

/**
 * Saves the ids even when null or empty, which clears the selection. For every map link marker it
 * counts the selected groups' exhibitors on the linked map and adds a count badge when the count
 * is above 0.
 */
private void showGroupHighlights(ArrayList<String> groups) {
	selectedGroupIds = groups;
	if (groups == null || groups.size() == 0) {
		return;
	}
	
	String groupSql = "";
	for (String group : groups) {
		// Builds the IN list, so the groups a and b become 'a','b'.
		if (groupSql.length() > 0) {
			groupSql += ",";
		}
		groupSql += sqlLiteral(group);
	}

	for (FloorplanMarker marker : markers) {
		if (marker instanceof MapLinkMarker) {
			MapLinkMarker routeMarker = (MapLinkMarker)marker;
			
			List<DataRecord> exhibitors = Database.query(String.format("SELECT COUNT(exhibitors.id) AS count FROM exhibitors INNER JOIN groupitems ON groupitems.itemtable == 'exhibitor' AND groupitems.itemid == exhibitors.id WHERE exhibitors.mapid = %1$s AND groupitems.groupid IN (%2$s)", sqlLiteral(routeMarker.mapId), groupSql));
			int count = Integer.parseInt(exhibitors.get(0).get("count"));
			
			if (count == 0) {
				continue;
			}
			
			// The link's pixel position times scale gives map units, the same form navigateRoute
			// builds for route points.
			GroupCountMarker highlight = new GroupCountMarker(this, routeMarker.x * scale, routeMarker.y * scale, scale, count);
			highlight.addTo(groupContainer, null, matrix);
		}
	}
}

private void toggleRoutePicker() {
	if (routePicker.getVisibility() == View.VISIBLE) {
		hideRoutePicker();
	} else {
		showRoutePicker();
	}
}

	/**
	 * Sets scale to the map height rounded and divided by the bitmap height, so 3000 over 1500 px
	 * gives 2.0. A result of 0 is replaced by 1. It then starts the marker load, puts the bitmap
	 * in the view and acts on the arguments.
	 */
	@Override
	public void onFloorplanLoaded(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		float desiredScale = Float.parseFloat(currentMap.get("height"));
		scale = Math.round(desiredScale) / (float) bitmap.getHeight();
		if (scale == 0) {
			scale = 1;
		}
		
		pathDrawer.setInitScale(scale);
		
		// The listener stores the markers and then reapplies the group highlights and markers on
		// the UI thread; when the fragment is no longer attached, only the list is stored.
		MarkerLoader ml = new MarkerLoader(this, new MarkerLoader.Listener() {
			@Override
			public void onMarkersLoaded(ArrayList<FloorplanMarker> markers) {
				FloorplanFragment.this.markers = markers;

				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showGroupHighlights(selectedGroupIds);
							if (selectedGroupIds != null) {
								for (String group : selectedGroupIds) {
									loadGroupMarkers(group);
								}								
							}
						}
					});					
				}
			}
		}, mapId, eventId, scale);
		
		ml.start();
		
		floorplanView.setImageDrawable(new ScalableBitmapDrawable(bitmap));
		// The view's own matrix becomes the shared one used by markers and the path drawer.
		matrix = floorplanView.getImageViewMatrix();
		pathDrawer.setMatrix(matrix);
		
		// The top-left pixel colours the area around the image.
		int color = bitmap.getPixel(0, 0);
		floorplanView.setBackgroundColor(color);
		
		Bundle args = getArguments();
		
		// If routing finished first, the route is replayed here; otherwise onRoutingLoaded does
		// it.
		if (routeCalculator.isLoaded()) {
			openRouteFromArgs();
		}
		
		if (args.containsKey("exhibitorid")) {
			DataRecord d = Database.getFirst("exhibitors", "id", args.getString("exhibitorid"));
			ExhibitorMarker dp = new ExhibitorMarker(this, d, "x1", "y1", scale);
			showMarker(dp);
			centerOnMarker(dp);
		}
		
		// Sessions keep their position in xpos and ypos instead of x1 and y1.
		if(args.containsKey("sessionid")) {
			DataRecord d = Database.getFirst("sessions", "id", args.getString("sessionid"));
			SessionMarker dp = new SessionMarker(this, d, "xpos", "ypos", scale);
			showMarker(dp);
			centerOnMarker(dp);
		}

		if (args.containsKey("groupid")) {
			ArrayList<String> groups = args.getStringArrayList("groupid");

			for (String groupid : groups) {
				loadGroupMarkers(groupid);
			}

			showGroupHighlights(groups);
		}
	}

	/**
	 * Stores the filter title in the arguments before super runs. A view that was reused skips all
	 * setup below and keeps the earlier state.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		String filterTitle = FilterUtils.getFilterTitle(getActivity());
		if (!filterTitle.isEmpty()) {
			getArguments().putString("title", filterTitle);
		}
		super.onActivityCreated(savedInstanceState);

		TrackingUtils.track(this, TrackingUtils.createEvent("72", "detail", null));
		if (viewReused) {
			return;
		}

		TextView fromLabel = (TextView)getView().findViewById(R.id.fromTxt);
		LabelUtils.setLocalizedText(fromLabel, "floorplan_label_from");

		TextView toLabel = (TextView)getView().findViewById(R.id.toTxt);
		LabelUtils.setLocalizedText(toLabel, "floorplan_label_to");
		
		TextView navigateText = (TextView)getView().findViewById(R.id.openSearch);
		LabelUtils.setLocalizedText(navigateText, "floorplan_action_categories");


		eventId = getArguments().getString("eventid");
		mapId = getArguments().getString("mapid");

		// The stored multiple-choice selection is cleared unless the intent carries
		// doNotRemoveSelection, which navigateRoute sets when it opens another map.
		if (!getActivity().getIntent().hasExtra("doNotRemoveSelection")) {
			getActivity().getSharedPreferences("multiplechoice", 0).edit().putString("selecteditems", "").commit();
		}
		
		// Without a map id, the event's map with parentId 0 is used.
		if (mapId == null) {
			currentMap = Database.getFirst("map", "parentId == '0' AND eventid", eventId);
			mapId = currentMap.get("id");
		} else {
			currentMap = Database.getFirst("map", "id", mapId);
		}
		
		floorplanView = (ImageViewTouch)getView().findViewById(R.id.floorplan);
		floorplanView.setOnTouchListener(touchListener);
		floorplanView.setOnMatrixChangedListener(this);
		floorplanView.setOnZoomChangedListener(this);
		floorplanView.setFitToScreen(true);
		floorplanView.setContentDescription(getTitle() + " "+Localizer.getString("general_label_image"));

		pathDrawer = (PathDrawer)getView().findViewById(R.id.pathdrawer);
		markersContainer = (ViewGroup)getView().findViewById(R.id.markerscontainer);
		groupContainer = (ViewGroup)getView().findViewById(R.id.groupcontainer);
		routeAContainer = (ViewGroup)getView().findViewById(R.id.routeacontainer);
		routeBContainer = (ViewGroup)getView().findViewById(R.id.routebcontainer);

		routePicker = getView().findViewById(R.id.routepicker);
		startText = (TextView)getView().findViewById(R.id.start);
		endText = (TextView)getView().findViewById(R.id.end);
		
		getView().findViewById(R.id.from).setOnClickListener(this);
		getView().findViewById(R.id.to).setOnClickListener(this);
		getView().findViewById(R.id.clearStart).setOnClickListener(this);
		getView().findViewById(R.id.clearEnd).setOnClickListener(this);
		getView().findViewById(R.id.navigate).setOnClickListener(this);
		
		getView().findViewById(R.id.bottombar).setBackgroundColor(Localizer.getColor("actionbarBackgroundColor"));
		
		TextView tv = (TextView)getView().findViewById(R.id.openSearch);
		tv.setTextColor(Localizer.getColor("actionbarContentColor"));
		tv.setOnClickListener(this);

		TextView tvClearFilter = (TextView)getView().findViewById(R.id.clearFilter);
		tvClearFilter.setTextColor(Localizer.getColor("actionbarContentColor"));
		tvClearFilter.setOnClickListener(this);
		LabelUtils.setLocalizedText(tvClearFilter, "general_alert_button_cancel");
		
		String markerimage = Localizer.getSetting("navigationMarker");
		if (StringUtils.isEmpty(markerimage)) {
			markerBitmap = scaleBitmapToDefault(((BitmapDrawable)getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap());
		} else {
			// The custom marker image loads asynchronously; until it arrives, markerBitmap is
			// null.
			ImageLoader.loadImage(markerimage, bitmap -> setMarkerBitmap(bitmap));
		}

		pinABitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.pin_a)).getBitmap();
		pinABitmap = scaleBitmapToDefault(pinABitmap);

		pinBBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.pin_b)).getBitmap();
		pinBBitmap = scaleBitmapToDefault(pinBBitmap);

		arrowBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.floorplan_arrow)).getBitmap();
		arrowBitmap = scaleBitmap(arrowBitmap, 40, 40);

		routeCalculator = new RouteCalculator(mapId, eventId);
		// Loads asynchronously and reports to onRoutingLoaded.
		routeCalculator.load(getActivity(), this);

		// The category button stays visible only when some event exhibitor with a position on a
		// map belongs to a group.
		String sql = "SELECT name FROM groups WHERE id IN (SELECT groupid FROM groupitems INNER JOIN exhibitors ON groupitems.itemid == exhibitors.id WHERE itemtable == 'exhibitor' AND x1 != '0' AND y1 != '0' AND exhibitors.eventid == " + sqlLiteral(eventId) + " AND exhibitors.mapid != '0') ORDER BY name COLLATE NOCASE";
		List<DataRecord> catDRs = Database.query(sql);
		if (catDRs.size() == 0) {
			getView().findViewById(R.id.openSearch).setVisibility(View.GONE);
		}

		// The navigate button is shown only when routing paths exist.
		int pathCount = Database.countRows("indoor_routing_paths");
		if (pathCount == 0) {
			getView().findViewById(R.id.openNavigate).setVisibility(View.GONE);
		} else {
			ViewUtils.addActionButton(this, R.id.openNavigate, R.drawable.navigate, Localizer.getString("floorplan_action_navigate"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleRoutePicker();
				}
			});
		}

		// Zoom levels come first so currentZoom is set before onResume may reload it.
		loadZoomLevels();
		loadFloorplanImage();

		if (!filterTitle.isEmpty()) {
			// Selection text such as ",group:12,group:7" becomes "'12','7'", and splitting and
			// removing the quotes gives 12 and 7; an empty selection gives one empty id.
			String selectedIds = getActivity().getSharedPreferences("multiplechoice", 0).getString("selecteditems", "");

			if (selectedIds.startsWith(",")) {
				selectedIds = selectedIds.replaceFirst(",", "");
			}

			if (!selectedIds.equals("")) {
				selectedIds = selectedIds.replaceAll("group:", "");
				selectedIds = selectedIds.replaceAll(",", "','");
				selectedIds = "'" + selectedIds + "'";
			}

			ArrayList<String> groups = new ArrayList<String>();

			for (final String id : selectedIds.split(",")) {
				Handler handler = new Handler();
				// Each group's markers are loaded 300 ms later on this thread's looper.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
							loadGroupMarkers(id.replaceAll("'", ""));								
					}
				}, 300);
				groups.add(id.replaceAll("'", ""));
			}

			pendingGroups = null;
		}
	}
	
	/**
	 * Handles picker results: 101 sets the start and 102 the end, and any result other than OK is
	 * ignored. The shown marker, the path and both route layers are cleared first, because any
	 * earlier route no longer matches.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		switch (requestCode) {
		case 101:
		case 102:
			clearContainer(markersContainer);
			pathDrawer.setPath(null, null);
			clearContainer(routeAContainer);
			clearContainer(routeBContainer);
			
			String exhibitorId = data.getExtras().getString("id");
			DataRecord ex = Database.getFirst("exhibitors", "id", exhibitorId);
			
			// Finds the routing point on the exhibitor's map with the smallest squared distance:
			// an exhibitor at (10,20) and a point at (13,24) give 9 + 16 = 25. x1 and y1 are
			// placed into the SQL as numbers.
			String query = String.format("SELECT *, (%1$s - x) * (%1$s - x) + (%2$s - y) * (%2$s - y) AS distance FROM indoor_routing_points WHERE mapid == %3$s ORDER BY distance ASC LIMIT 1",
					ex.get("x1"), ex.get("y1"), sqlLiteral(ex.get("mapid")));
			
			// Stays null when the map has no routing points.
			RoutePoint location = null;
			
			List<DataRecord> entries = Database.query(query);
			
			if (entries.size() > 0) {
				DataRecord pointRecord = entries.get(0);
				location = new RoutePoint(
								pointRecord.get("id"),
								pointRecord.get("mapid"),
								pointRecord.get("x"),
								pointRecord.get("y"));
			}
			
			if (requestCode == 101) {
				startText.setText(ex.get("name"));
				startLocation = location;
				startMarker = null;
				startId = ex.get("id");
				
				// A pin marker is made only when the exhibitor is on this map; otherwise
				// navigateRoute draws an arrow instead.
				if (ex.get("mapid").equals(mapId)) {
					startMarker = new FloorplanMarker(this, ex, "x1", "y1", "name", scale);
				}
			} else {
				endText.setText(ex.get("name"));
				endLocation = location;
				endMarker = null;
				endId = ex.get("id");
				
				if (ex.get("mapid").equals(mapId)) {
					endMarker = new FloorplanMarker(this, ex, "x1", "y1", "name", scale);
				}
			}
			break;
		}
	}
	
	/**
	 * Scrolls by the difference between the view's centre and the marker's screen position. For a
	 * 1000 px wide view, marker x 300, zoom 2 and pan -100, the marker is at 500 and the x shift
	 * is 500 - 600 + 100 = 0.
	 */
	public void centerOnMarker(FloorplanMarker marker) {
		float scale = getMatrixValue(Matrix.MSCALE_X);
		float transX = getMatrixValue(Matrix.MTRANS_X);
		float transY = getMatrixValue(Matrix.MTRANS_Y);
		
		int height = floorplanView.getMeasuredHeight();
		int width = floorplanView.getMeasuredWidth();
		
		float newTransX = width / 2 - marker.x * scale - transX;
		float newTransY = height / 2 - marker.y * scale - transY;
		
		floorplanView.animateScrollBy(newTransX, newTransY, 1000.0);
		floorplanView.invalidate();
	}

	/**
	 * Shows one marker at a time: whatever was in markersContainer is released and removed first.
	 */
	public void showMarker(FloorplanMarker marker) {
		clearContainer(markersContainer);
		
		marker.addTo(markersContainer, markerBitmap, matrix);
	}
	
	/**
	 * Keeps one root view across calls; a view that is still attached is taken from its old parent
	 * and marked as reused, so onActivityCreated skips setup.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_map, container, false);
		} else if (rootView.getParent() != null) {
			((ViewGroup)rootView.getParent()).removeView(rootView);
			viewReused = true;
		}

		return rootView;
	}

	/**
	 * Needs both endpoints. When neither exhibitor is on this map and the route was not given in
	 * the arguments, it offers to open the start map instead. Otherwise it calculates the path,
	 * extends it to exhibitors on this map and marks each end with a pin or an arrow.
	 */
	public void navigateRoute() {
		if (startLocation == null || endLocation == null) {
			AlertDialogHelper.showMessage(getActivity(), false, Localizer.getString("floorplan_alert_title_route_calculation"),
				Localizer.getString("floorplan_alert_message_route_could_not_be_calculated"));

			return;
		}
		
		// neither point lies on this map: offer to open the start map instead
		if (startMarker == null && endMarker == null && !routeRequested) {
			ActionDialog.ActionListener listener = new ActionDialog.ActionListener() {
				@Override
				public void onAction(View button, ActionDialog dialog) {
					dialog.dismiss();

				launchingRoute = false;
				// The image is removed before the new floorplan screen opens; that screen gets
				// both ids and replays the route with openRouteFromArgs.
				floorplanView.setImageDrawable(null);
				
				Intent intent = new Intent();
				intent.putExtra("eventid", eventId);
				intent.putExtra("mapid", startLocation.mapId);
				intent.putExtra("startId", startId);
				intent.putExtra("endId", endId);
				intent.putExtra("doNotRemoveSelection", true);
				ActivityLauncher.launchWithTitle(getActivity(), intent, ActivityLauncher.floorplanScreen, Database.getFirst("map", "id", startLocation.mapId).get("title"));
				}
			};

			AlertDialogHelper.showConfirm(getActivity(), false, "", String.format(Localizer.getString("floorplan_alert_message_go_to_android"), Database.getFirst("map", "id", startLocation.mapId).get("title")), 
					Localizer.getString("general_alert_button_ok"), Localizer.getString("general_alert_button_cancel"), listener, null);

			return;
		}

		Analytics.tracker.logAction("navigateonfloorplan", "launcher", getArguments().getString("launcherid", ""), startId + ";" + endId);
		
		RoutePoint from = startLocation;
		RoutePoint to = endLocation;

		clearContainer(routeAContainer);
		clearContainer(routeBContainer);

		routeCalculator.setStart(from);
		List<RoutePoint> path = routeCalculator.calculateRoute(to);
		
		if (path == null) {
			AlertDialogHelper.showMessage(getActivity(), false, Localizer.getString("floorplan_alert_title_route_calculation"),
					Localizer.getString("floorplan_alert_message_route_could_not_be_calculated"));

			return;
		}

		// Pixel positions times scale become map units, so the drawn path reaches the exhibitor
		// itself and not just the nearest routing point.
		if (startMarker != null) {
			path.add(0, new RoutePoint(startId, mapId, "" + (int)(startMarker.x * scale), "" + (int)(startMarker.y * scale)));
		}
		
		if (endMarker != null) {
			path.add(new RoutePoint(endId, mapId, "" + (int)(endMarker.x * scale), "" + (int)(endMarker.y * scale)));
		}
		
		pathDrawer.setPath(path, mapId);
		
		// With the start on another map, the arrow goes at the first path point on this map and
		// refers to the previous point's map; for the maps B, B, A, A seen from A, that is index 2
		// pointing to B.
		if (startMarker == null) {
			for (int i = 0; i < path.size(); i++) {
				if (path.get(i).mapId.equals(mapId)) {
					RouteArrowMarker marker = new RouteArrowMarker(this, path.get(i).x, path.get(i).y, scale,
							path.get(i - 1).mapId, eventId, startId, endId);
					marker.addTo(routeAContainer, arrowBitmap, matrix);
					
					break;
				}
			}
		} else {
			startMarker.addTo(routeAContainer, pinABitmap, matrix);
		}
		
		if (endMarker == null) {
			// Likewise, the end arrow goes at the last point on this map and refers to the next
			// point's map.
			for (int i = path.size() - 1; i >= 0; i--) {
				if (path.get(i).mapId.equals(mapId)) {
					RouteArrowMarker marker = new RouteArrowMarker(this, path.get(i).x, path.get(i).y, scale,
							path.get(i + 1).mapId, eventId, startId, endId);
					marker.addTo(routeBContainer, arrowBitmap, matrix);
					
					break;
				}
			}
		} else {
			endMarker.addTo(routeBContainer, pinBBitmap, matrix);
		}
	}

	/**
	 * Replays an argument route only if the floorplan has already arrived and set scale.
	 */
	@Override
	public void onRoutingLoaded() {
		if (scale != -1) {
			openRouteFromArgs();
		}
	}
	
	/**
	 * Unless the picker is being opened, marks a redraw as pending and one second later removes
	 * the image from the view while keeping the matrix; onResume loads it again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (!launchingRoute) {
			pendingRedraw = true;

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
			floorplanView.setImageDrawableWithMatrix(null, false, matrix, -1);
				}
			}, 1000);
		}
	}
	
	/**
	 * Reloads the current zoom level's image if onPause removed it. With an active filter it
	 * rebuilds group markers and highlights from the stored selection and shows the clear-filter
	 * button; otherwise it hides that button, clears the marker layers and sets the plain title.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Analytics.tracker.logScreen("launcher", getArguments().getString("launcherid", null));
		
		if (pendingRedraw && !launchingRoute) {
			loadFloorplanImageUrl(currentZoom.imageUrl);
		}
		
		launchingRoute = false;
		String title = FilterUtils.getFilterTitle(getActivity());
		if (!title.isEmpty()) {
			ActionBar actionBar = ((TCActivity) getActivity()).getSupportActionBar();
				actionBar.setTitle(title);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setBackgroundDrawable(new BitmapDrawable(getResources(), new ActionBarBackground().createBitmap(getActivity())));
				selectedGroupIds = null;

				String selectedIds = getActivity().getSharedPreferences("multiplechoice", 0).getString("selecteditems", "");

				if (selectedIds.startsWith(",")) {
					selectedIds = selectedIds.replaceFirst(",", "");
				}

				if (!selectedIds.equals("")) {
					selectedIds = selectedIds.replaceAll("group:", "");
					selectedIds = selectedIds.replaceAll(",", "','");
					selectedIds = "'" + selectedIds + "'";
				}

				ArrayList<String> groups = new ArrayList<String>();

				// Old group markers are released first, so markers do not pile up on each resume.
				clearContainer(groupContainer);
				for (final String id : selectedIds.split(",")) {
						loadGroupMarkers(id.replaceAll("'", ""));

					groups.add(id.replaceAll("'", ""));
				}

				rootView.findViewById(R.id.clearFilter).setVisibility(View.VISIBLE);
				showGroupHighlights(groups);

				pendingGroups= null;
		} else {
			rootView.findViewById(R.id.clearFilter).setVisibility(View.GONE);
			// Without a map id, the title comes from the launcher with module type 72; otherwise
			// currentMap is reloaded and its title is used.
			String name = mapId == null ? Database.getFirst("launchers", "moduletypeid", "72").getOrDefault("title", "") : (currentMap = Database.getFirst("map", "id", mapId)).getOrDefault("title", "");
			clearContainer(markersContainer);
			clearContainer(groupContainer);
			
			ActionBar actionBar = ((TCActivity) getActivity()).getSupportActionBar();
			actionBar.setTitle(name);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new BitmapDrawable(getResources(), new ActionBarBackground().createBitmap(getActivity())));
		}
	}
	/**
	 * Dispatches clicks on the bottom bar and route picker buttons.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.to:
			startLocationPicker(102);
			break;
		case R.id.from:
			startLocationPicker(101);
			break;
		case R.id.clearStart:
			// Clearing either end also removes the drawn path and both end markers, because a path
			// needs both ends.
			pathDrawer.setPath(null, null);
			clearContainer(routeAContainer);
			clearContainer(routeBContainer);
			startText.setText("");
			startLocation = null;
			startMarker = null;
			startId = null;
			break;
		case R.id.clearEnd:
			pathDrawer.setPath(null, null);
			clearContainer(routeAContainer);
			clearContainer(routeBContainer);
			endText.setText("");
			endLocation = null;
			endMarker = null;
			endId = null;
			break;
		case R.id.navigate:
			navigateRoute();
			break;
		case R.id.openSearch:
			openCategorySearch();
			break;
		case R.id.clearFilter:
			// Empties the stored selection and the groupid argument and extra, then reloads the
			// fragment so it starts unfiltered.
			getActivity().getSharedPreferences("multiplechoice", 0).edit().putString("selecteditems", "").commit();
			getArguments().remove("groupid");
			getArguments().remove("groupid");
			getActivity().getIntent().removeExtra("groupid");
				
			selectedGroupIds = null;
			ActivityLauncher.reloadFragment(getActivity(), this);
			break;
		}
	}

	/**
	 * Picks the last level whose zoom is strictly below zoomScale. With levels 1, 2 and 4,
	 * zoomScale 2.5 picks 2, while zoomScale 1 picks none and keeps the current one. An image
	 * loads only when the level changes, and a single level gives nothing to switch.
	 */
	@Override
	public void onZoomChanged(float zoomScale) {
		if (zoomLevels.size() < 2) {
			return;
		}
		
		ZoomLevel newZoom = null;
		
		for (ZoomLevel level : zoomLevels) {
			if (level.zoom < zoomScale) {
				newZoom = level;
			}
		}

		if (newZoom != null && newZoom.zoom != currentZoom.zoom) {
			currentZoom = newZoom;
			loadFloorplanImageUrl(newZoom.imageUrl);
		}
	}

	@Override
	public void onMatrixChanged(Matrix matrix) {
		// While the image is gone, updates are ignored, so the saved matrix stays as it was and
		// loadFloorplanImageUrl can give the new image the same view.
		if (pendingRedraw) {
			return;
		}
		this.matrix = matrix;
		pathDrawer.setMatrix(matrix);

		updateContainerMatrix(markersContainer);
		updateContainerMatrix(groupContainer);
		updateContainerMatrix(routeAContainer);
		updateContainerMatrix(routeBContainer);
	}

	/**
	 * Uses the matrix field, so it must run after that field has been set.
	 */
	private void updateContainerMatrix(ViewGroup container) {
		int c = container.getChildCount();
		for (int i = 0; i < c; i++) {
			View v = container.getChildAt(i);
			if (v != null && v.getTag() != null && v.getTag() instanceof FloorplanMarker) {
				((FloorplanMarker)v.getTag()).updateMatrix(matrix);
			}
		}
	}
}
