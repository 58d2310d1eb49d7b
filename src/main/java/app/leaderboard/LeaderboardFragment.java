/*
 * Shows a paged leaderboard. The first three entries of each loaded page fill a fixed podium of
 * three picture, name and points slots, and the remaining entries fill a RecyclerView list.
 * LoadLeaderboardTask fetches a page from an offset in the background and hands the records to
 * showLeaders on the main thread. That method replaces the shared entries list, binds the podium,
 * and attaches or refreshes LeaderboardAdapter, which reads entries shifted by three. A swipe
 * refresh or a scroll to the bottom goes through refreshLeaders and requestPage, which derive the
 * next offset from the Position field of a loaded entry.
 */
package app.leaderboard;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.LogUtils.Logger;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TrackingUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app300001263300001263.R;
import com.melvovio.app.views.RoundedImageView;

import localization.Localizer;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Listens for taps on podium slots and list rows, whose tags carry a DataRecord, and for
 * pull-to-refresh gestures on the SwipeRefreshLayout.
 */
public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Podium views for ranks one to three. Each slot has a frame, a picture, an initials text
     * shown instead of the picture when there is no image URL, a name and a points text. All are
     * looked up in onCreateView and stay null until then.
     */
    private View profilePicFrame1;
    private RoundedImageView profileImage1;
    private TextView profileInitial1;
    private TextView profileInitial2;
    private TextView profileInitial3;
    private TextView name1;
    private TextView point1;
    private View profilePicFrame2;
    private RoundedImageView profileImage2;
    private TextView name2;
    private TextView point2;
    private View profilePicFrame3;
    private RoundedImageView profileImage3;
    private TextView name3;
    private TextView point3;

    /**
     * Offset of the last requested page. A fresh instance passes -1 to the first load, and
     * showLeaders treats any negative offset as the initial load that scrolls to the current user.
     */
    private int currentOffset = -1;
    /**
     * Set when the user starts dragging the list and cleared when a bottom-of-list load is
     * triggered, so one drag asks for at most one more page.
     */
    private boolean pendingLoadMore;
    /**
     * Records of the last non-empty page delivered. The first three go to the podium, and the
     * adapter reads index position + 3 for each row. A null or empty result leaves this list
     * unchanged.
     */
    private List<DataRecord> entries;
    /**
     * Snapshot of the layout manager, taken on each downward scroll to detect that the last row
     * has become visible.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    private LeaderboardAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Only one load task is referenced at a time; loadData cancels the previous one before
     * starting another.
     */
    private LoadLeaderboardTask loadTask;

    private int textColor;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Id taken from the user session and compared with each record's RegistrantId, to highlight
     * and scroll to the user's own row.
     */
    private String currentUserId;
    /**
     * Derived in showLeaders as list index minus two. It stays 0 while the user has not been found
     * past the podium, and it is not reset between loads.
     */
    private int currentUserRank;

    /**
     * Load the leaderboard entries
     *
     * @param offset   the offset
     * @param showLoad show loading animation
     */
    private void loadData(final int offset, final boolean showLoad) {
        Logger.debug("TC : Leaderboard", "Loading data from offset : " + offset);
        // Cancelling with interruption means the old task's onPostExecute is skipped, but its
        // onCancelled still passes whatever result it produced to showLeaders.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // The task captures showLoad and offset, so its callbacks hide the matching indicator and
        // tell showLeaders which kind of load finished.
        loadTask = new LoadLeaderboardTask(this, showLoad, offset);
        loadTask.execute();
    }

    /**
     * Keeps the no-connection toast to at most one appearance per fragment instance, however many
     * refreshes happen offline.
     */
    private boolean errorShown = false;

    /**
     * Request new entries unless a load is already running
     *
     * @param showLoad show load animation
     */
    private void refreshLeaders(boolean showLoad) {
        // While a task is running, the new request is dropped. Only the indicator this call would
        // have used is hidden, so a pull-to-refresh spinner does not stay on screen.
        if (loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            Logger.debug("Leaderboard", "Skip Loading already loading : " + showLoad);
            hideLoading(showLoad);
        } else {
            // The page is requested even without a connection; the toast below only informs the
            // user and does not stop the request.
            requestPage(showLoad);
            // show connection error
            if(!errorShown && !NetworkUtils.isConnected()){
                Toast.makeText(getContext(), Localizer.getString("general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
                errorShown = true;
            }
        }
    }

    /**
     * Hide the progress loader
     *
     * @param showLoad true to hide the upper progress bar
     */
    private void hideLoading(boolean showLoad) {
        // showLoad true refers to the top progress bar used for loading more; false refers to the
        // SwipeRefreshLayout spinner.
        if (showLoad) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            if (progressBar != null) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Display a top item
     * @param imageUrl image url
     * @param firstName first name
     * @param lastName last name
     * @param points amount of points
     * @param imageView profile view target
     * @param nameText name view target
     * @param pointsText point view target
     * @param initialsText initial view target
     */
    private void bindTopEntry(final String imageUrl, final String firstName, final String lastName, final String points, final RoundedImageView imageView, final TextView nameText, final TextView pointsText, final TextView initialsText) {

        //name
        StringBuilder name = new StringBuilder();
        // The name joins the parts with one space: "Ann" and "Lee" give "Ann Lee". A first name
        // alone keeps a trailing space, and with neither part the text is empty.
        if (!StringUtils.isEmpty(firstName)) {
            name.append(firstName);
            name.append(" ");
        }
        if (!StringUtils.isEmpty(lastName)) {
            name.append(lastName);
        }
        // The points line below appends the suffix with no separator, so points "120" with the
        // default suffix reads "120pt".
        nameText.setText(name);

        //points
        pointsText.setText(points + Localizer.getStringOrDefault("general_label_points_short", "pt"));

        //picture
        if (StringUtils.isEmpty(imageUrl)) {
            // With no image URL, initials built from the first and last name replace the picture.
            // Both visibilities are set on every call because the slot may have shown the other
            // view for an earlier page.
            imageView.setVisibility(View.GONE);
            initialsText.setVisibility(View.VISIBLE);
            initialsText.setText(StringUtils.getInitials(firstName, lastName));
        } else {
            imageView.setVisibility(View.VISIBLE);
            initialsText.setVisibility(View.GONE);
            ImageLoader.load(imageView, imageUrl);
        }
    }

    /**
     * Parse the results delivered for display
     * @param items results
     * @param showLoad true when more entries were loaded at the bottom
     * @param offset offset used
     */
    private void showLeaders(final List<DataRecord> items, boolean showLoad, int offset) {


        // A failed or empty result keeps the previous page on screen; the empty state appears only
        // when nothing has been loaded yet.
        if (items == null || items.isEmpty()) {
            if (entries == null || entries.isEmpty()) {
                showEmptyState();
            }
            return;
        } else {
            // The new page replaces the old list rather than extending it, and the adapter reads
            // this same list.
            entries = items;
        }

        final int entriesSize = items.size();
        Logger.debug("TC : Leaderboard", "Got size of record : " + entriesSize);

        // With three or fewer entries, only the podium slots that have data are bound. The list is
        // left unused because the adapter shows only entries after the first three.
        if (entriesSize <= 3) {
            //show top as available (should be between 1 & 3)
            switch (entriesSize) {
                case 0:
                default: {
                    break;
                }
                case 1: {
                    // Tagging both the picture and the initials view with the record lets onClick
                    // open the same entry, whichever of the two is visible.
                    profileImage1.setTag(items.get(0));
                    profileInitial1.setTag(items.get(0));
                    bindTopEntry(items.get(0).fields.get("ImageUrl"), items.get(0).fields.get("FirstName"), items.get(0).fields.get("Name"), items.get(0).fields.get("Points"), profileImage1, name1, point1, profileInitial1);

                    // The accessibility text combines the formatted name, the fixed rank 1 and the
                    // points. It is set on the frame, name and points views, so each one reads out
                    // the whole slot.
                    final String topEntryDesc1 = String.format(Localizer.getString("leaderboard_label_user_info_android"), StringUtils.formatName(items.get(0).fields.get("FirstName"), items.get(0).fields.get("Name")), 1, items.get(0).fields.get("Points"));
                    profilePicFrame1.setContentDescription(topEntryDesc1);
                    name1.setContentDescription(topEntryDesc1);
                    point1.setContentDescription(topEntryDesc1);
                    break;
                }
                case 2: {
                    profileImage1.setTag(items.get(0));
                    profileInitial1.setTag(items.get(0));
                    bindTopEntry(items.get(0).fields.get("ImageUrl"), items.get(0).fields.get("FirstName"), items.get(0).fields.get("Name"), items.get(0).fields.get("Points"), profileImage1, name1, point1, profileInitial1);

                    final String topEntryDesc1 = String.format(Localizer.getString("leaderboard_label_user_info_android"), StringUtils.formatName(items.get(0).fields.get("FirstName"), items.get(0).fields.get("Name")), 1, items.get(0).fields.get("Points"));
                    profilePicFrame1.setContentDescription(topEntryDesc1);
                    name1.setContentDescription(topEntryDesc1);
                    point1.setContentDescription(topEntryDesc1);

                    profileImage2.setTag(items.get(1));
                    profileInitial2.setTag(items.get(1));
                    bindTopEntry(items.get(1).fields.get("ImageUrl"), items.get(1).fields.get("FirstName"), items.get(1).fields.get("Name"), items.get(1).fields.get("Points"), profileImage2, name2, point2, profileInitial2);

                    final String topEntryDesc2 = String.format(Localizer.getString("leaderboard_label_user_info_android"), StringUtils.formatName(items.get(1).fields.get("FirstName"), items.get(1).fields.get("Name")), 2, items.get(1).fields.get("Points"));
                    profilePicFrame2.setContentDescription(topEntryDesc2);
                    name2.setContentDescription(topEntryDesc2);
                    point2.setContentDescription(topEntryDesc2);
                    break;
                }
                case 3: {
                    profileImage1.setTag(items.get(0));
                    profileInitial1.setTag(items.get(0));
                    bindTopEntry(items.get(0).fields.get("ImageUrl"), items.get(0).fields.get("FirstName"), items.get(0).fields.get("Name"), items.get(0).fields.get("Points"), profileImage1, name1, point1, profileInitial1);

                    final String topEntryDesc1 = String.format(Localizer.getString("leaderboard_label_user_info_android"), StringUtils.formatName(items.get(0).fields.get("FirstName"), items.get(0).fields.get("Name")), 1, items.get(0).fields.get("Points"));
                    profilePicFrame1.setContentDescription(topEntryDesc1);
                    name1.setContentDescription(topEntryDesc1);
                    point1.setContentDescription(topEntryDesc1);

                    profileImage2.setTag(items.get(1));
                    profileInitial2.setTag(items.get(1));
                    bindTopEntry(items.get(1).fields.get("ImageUrl"), items.get(1).fields.get("FirstName"), items.get(1).fields.get("Name"), items.get(1).fields.get("Points"), profileImage2, name2, point2, profileInitial2);

                    final String topEntryDesc2 = String.format(Localizer.getString("leaderboard_label_user_info_android"), StringUtils.formatName(items.get(1).fields.get("FirstName"), items.get(1).fields.get("Name")), 2, items.get(1).fields.get("Points"));
                    profilePicFrame2.setContentDescription(topEntryDesc2);
                    name2.setContentDescription(topEntryDesc2);
                    point2.setContentDescription(topEntryDesc2);

                    profileImage3.setTag(items.get(2));
                    profileInitial3.setTag(items.get(2));
                    bindTopEntry(items.get(2).fields.get("ImageUrl"), items.get(2).fields.get("FirstName"), items.get(2).fields.get("Name"), items.get(2).fields.get("Points"), profileImage3, name3, point3, profileInitial3);

                    final String topEntryDesc3 = String.format(Localizer.getString("leaderboard_label_user_info_android"), StringUtils.formatName(items.get(2).fields.get("FirstName"), items.get(2).fields.get("Name")), 3, items.get(2).fields.get("Points"));
                    profilePicFrame3.setContentDescription(topEntryDesc3);
                    name3.setContentDescription(topEntryDesc3);
                    point3.setContentDescription(topEntryDesc3);
                    break;
                }
            }
            // After the available slots are bound, the empty-state message is shown and the
            // leaderboard container hidden.
            showEmptyState();
        } else {

            // With more than three entries, all three podium slots are filled from indexes 0 to 2
            // and the rest go to the list.
            profileImage1.setTag(items.get(0));
            profileInitial1.setTag(items.get(0));
            bindTopEntry(items.get(0).fields.get("ImageUrl"), items.get(0).fields.get("FirstName"), items.get(0).fields.get("Name"), items.get(0).fields.get("Points"), profileImage1, name1, point1, profileInitial1);

            final String topEntryDesc1 = String.format(Localizer.getString("leaderboard_label_user_info_android"), StringUtils.formatName(items.get(0).fields.get("FirstName"), items.get(0).fields.get("Name")), 1, items.get(0).fields.get("Points"));
            profilePicFrame1.setContentDescription(topEntryDesc1);
            name1.setContentDescription(topEntryDesc1);
            point1.setContentDescription(topEntryDesc1);

            profileImage2.setTag(items.get(1));
            profileInitial2.setTag(items.get(1));
            bindTopEntry(items.get(1).fields.get("ImageUrl"), items.get(1).fields.get("FirstName"), items.get(1).fields.get("Name"), items.get(1).fields.get("Points"), profileImage2, name2, point2, profileInitial2);

            final String topEntryDesc2 = String.format(Localizer.getString("leaderboard_label_user_info_android"), StringUtils.formatName(items.get(1).fields.get("FirstName"), items.get(1).fields.get("Name")), 2, items.get(1).fields.get("Points"));
            profilePicFrame2.setContentDescription(topEntryDesc2);
            name2.setContentDescription(topEntryDesc2);
            point2.setContentDescription(topEntryDesc2);

            profileImage3.setTag(items.get(2));
            profileInitial3.setTag(items.get(2));
            bindTopEntry(items.get(2).fields.get("ImageUrl"), items.get(2).fields.get("FirstName"), items.get(2).fields.get("Name"), items.get(2).fields.get("Points"), profileImage3, name3, point3, profileInitial3);

            final String topEntryDesc3 = String.format(Localizer.getString("leaderboard_label_user_info_android"), StringUtils.formatName(items.get(2).fields.get("FirstName"), items.get(2).fields.get("Name")), 3, items.get(2).fields.get("Points"));
            profilePicFrame3.setContentDescription(topEntryDesc3);
            name3.setContentDescription(topEntryDesc3);
            point3.setContentDescription(topEntryDesc3);

            // Switches from the loading or empty state to the leaderboard container, but only when
            // a root view is available.
            if (getRootView() != null) {
                getRootView().findViewById(R.id.view_empty).setVisibility(View.GONE);
                getRootView().findViewById(R.id.view_loading).setVisibility(View.GONE);
                getRootView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
            }

            // add to list
            // One layout manager and one scroll listener per list view, so that a load keeps the
            // scroll position.
            final LinearLayoutManager layoutManager = recyclerView.getLayoutManager() != null ? (LinearLayoutManager) recyclerView.getLayoutManager() : new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            // Dropping earlier listeners before adding a new one stops each load from stacking
            // another listener that would fire extra page requests.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Only a finger drag arms loading more, so programmatic jumps such as
                    // scrollToPosition below do not trigger a request on their own.
                    if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                        pendingLoadMore = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolling is checked; scrolling back up never requests a page.
                    if (dy > 0) {
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        totalItemCount = layoutManager.getItemCount();
                        visibleItemCount = layoutManager.getChildCount();
                        if (pendingLoadMore) {
                            // Loads when the last visible row reaches the end. For example, first
                            // visible 40 with 10 rows on screen and 50 items gives 50 >= 50, so
                            // refreshLeaders(true) asks for the page after the last loaded
                            // Position.
                            if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                                pendingLoadMore = false;
                                refreshLeaders(true);
                            }
                        }
                    }
                }
            });
            // The divider and the adapter are attached once to each list view. Later loads just
            // notify the existing adapter.
            if (recyclerView.getAdapter() == null) {
                adapter = new LeaderboardAdapter(this, textColor);
                DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
                recyclerView.addItemDecoration(divider);
                recyclerView.setAdapter(adapter);
            } else {
                // The whole data set is redrawn because the entries list was replaced wholesale,
                // not appended to.
                adapter.notifyDataSetChanged();
            }

            // on the initial load scroll to the current user's position
            if (offset < 0) {
                final int listSize = items.size();
                // The search starts at index 3 because indexes 0 to 2 sit on the podium.
                for (int index = 3; index < listSize; index++) {
                    DataRecord eachData = items.get(index);
                    if (!StringUtils.isEmpty(currentUserId) && eachData.fields.get("RegistrantId").equals(currentUserId)) {
                        // A user found at list index 7 gets currentUserRank 5.
                        currentUserRank = index - 2;
                        break;
                    }
                }
                // Scrolls only when the rank exceeds 4. Rank 5 scrolls to adapter position 3,
                // which is entries index 6, one row above the user's row at index 7.
                if (0 < currentUserRank && 4 < currentUserRank) {
                    layoutManager.scrollToPosition(currentUserRank - 2);
                }
            }

            // A swipe refresh that was requested beyond the top (offset above 3) lays the list out
            // from its end.
            if (!showLoad && 3 < offset) {
                layoutManager.setStackFromEnd(true);
            }
        }
    }

    /**
     * Open the detail page
     *
     * @param item the entry clicked
     */
    private void openDetail(DataRecord item) {
        // Details are blocked only when the user is logged out and the login setting equals
        // "loginenabled". In that case the tap is just logged.
        if (!session.UserSession.isLoggedIn(getContext()) && session.UserSession.getLoginSetting(getContext()).equals("loginenabled")) {
            Logger.debug("TC: Leaderboard", "No permission for details");
        } else {
            final Intent detailIntent = new Intent();
            // The detail screen receives the record's RegistrantId under the "id" extra.
            detailIntent.putExtra("id", item.fields.get("RegistrantId"));
            ActivityLauncher.launchDetail(getHostActivity(), detailIntent, ActivityLauncher.DETAIL, Localizer.getString("attendee_title_detail"));
        }
    }

    /**
     * Show that no entries are available for this event/data source
     */
    private void showEmptyState() {
        // If no root view is available, nothing changes.
        if (getRootView() != null) {
            getRootView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            getRootView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            getRootView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            ((TextView) getRootView().findViewById(R.id.tv_message)).setText(Localizer.getString("leaderboard_label_instruction_text"));
        }
    }

    /**
     * Show the usage information
     */
    private void showInfo() {
        // Opens the info screen as an activity with an empty intent, titled with the localized
        // info label.
        final Intent infoIntent = new Intent();
        ActivityLauncher.launch(getHostActivity(), infoIntent, ActivityLauncher.INFO, Localizer.getString("aroundme_label_info"), ActivityLauncher.LaunchType.Activity, true);
    }

    /**
     * Request the next page based on the current amount of entries loaded
     *
     * @param showLoad show load animation
     */
    private synchronized void requestPage(boolean showLoad) {
        // Without loaded entries the offset stays 0, so the first page is requested.
        int offset = 0;
        if (entries != null && !entries.isEmpty()) {
            final int size = entries.size();
            DataRecord current = null;
            // Picks the reference record. One entry gives that entry, and two or three give the
            // last one. With more entries, loading more uses the last entry and a swipe refresh
            // uses index 3, the first list row.
            if (1 == size) {
                current = entries.get(0);
            } else if (3 >= size) {
                current = entries.get(size - 1);
            } else {
                if (showLoad) {
                    current = entries.get(size - 1);
                } else {
                    current = entries.get(3);
                }
            }
            try {
                // The Position field must parse as an integer. Otherwise a swipe refresh's spinner
                // is stopped and no request is sent.
                offset = Integer.valueOf(current.fields.get("Position"));
            } catch (NumberFormatException noNumber) {
                if (!showLoad) {
                    swipeRefresh.setRefreshing(false);
                }
                return;
            }
            // A swipe refresh steps back 25 positions and clamps at 0: a first list row at
            // Position 40 gives offset 15, and one at Position 10 gives 0.
            if (!showLoad) {
                offset = offset - 25;
                if (offset < 0) {
                    offset = 0;
                }
            }
        }
        Logger.debug("TC : Leaderboard", "Offsets : " + currentOffset + " : " + offset);
        // A load is skipped only when the same offset is already being fetched by a running task.
        // A different offset or an idle task always starts one, and loadData cancels any running
        // task first.
        if (currentOffset != offset || (loadTask == null || AsyncTask.Status.RUNNING != loadTask.getStatus())) {
            currentOffset = offset;
            loadData(offset, showLoad);
        } else {
            Logger.debug("TC : Leaderboard", "Already loading data so skip");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackingUtils.track(this, TrackingUtils.createEvent("104", "list", null));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setTrackingEnabled(true);

        // The first load uses currentOffset, which is -1 on a fresh instance, so showLeaders
        // handles it as the initial load.
        loadData(currentOffset, false);

        // The id is read after the load starts, but task results reach the main thread only after
        // this method returns, so showLeaders and the adapter already see it.
        currentUserId = session.UserSession.getSession(getContext().getApplicationContext()).getString("id");
        // Launcher tracking runs only when arguments exist, and the launcher id it sends may be
        // null.
        if (getArgs() != null) {
            Analytics.tracker.track("launcher", getArgs().getString("launcherid", null), "leaderboardv2");
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Item id 77 is the id onOptionsItemSelected maps to showInfo. The item is always shown as
        // an action, with its icon tinted in the navigation colour.
        MenuItem info = menu.add(Menu.NONE, 77, Menu.NONE, Localizer.getString("aroundme_label_info"));
        info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        info.setIcon(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_info, Localizer.getColor("navigationColor")));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_leader_board, container, false);
        recyclerView = root.findViewById(R.id.rv_leader);
        // Read here, before any adapter exists; the adapter and every view holder copy this value.
        textColor = Localizer.getColor("textcolor");
        root.findViewById(R.id.rl_top_leader).setBackgroundColor(Localizer.getColor("navbarColor"));
        //setup top items frames
        int size4dp = DisplayUtils.dpToPx(4);
        int size2dp = DisplayUtils.dpToPx(2);
        // The first frame gets a 4dp white stroke and the other two get 2dp. Frames whose
        // background is not a GradientDrawable keep their look unchanged.
        profilePicFrame1 = root.findViewById(R.id.view_profile_pic1);
        Drawable drawable1 = profilePicFrame1.getBackground();
        if (drawable1 instanceof GradientDrawable) {
            GradientDrawable gDrawable = (GradientDrawable) drawable1;
            gDrawable.setStroke(size4dp, Color.WHITE);
        }
        profilePicFrame2 = root.findViewById(R.id.view_profile_pic2);
        Drawable drawable2 = profilePicFrame2.getBackground();
        if (drawable2 instanceof GradientDrawable) {
            GradientDrawable gDrawable = (GradientDrawable) drawable2;
            gDrawable.setStroke(size2dp, Color.WHITE);
        }
        profilePicFrame3 = root.findViewById(R.id.view_profile_pic3);
        Drawable drawable3 = profilePicFrame3.getBackground();
        if (drawable3 instanceof GradientDrawable) {
            GradientDrawable gDrawable = (GradientDrawable) drawable3;
            gDrawable.setStroke(size2dp, Color.WHITE);
        }

        profileImage1 = root.findViewById(R.id.iv_profile_picture1);
        profileImage2 = root.findViewById(R.id.iv_profile_picture2);
        profileImage3 = root.findViewById(R.id.iv_profile_picture3);
        // Both the picture and the initials view listen for clicks, because either one may be
        // visible for a slot.
        profileImage1.setOnClickListener(this);
        profileImage2.setOnClickListener(this);
        profileImage3.setOnClickListener(this);
        name1 = root.findViewById(R.id.tv_name1);
        name2 = root.findViewById(R.id.tv_name2);
        name3 = root.findViewById(R.id.tv_name3);
        point1 = root.findViewById(R.id.tv_point1);
        point2 = root.findViewById(R.id.tv_point2);
        point3 = root.findViewById(R.id.tv_point3);
        // Points show zero, with a space before the suffix, until data arrives.
        point1.setText("0 " + Localizer.getStringOrDefault("general_label_points_short", "pt"));
        point2.setText("0 " + Localizer.getStringOrDefault("general_label_points_short", "pt"));
        point3.setText("0 " + Localizer.getStringOrDefault("general_label_points_short", "pt"));
        profileInitial1 = root.findViewById(R.id.tv_profile_initial1);
        profileInitial2 = root.findViewById(R.id.tv_profile_initial2);
        profileInitial3 = root.findViewById(R.id.tv_profile_initial3);
        profileInitial1.setOnClickListener(this);
        profileInitial2.setOnClickListener(this);
        profileInitial3.setOnClickListener(this);

        progressBar = root.findViewById(R.id.pb_loading);
        swipeRefresh = root.findViewById(R.id.view_swipe_refresh);
        // A pull-to-refresh calls onRefresh, which reloads without the top progress bar.
        swipeRefresh.setOnRefreshListener(this);
        ViewUtils.applyFont((ViewGroup)root);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A running load is cancelled along with the view. The task holds the fragment only
        // weakly, and its callbacks check that reference.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // 77 matches the info item added in onCreateOptionsMenu. The selection still falls
            // through to the superclass.
            case 77:
                showInfo();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Views without a record tag ignore taps, such as podium slots before data arrives.
        if (view.getTag() instanceof DataRecord) {
            openDetail((DataRecord) view.getTag());
        }
    }

    @Override
    public void onRefresh() {
        refreshLeaders(false);
    }

    /**
     * Fetches one page in the background and reports it back on the main thread. The fragment is
     * held through a WeakReference, so a pending task does not keep it reachable.
     */
    private static class LoadLeaderboardTask extends AsyncTask<Integer, Void, List<DataRecord>> {

        private WeakReference<LeaderboardFragment> fragmentRef;
        private boolean showProgress;
        private int offset;

        private LoadLeaderboardTask(LeaderboardFragment fragment, boolean showProgress, int offset) {
            fragmentRef = new WeakReference<>(fragment);
            this.showProgress = showProgress;
            this.offset = offset;
        }

        @Override
        protected List<DataRecord> doInBackground(Integer... integers) {
            LeaderboardFetcher fetcher = new LeaderboardFetcher();
            // The offset comes from the constructor; execute is called with no arguments, so the
            // varargs parameter is unused.
            return fetcher.fetch(fragmentRef.get().getContext().getApplicationContext(), offset);
        }

        @Override
        protected void onPostExecute(List<DataRecord> resultItems) {
            super.onPostExecute(resultItems);
            if (fragmentRef.get() != null) {
                // showLeaders runs before the indicator is hidden. When showProgress is false, the
                // swipe spinner is stopped only if the progress bar was found.
                fragmentRef.get().showLeaders(resultItems, showProgress, offset);
                if (showProgress) {
                    if (fragmentRef.get().progressBar != null) {
                        fragmentRef.get().progressBar.setVisibility(View.GONE);
                    }
                } else {
                    if (fragmentRef.get().progressBar != null) {
                        fragmentRef.get().swipeRefresh.setRefreshing(false);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Loading more shows the top progress bar. A swipe refresh hides it, because the
            // SwipeRefreshLayout shows its own spinner.
            if (fragmentRef.get() != null) {
                if (fragmentRef.get().progressBar != null) {
                    if (showProgress) {
                        fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
                    } else {
                        fragmentRef.get().progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        protected void onCancelled(List<DataRecord> items) {
            super.onCancelled(items);
            if (fragmentRef.get() != null) {
                // A cancelled task still hands its result, which may be null, to showLeaders. A
                // null or empty result leaves loaded entries in place.
                fragmentRef.get().showLeaders(items, showProgress, offset);
                if (fragmentRef.get().progressBar != null) {
                    if (showProgress) {
                        fragmentRef.get().progressBar.setVisibility(View.GONE);
                    } else {
                        fragmentRef.get().swipeRefresh.setRefreshing(false);
                    }
                }
            }
        }
    }

    /**
     * Supplies the rows that follow the podium. It holds the fragment weakly and reads the
     * fragment's entries list on every bind and count, keeping no copy of its own.
     */
    private static class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardViewHolder> {

        private WeakReference<LeaderboardFragment> fragmentRef;
        private int textColor;

        private LeaderboardAdapter(LeaderboardFragment fragment, int textColor) {
            fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
            if (fragmentRef.get() == null) {
                return;
            }
            // Row position 0 maps to entries index 3, the first record after the podium.
            DataRecord item = fragmentRef.get().entries.get(position + 3);

            // item data
            holder.rankText.setText(item.fields.get("Position"));
            holder.pointsText.setText(item.fields.get("Points"));
            String name_first = item.fields.get("FirstName");
            String name_last = item.fields.get("Name");
            StringBuilder name = new StringBuilder();
            if (!StringUtils.isEmpty(name_first)) {
                name.append(name_first);
                name.append(" ");
            }
            if (!StringUtils.isEmpty(name_last)) {
                name.append(name_last);
            }

            holder.nameText.setText(name.toString());

            String url = item.fields.get("ImageUrl");
            // Besides null and empty, the literal text "null" also counts as no image, so the row
            // shows initials.
            if (url == null || url.isEmpty() || "null".equals(url)) {
                holder.pictureView.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                holder.initialText.setText(StringUtils.getInitials(name_first, name_last));
            } else {
                holder.pictureView.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                ImageLoader.load(holder.pictureView, item.fields.get("ImageUrl"));
            }
            // The user's own row gets the highlight colour. Every other row is set to white
            // explicitly, because recycled holders may still carry the highlight.
            if(!StringUtils.isEmpty(fragmentRef.get().currentUserId) && item.fields.get("RegistrantId").equals(fragmentRef.get().currentUserId))
                holder.itemView.setBackgroundColor(Localizer.getColor("premiumCellBgColor"));
            else
                holder.itemView.setBackgroundColor(Color.WHITE);
            // A row tap goes to the fragment's onClick, which reads the record tag set next.
            holder.itemView.setOnClickListener(fragmentRef.get());
            holder.itemView.setTag(item);

            // Unlike the podium, where the rank is fixed at 1 to 3, the rank here is the record's
            // Position text.
            holder.itemView.setContentDescription(String.format(Localizer.getString("leaderboard_label_user_info_android"), name.toString(), item.fields.get("Position"), item.fields.get("Points")));
        }

        @Override
        public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_board_list_item, parent, false);
            return new LeaderboardViewHolder(item, textColor);
        }

        @Override
        public int getItemCount() {
            if (fragmentRef.get() != null && fragmentRef.get().entries != null) {
                // Three fewer than the entries because the podium shows the first three: 50
                // entries give 47 rows.
                return fragmentRef.get().entries.size() - 3;
            } else {
                return 0;
            }
        }
    }

    /**
     * Caches the row's views and applies the font and text colour once per inflated row, so
     * binding only sets content.
     */
    private static class LeaderboardViewHolder extends RecyclerView.ViewHolder {

        private TextView rankText;
        private TextView pointsText;
        private TextView nameText;
        private TextView initialText;
        private RoundedImageView pictureView;

        private LeaderboardViewHolder(View itemView, int textColor) {
            super(itemView);
            rankText = itemView.findViewById(R.id.tv_rank);
            pointsText = itemView.findViewById(R.id.tv_points);
            nameText = itemView.findViewById(R.id.tv_name);
            initialText = itemView.findViewById(R.id.tv_profile_initial);
            pictureView = itemView.findViewById(R.id.iv_profile_picture);
            pictureView.setIconType(1);
            ViewUtils.applyFont((ViewGroup)itemView);
            rankText.setTextColor(textColor);
            pointsText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            initialText.setTextColor(textColor);
        }
    }
}
