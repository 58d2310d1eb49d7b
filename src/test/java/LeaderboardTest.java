/*
 * Drives the leaderboard screen in Robolectric against seeded registrant lines and checks what it
 * shows and launches. Each test seeds entries, may log a user in, then opens the screen and waits
 * for the loading view to go, so assertions only see loaded data. The first three entries fill the
 * top slots and the rest go to the list, which the item counts below rely on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app300001263300001263.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import localization.Localizer;

public class LeaderboardTest extends AppTest {

    private static final String SCREEN = "app.leaderboard.LeaderboardFragment";

    @Before
    public void event() {
        // Every test runs in event 1, so the event-2 line that registrants adds should never show.
        setting("eventid", "1");
    }

    /** Registrants r1..rN of event 1, r1 with the most points. */
    private String[] registrants(int count) {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // Points are 1000 - i, so r1 has 999, r2 998 and r5 995, which fixes the order and
            // slot two's 998pt.
            lines.add("registrant\teventid=1\tRegistrantId=r" + i + "\tFirstName=First" + i + "\tName=Last" + i + "\tPoints=" + (1000 - i));
        }
        lines.add("registrant\teventid=2\tRegistrantId=x\tFirstName=Other\tName=Event\tPoints=5000");
        return lines.toArray(new String[0]);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.rv_leader);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void open() throws Exception {
        start(SCREEN, new Intent());
        waitFor(() -> view(R.id.view_loading).getVisibility() == View.GONE);
    }

    @Test
    public void loadFillsTheTopSlotsAndTheListAndMarksTheUser() throws Exception {
        serve(registrants(5));
        login("r5", "First5", "Last5", "");
        open();
        assertEquals("First1 Last1", text(R.id.tv_name1));
        assertEquals("998pt", text(R.id.tv_point2));
        assertEquals("FL", text(R.id.tv_profile_initial3));
        assertEquals(View.VISIBLE, view(R.id.view_leader_board).getVisibility());
        // Five entries minus three top slots leave two rows: r4 at position 0 and the user r5 at
        // 1, the only one highlighted.
        assertEquals(2, list().getAdapter().getItemCount());
        View user = list().getLayoutManager().findViewByPosition(1);
        assertEquals("5", ((TextView) user.findViewById(R.id.tv_rank)).getText().toString());
        assertEquals("First5 Last5", ((TextView) user.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(Localizer.getColor("premiumCellBgColor"), ((ColorDrawable) user.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) list().getLayoutManager().findViewByPosition(0).getBackground()).getColor());

        // the view made anew, as on a return from the back stack
        controller.get().getSupportFragmentManager().beginTransaction().detach((Fragment) screen()).commitNow();
        controller.get().getSupportFragmentManager().beginTransaction().attach((Fragment) screen()).commitNow();
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2);
    }

    @Test
    public void fewOrNoEntriesShowTheEmptyMessageAndOfflineWarnsOnce() throws Exception {
        serve(registrants(2));
        open();
        assertEquals("First2 Last2", text(R.id.tv_name2));
        // Only two entries, so slot three is blank and reads 0 pt.
        assertEquals("0 pt", text(R.id.tv_point3));
        assertEquals(label("leaderboard_label_instruction_text"), text(R.id.tv_message));
        assertEquals(View.VISIBLE, view(R.id.view_empty).getVisibility());

        server.registrants.clear();
        open();
        assertEquals(View.VISIBLE, view(R.id.view_empty).getVisibility());
        assertEquals("", text(R.id.tv_name1));

        // Without a network each pull fails; two pulls yet one toast show the warning is not
        // repeated.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pull();
        pull();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(label("general_alert_message_please_check_your_connection"), ShadowToast.getTextOfLatestToast());
    }

    /** What the swipe-refresh layout does on a pull: it calls its listener, the screen. */
    private void pull() throws Exception {
        ((SwipeRefreshLayout.OnRefreshListener) screen()).onRefresh();
        // Waiting for the spinner to stop ensures later checks see the reloaded state.
        waitFor(() -> !((SwipeRefreshLayout) view(R.id.view_swipe_refresh)).isRefreshing());
    }

    @Test
    public void pullAndScrollingToTheBottomAskForMore() throws Exception {
        serve(registrants(30));
        open();
        // 22 rows plus three slots: the first page holds 25 of the 30 entries.
        assertEquals(22, list().getAdapter().getItemCount());

        // Dragging to the bottom fetches the rest; 27 rows is 30 entries minus the three slots.
        drag(list(), 4000);
        waitFor(() -> list().getAdapter().getItemCount() == 27);
        assertTrue(((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition() > 0);

        // Index 29 is r30; with 5000 points it must take slot one after the pull, and the count
        // drops back to the first page's 22.
        server.registrants.get(29).put("Points", "5000");
        pull();
        waitFor(() -> text(R.id.tv_name1).equals("First30 Last30"));
        assertEquals(22, list().getAdapter().getItemCount());
    }

    private void drag(View target, int distance) {
        long now = SystemClock.uptimeMillis();
        // Down at y 400, then up 50 px every 10 ms; an upward drag scrolls toward the list's end,
        // and distance 4000 gives 81 move events.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 400; y >= 400 - distance; y -= 50) {
            target.dispatchTouchEvent(MotionEvent.obtain(now, now += 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 100, 400 - distance, 0));
    }

    @Test
    public void tappingAnEntryOpensItsDetailUnlessALoginIsNeeded() throws Exception {
        serve(registrants(4));
        login("r9", "A", "B", "");
        open();
        view(R.id.tv_profile_initial2).performClick();
        Intent detail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityLauncher.DETAIL + " r2", detail.getStringExtra(ActivityLauncher.EXTRA_SCREEN) + " " + detail.getStringExtra("id"));
        // With four entries the list's only row, position 0, is r4.
        list().getLayoutManager().findViewByPosition(0).performClick();
        assertEquals("r4", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("id"));

        shadowOf(controller.get()).clickMenuItem(77);
        assertEquals(ActivityLauncher.INFO, shadowOf(controller.get()).getNextStartedActivity().getStringExtra(ActivityLauncher.EXTRA_SCREEN));

        // Clearing the session store logs out, so the tap starts nothing until contentAccess is
        // open.
        context.getSharedPreferences("session", 0).edit().clear().commit();
        view(R.id.tv_profile_initial1).performClick();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        setting("contentAccess", "open");
        view(R.id.tv_profile_initial1).performClick();
        assertEquals("r1", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("id"));
    }

    private Object screen() {
        // The screen is the fragment in the activity's content container.
        return controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
