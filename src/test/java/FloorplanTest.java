/*
 * Tests the floorplan screen against two halls and the exhibitors, a session, groups and a routing
 * network set up in the database. The tests open the screen with extras, tap the plan in map
 * units, pick route ends through the picker screen's result, and read markers back from the
 * overlay containers as comma-joined texts. The last test drives RouteCalculator directly on the
 * same network, so the route results can be checked by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app300001263300001263.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import indoor.RouteCalculator;
import indoor.RouteCalculator.RoutePoint;

public class FloorplanTest extends AppTest {

    private static final String SCREEN = ActivityLauncher.floorplanScreen;

    /** A plan picture: 200 by 100 pixels for a map 2000 by 1000 units. */
    private static String picture(int width, int height) throws Exception {
        File file = File.createTempFile("plan", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.toURI().toString();
    }

    @Before
    public void maps() throws Exception {
        // m1 is the root map and m2 is its child, placed at 1500,500; both are 2000 by 1000 units
        // with 200 by 100 pictures. Exhibitors e1, e2, e4 and e5 are on m1, and e3 and e6 are on
        // m2. e4 sits at 0,0 and so gets no marker. Group g1 holds e1 and e3. Route points p1, p3,
        // p4 and p6 share the coordinates of e1, e2, e3 and e5. p6 has no path.
        sql("INSERT INTO map VALUES ('m1', '1', '0', 'Hall A', '" + picture(200, 100) + "', '2000', '1000', NULL, NULL), "
                        + "('m2', '1', 'm1', 'Hall B', '" + picture(200, 100) + "', '2000', '1000', '1500', '500')",
                "INSERT INTO mapv2 VALUES ('m1', '200', '" + picture(400, 200) + "')",
                "INSERT INTO exhibitors VALUES ('e1', 'Acme', '200', '200', 'm1', '1'), ('e2', 'Beta', '1600', '800', 'm1', '1'), "
                        + "('e3', 'Gamma', '300', '300', 'm2', '1'), ('e4', 'Hidden', '0', '0', 'm1', '1'), ('e5', 'Island', '1900', '100', 'm1', '1'), "
                        + "('e6', 'Delta', '120', '120', 'm2', '1')",
                "INSERT INTO sessions VALUES ('s1', 'Keynote', '1000', '500', '1')",
                "INSERT INTO groups VALUES ('g1', 'Food', '1'), ('g0', 'exhibitorcategories', '1')",
                "INSERT INTO groupitems VALUES ('g1', 'e1', 'exhibitor'), ('g1', 'e3', 'exhibitor')",
                "INSERT INTO indoor_routing_points VALUES ('p1', 'm1', '200', '200'), ('p2', 'm1', '1000', '200'), ('p3', 'm1', '1600', '800'), "
                        + "('p4', 'm2', '300', '300'), ('p5', 'm2', '100', '100'), ('p6', 'm1', '1900', '100'), ('p7', 'm1', '1000', '900')",
                "INSERT INTO indoor_routing_paths VALUES ('1', 'p1', 'p2'), ('2', 'p2', 'p3'), ('3', 'p2', 'p5'), ('4', 'p5', 'p4'), ('5', 'p1', 'p7'), ('6', 'p7', 'p3')");
    }

    private ImageViewTouch plan() {
        return (ImageViewTouch) view(R.id.floorplan);
    }

    private void open(Intent intent) throws Exception {
        start(SCREEN, intent.putExtra("eventid", "1"));
        // The picture is set before the markers arrive from their worker thread, so the test
        // sleeps for real and then idles the looper once more.
        waitFor(() -> plan().getDrawable() != null);
        Thread.sleep(200);
        waitFor(() -> true);
    }

    private ViewGroup container(int id) {
        return (ViewGroup) view(id);
    }

    private String shown(int containerId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container(containerId).getChildCount(); i++) {
            texts.add(((TextView) container(containerId).getChildAt(i)).getText().toString());
        }
        return String.join(",", texts);
    }

    /** Taps the plan where the map's units x, y show. */
    private void tap(float x, float y) {
        // The scale comes from the shown drawable's height; for the base picture it is 1000 / 100
        // = 10. The point is then mapped through the view's matrix to screen coordinates.
        float scale = 1000f / plan().getDrawable().getIntrinsicHeight();
        float[] point = {x / scale, y / scale};
        plan().getImageViewMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        plan().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        plan().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }

    /**
     * Checks that the picker screen was started, then returns the exhibitor id as its result.
     */
    private void pick(int button, int requestCode, String exhibitorId) {
        view(button).performClick();
        Intent picker = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityLauncher.pickerScreen, picker.getStringExtra(ActivityLauncher.EXTRA_SCREEN));
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("id", exhibitorId));
    }

    @Test
    public void openShowsTheRootMapWithItsTitleAndButtons() throws Exception {
        open(new Intent());
        assertEquals("Hall A", controller.get().getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, view(R.id.openSearch).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.openNavigate).getVisibility());

        sql("DELETE FROM indoor_routing_paths", "DELETE FROM groupitems");
        // With no paths and no group items left, the test expects the search and navigate buttons
        // hidden on m2.
        open(new Intent().putExtra("mapid", "m2"));
        assertEquals("Hall B", controller.get().getSupportActionBar().getTitle());
        assertEquals(View.GONE, view(R.id.openSearch).getVisibility());
        assertEquals(View.GONE, view(R.id.openNavigate).getVisibility());
    }

    @Test
    public void aTapSelectsTheNearestMarkerOrOpensALinkedMap() throws Exception {
        open(new Intent());
        // At scale 10 the tap lands at picture point 150,70. e2 at 160,80 is about 14.1 away and
        // the m2 link at 150,50 is 20 away, so e2 is selected. The tap at 0,0 picks e1 at 20,20.
        tap(1500, 700);
        assertEquals("Beta", shown(R.id.markerscontainer));
        assertTrue(container(R.id.markerscontainer).getChildAt(0).isSelected());
        tap(0, 0);
        assertEquals("Acme", shown(R.id.markerscontainer));

        // At picture point 145,45 the m2 link is about 7.1 away, nearer than any exhibitor, so the
        // tap opens m2 with its title.
        tap(1450, 450);
        Intent linked = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("m2 Hall B", linked.getStringExtra("mapid") + " " + linked.getStringExtra(ActivityLauncher.EXTRA_TITLE));
    }

    @Test
    public void anExhibitorOrSessionArgumentShowsItsMarker() throws Exception {
        open(new Intent().putExtra("exhibitorid", "e2"));
        assertEquals("Beta", shown(R.id.markerscontainer));
        open(new Intent().putExtra("sessionid", "s1"));
        assertEquals("Keynote", shown(R.id.markerscontainer));
    }

    @Test
    public void groupsShowTheirExhibitorsAndCountsOnMapLinksUntilCleared() throws Exception {
        open(new Intent().putStringArrayListExtra("groupid", new ArrayList<>(Arrays.asList("g1"))));
        // e1 is g1's exhibitor on m1. The badge reads 1 because e3 is g1's only exhibitor on m2.
        assertTrue(Arrays.asList(shown(R.id.groupcontainer).split(",")).containsAll(Arrays.asList("Acme", "1")));

        // A stored group choice is picked up on resume, and the title turns to the group's title.
        context.getSharedPreferences("multiplechoice", 0).edit().putString("selecteditems", ",group:g1").commit();
        controller.pause().resume();
        waitFor(() -> true);
        assertEquals("Food", controller.get().getSupportActionBar().getTitle());
        assertTrue(shown(R.id.groupcontainer).contains("Acme"));
        // Clearing the filter empties the stored choice and brings back the map's own title.
        view(R.id.clearFilter).performClick();
        waitFor(() -> true);
        assertEquals("", context.getSharedPreferences("multiplechoice", 0).getString("selecteditems", null));
        assertEquals("Hall A", controller.get().getSupportActionBar().getTitle());
        assertEquals(View.GONE, view(R.id.clearFilter).getVisibility());
    }

    @Test
    public void routesShowPinsArrowsOrTheirAlerts() throws Exception {
        open(new Intent());
        view(R.id.openNavigate).performClick();
        assertEquals(View.VISIBLE, view(R.id.routepicker).getVisibility());
        pick(R.id.from, 101, "e1");
        pick(R.id.to, 102, "e2");
        assertEquals("Acme|Beta", ((TextView) view(R.id.start)).getText() + "|" + ((TextView) view(R.id.end)).getText());
        view(R.id.navigate).performClick();
        // e1 to e2 stays on m1, so one marker is placed in each route container.
        assertEquals(1, container(R.id.routeacontainer).getChildCount());
        assertEquals(1, container(R.id.routebcontainer).getChildCount());

        view(R.id.clearStart).performClick();
        // With no start, the test expects the alert and no start marker.
        view(R.id.navigate).performClick();
        assertEquals(label("floorplan_alert_message_route_could_not_be_calculated"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, container(R.id.routeacontainer).getChildCount());
        pick(R.id.from, 101, "e1");
        view(R.id.clearEnd).performClick();
        view(R.id.navigate).performClick();
        assertEquals(0, container(R.id.routebcontainer).getChildCount());

        pick(R.id.to, 102, "e3");
        // e3 is on m2, so the end container holds an arrow, and tapping it opens m2 with both ids.
        view(R.id.navigate).performClick();
        container(R.id.routebcontainer).getChildAt(0).performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("m2 e1 e3", next.getStringExtra("mapid") + " " + next.getStringExtra("startId") + " " + next.getStringExtra("endId"));

        pick(R.id.to, 102, "e5");
        // e5 matches p6, which no path reaches, so the test expects the alert and no end marker.
        view(R.id.navigate).performClick();
        assertEquals(label("floorplan_alert_message_route_could_not_be_calculated"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, container(R.id.routebcontainer).getChildCount());

        pick(R.id.from, 101, "e6");
        pick(R.id.to, 102, "e3");
        view(R.id.navigate).performClick();
        // The start e6 lies on m2, not on the shown map, and accepting the alert opens m2 with the
        // route's ids.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent startMap = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("m2 e6 e3", startMap.getStringExtra("mapid") + " " + startMap.getStringExtra("startId") + " " + startMap.getStringExtra("endId"));

        // Opening m2 with startId and endId restores both ends and places the route's two markers.
        open(new Intent().putExtra("mapid", "m2").putExtra("startId", "e1").putExtra("endId", "e3"));
        assertEquals("Acme|Gamma", ((TextView) view(R.id.start)).getText() + "|" + ((TextView) view(R.id.end)).getText());
        assertEquals(1, container(R.id.routeacontainer).getChildCount());
        assertEquals(1, container(R.id.routebcontainer).getChildCount());
    }

    @Test
    public void zoomingLoadsTheZoomImageAndComingBackReloadsIt() throws Exception {
        open(new Intent().putExtra("exhibitorid", "e2"));
        Drawable base = plan().getDrawable();
        plan().zoomBy(1.5f, 100, 100);
        Thread.sleep(200);
        waitFor(() -> true);
        // A zoom of 1.5 leaves the base picture in place; the next zoom step swaps in another
        // picture.
        assertTrue(base == plan().getDrawable());
        plan().zoomBy(2f, 100, 100);
        View marker = container(R.id.markerscontainer).getChildAt(0);
        String before = marker.getTranslationX() + "," + marker.getTranslationY() + " " + plan().getZoom();
        waitFor(() -> plan().getDrawable() != base);
        // The marker's place and the zoom must be the same before and after the picture swap.
        assertEquals(before, marker.getTranslationX() + "," + marker.getTranslationY() + " " + plan().getZoom());

        view(R.id.openSearch).performClick();
        Intent categories = shadowOf(controller.get()).getNextStartedActivity();
        // Search opens the categories screen for g0, the group titled "exhibitorcategories".
        assertEquals(ActivityLauncher.categoriesScreen + " g0", categories.getStringExtra(ActivityLauncher.EXTRA_SCREEN) + " " + categories.getStringExtra("typeid"));

        controller.pause();
        // Pausing drops the picture and resuming loads it again.
        waitFor(() -> plan().getDrawable() == null);
        controller.resume();
        waitFor(() -> plan().getDrawable() != null);
    }

    @Test
    public void routeCalculatorTakesTheShortestWayAcrossMapsOrNone() throws Exception {
        RouteCalculator calculator = new RouteCalculator("m1", "1");
        boolean[] loaded = {false};
        calculator.load(context, () -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        calculator.setStart(new RoutePoint("p1", "m1", "200", "200"));
        // p1, p2, p3 is 800 + 848.5 = 1648.5 long. The other way, p1, p7, p3, is 1063.0 + 608.3 =
        // 1671.3, so it loses.
        assertEquals("p1 p2 p3", ids(calculator.calculateRoute(new RoutePoint("p3", "m1", "1600", "800"))));
        // The step p2 to p5 changes map and costs 0, then p5 to p4 on m2 is 282.8, for a total of
        // 1082.8.
        assertEquals("p1 p2 p5 p4", ids(calculator.calculateRoute(new RoutePoint("p4", "m2", "300", "300"))));
        // p6 has no path, so it never gets a distance.
        assertNull(calculator.calculateRoute(new RoutePoint("p6", "m1", "1900", "100")));
    }

    /**
     * Joins the route's point ids with spaces for a single comparison.
     */
    private static String ids(List<RoutePoint> route) {
        List<String> ids = new ArrayList<>();
        for (RoutePoint point : route) {
            ids.add(point.id);
        }
        return String.join(" ", ids);
    }
}
