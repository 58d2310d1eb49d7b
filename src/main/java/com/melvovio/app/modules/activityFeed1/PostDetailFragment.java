/*
 * Shows one activity-feed post with its comments and handles the actions a user can take on it.
 * onCreate reads the post id and starts PostDetailTask through loadComments. That task reads the
 * feed settings from the local database, then fetches the post and passes it to bindPost. It then
 * fetches up to a limit of comments and hands them to showComments. showComments fills the shared
 * comments list, which CommentAdapter reads directly, and scrolling to the end of that list pages
 * in more through reloadComments. Likes, comments and shares run through onClick and the text link
 * listener; changed like and comment counts are kept in three string fields and returned to the
 * calling activity in onBackPressed.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActionUtils;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.DownloadPermission;
import com.melvovio.app.utils.EventConfig;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.LinkUtils;
import com.melvovio.app.utils.LogUtils;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeUtils;
import com.melvovio.app.utils.TrackingUtils;
import com.melvovio.app.utils.UrlUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.app300001263300001263.R;

import database.Database;
import localization.Localizer;
import session.UserSession;
import viewmodel.ReportViewModel;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and refresh listener; one onClick serves the post views wired in
 * onCreateView, bindPost, bindLikeSection and bindSocialBar.
 */
public class PostDetailFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "TC : ActivityFeedFragment";
    private static final String TYPE_SPEAKER = "speaker";
    private static final String TYPE_ATTENDEE = "attendee";
    /**
     * Value of the "type" extra in the result that onBackPressed sets on the activity when counts
     * or like state changed.
     */
    private static final String KEY_UPDATE_POST = "KEY_UPDATE_POST";
    /**
     * Extra keys for the new like count, comment count and the user's own like flag, each put only
     * when that value changed.
     */
    private static final String KEY_LIKE_COUNT = "KEY_LIKE_COUNT";
    private static final String KEY_COMMENT_COUNT = "KEY_COMMENT_COUNT";
    private static final String KEY_POST_LIKED_BY_USER = "KEY_POST_LIKED_BY_USER";
    /**
     * Value of the "type" extra that onActivityResult expects from the comment screen after a
     * comment is posted.
     */
    private static final String KEY_COMMENT_SUCCESS = "KEY_COMMENT_SUCCESS";

    /**
     * Holds the views of one comment row; font and text colour are applied once when the holder is
     * created, not on each bind.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView profileImage;
        private TextView nameText;
        private TextView commentText;
        private TextView timeText;
        private TextView initialText;
        private ImageView reportIcon;

        public CommentViewHolder(View itemView, int textColor) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.tv_comment_time);
            profileImage = (RoundedImageView) itemView.findViewById(R.id.iv_comment_user_profile_picture);
            initialText = (TextView) itemView.findViewById(R.id.tv_comment_user_initial);
            nameText = (TextView) itemView.findViewById(R.id.tv_comment_user_name);
            commentText = (TextView) itemView.findViewById(R.id.tv_comment);
            reportIcon = (ImageView) itemView.findViewById(R.id.image_view_show_report_dialog_comments);

            // Fonts are applied to the whole row layout before the colours, so the colour calls
            // below act on the styled views.
            ViewUtils.applyFont((ViewGroup) itemView);
            timeText.setTextColor(textColor);
            initialText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            commentText.setTextColor(textColor);
            // Comment text is linkified in onBindViewHolder, and its links are shown in blue
            // whatever the theme text colour is.
            commentText.setLinkTextColor(Color.BLUE);
        }


    }

    private View shareView;
    /**
     * Post waiting for the storage permission result; set in sharePostWithPermission and cleared
     * in onRequestPermissionsResult whether or not permission was granted.
     */
    private DataRecord pendingPost;
    /**
     * At most one share runs at a time: sharePost cancels this task before starting a new one.
     */
    private ShareUtils.ShareTask shareTask;
    /**
     * Read from the arguments in onCreate; it controls both the share menu item and the share view
     * in the post layout.
     */
    private boolean shareEnabled = false;
    private SwipeRefreshLayout swipeRefresh;
    private ReportViewModel viewModel;
    private int textColor;
    /**
     * Scratch values written by the comment list's scroll listener to decide when the end of the
     * list is reached.
     */
    private int visibleItemCount;
    private int firstVisiblePosition;
    private int totalItemCount;
    /**
     * Comment count requested by the last load: 0 for the first load and for a pull-to-refresh,
     * and the current list size when paging.
     */
    private int loadLimit = 0;
    /**
     * Set when the user starts dragging and cleared when a page load fires, so one drag triggers
     * at most one reload.
     */
    private boolean scrolledByUser;

    /**
     * Binds comment rows from the fragment's own comments list rather than a copy, so any change
     * to that list must be followed by notifyDataSetChanged.
     */
    private static class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        /**
         * A weak reference, so the adapter does not keep a destroyed fragment alive; each use
         * checks or reads get() again.
         */
        private WeakReference<PostDetailFragment> fragmentRef;
        private int textColor;

        private CommentAdapter(PostDetailFragment fragment, int textColor) {
            fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public void onBindViewHolder(final CommentViewHolder holder, int position) {
            if (fragmentRef.get() == null) {
                return;
            }

            final DataRecord data = fragmentRef.get().comments.get(position);
            // The "name" field is treated as the last name here and in bindPost, together with
            // "FirstName".
            String firstName = data.fields.get("FirstName");
            String lastname = data.fields.get("name");
            String imageUrl = data.fields.get("imageurl");
            // Without a picture URL the row shows the user's initials in place of the image.
            if (StringUtils.isEmpty(imageUrl)) {
                holder.profileImage.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                holder.initialText.setText(StringUtils.getInitials(firstName, lastname));
            } else {
                holder.profileImage.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                if (fragmentRef.get() != null) {
                    ImageLoader.loadWithPlaceholder(holder.profileImage, imageUrl, R.drawable.icon_exhibitors);
                }
            }

            // The display name is "First Last"; for example FirstName "A" and name "B" give "A B".
            // When both are empty the record's UserName is used, and if that is empty too the name
            // stays blank.
            StringBuilder builder = new StringBuilder();
            if (!StringUtils.isEmpty(firstName)) {
                builder.append(firstName).append(" ");
            }
            if (!StringUtils.isEmpty(lastname)) {
                builder.append(lastname);
            }
            if (StringUtils.isEmpty(builder.toString())) {
                String userName = data.getOrDefault("UserName", "");
                if (!StringUtils.isEmpty(userName)) {
                    builder.append(userName);
                }
            }
            holder.nameText.setText(builder);

            // PostText is HTML-decoded before display and before linkify, so entities in links are
            // resolved first.
            String postText = data.fields.get("PostText");
            if (StringUtils.isEmpty(postText)) {
                holder.commentText.setVisibility(View.GONE);
            } else {
                holder.commentText.setVisibility(View.VISIBLE);
                String text = StringUtils.decodeHtml(postText);
                holder.commentText.setText(text);
                ViewUtils.linkify(holder.commentText, text);
            }

            // The raw timestamp is shown first. It is replaced with a relative "time ago" string
            // when the fragment's UTC date format can parse it, and it is hidden when parsing
            // fails.
            String timeStamp = data.fields.get("TimeStampCreated");
            if (StringUtils.isEmpty(timeStamp)) {
                holder.timeText.setVisibility(View.GONE);
            } else {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(timeStamp);
                if (fragmentRef.get() != null) {
                    try {
                        Date date = fragmentRef.get().dateFormat.parse(timeStamp);
                        String timeDiff = TimeUtils.getTimeAgo(date.getTime());
                        holder.timeText.setVisibility(View.VISIBLE);
                        holder.timeText.setText(timeDiff);
                    } catch (ParseException e) {
                        holder.timeText.setVisibility(View.GONE);
                    }
                }
            }

            // Reporting stores this comment as the selected item in the activity-scoped view model
            // and opens the report dialog with it, the same flow the post's own report icon uses.
            holder.reportIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentRef.get().viewModel.setSelectedItem(data);
                    new ReportAbuseDialog(fragmentRef.get().getActivity(), fragmentRef.get().viewModel.getSelectedItem(), fragmentRef.get())
                            .show();
                }
            });
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching to the parent; the RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_post_comment_item, parent, false);
            // The text colour comes from the value captured when the adapter was built in
            // showComments.
            return new CommentViewHolder(view, textColor);
        }

        @Override
        public int getItemCount() {
            // Reports no rows once the fragment is gone or onDestroy has nulled the list, so a
            // late layout pass does not read a missing list.
            if (fragmentRef.get() == null || fragmentRef.get().comments == null) {
                return 0;
            }

            return fragmentRef.get().comments.size();
        }
    }


    private TextView likeDetailText;
    private ImageView likeDetailIcon;
    private TextView commentsHeader;
    /**
     * Written on the background thread in doInBackground from the feed settings and read later by
     * bindPost and bindLikeSection on the main thread.
     */
    private boolean likesDisabled = false;
    private boolean commentsDisabled = false;
    private ImageView postTypeIcon;
    private RecyclerView commentsList;
    private View replyView;
    /**
     * Created in onCreate and used by both bindPost and CommentAdapter; it stays null if onCreate
     * returned early for a missing post id.
     */
    private SimpleDateFormat dateFormat;
    private ImageView replyIcon;
    private TextView replyCountText;
    private PostDetailTask postTask;
    private TextView locationText;
    private String postId;
    /**
     * Null until the first post record reaches bindPost; the click handlers that need it return
     * early while it is null.
     */
    private DataRecord post;
    private TextView postTimeText;
    private View imageTextView;
    /**
     * Shared with CommentAdapter; null until the first non-empty comment result and set back to
     * null in onDestroy.
     */
    private List<DataRecord> comments;
    private TextView initialsText;
    private RoundedImageView profileImage;
    private TextView nameText;
    private MelvovioTextView postText;
    private ImageView postImage;
    private View likeView;
    private ImageView likeIcon;
    private TextView likeCountText;
    private HashMap<String, String> mentionIds;
    private ImageView shareIcon;
    private ImageView reportIcon;
    /**
     * These three stay null or empty until a like or a new comment changes them; if any is
     * non-empty, onBackPressed returns them to the calling activity.
     */
    private String likeCountUpdate;
    private String commentCountUpdate;
    private String likedByUser;
    private CommentAdapter commentAdapter;

    private boolean isAppInstalled(Context context, String packageName) {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so postId is already read from the arguments when the detail view
        // is tracked.
        TrackingUtils.track(this, TrackingUtils.createEvent("103", "detail", postId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with request code 0 is handled, and only when it carries both a
        // type and comment data.
        if (requestCode == 0 && Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return;
            }

            String type = data.getStringExtra("type");
            String commentData = data.getStringExtra("KEY_EXTRA_DATA");
            if (!StringUtils.isEmpty(type) && !StringUtils.isEmpty(commentData)) {
                if (KEY_COMMENT_SUCCESS.equals(type)) {
                    // Comment posted successfully.
                    onCommentPosted(commentData);
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // With nothing changed the back press gets the default handling and no result is set.
        if (StringUtils.isEmpty(likeCountUpdate) && StringUtils.isEmpty(commentCountUpdate)
                && StringUtils.isEmpty(likedByUser)) {
            return super.onBackPressed();
        }

        // Only the values that changed are put as extras, so the caller can tell which counts to
        // update.
        Intent data = new Intent();
        data.putExtra("type", KEY_UPDATE_POST);
        if (!StringUtils.isEmpty(likeCountUpdate)) {
            data.putExtra(KEY_LIKE_COUNT, likeCountUpdate);
        }

        if (!StringUtils.isEmpty(commentCountUpdate)) {
            data.putExtra(KEY_COMMENT_COUNT, commentCountUpdate);
        }

        if (!StringUtils.isEmpty(likedByUser)) {
            data.putExtra(KEY_POST_LIKED_BY_USER, likedByUser);
        }

        // The result is set on the hosting activity before the default back handling runs.
        getActivity().setResult(Activity.RESULT_OK, data);
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // KEY_EXTRA_DATA carries the post id; shareEnabled defaults to false when the argument is
        // absent.
        if (getArguments() != null) {
            postId = getArguments().getString("KEY_EXTRA_DATA", "");
            shareEnabled = getArguments().getBoolean("shareEnabled", false);
        }

        // Without a post id the activity is finished and set-up stops here, so the view model, the
        // date format and the first load are skipped.
        if (StringUtils.isEmpty(postId)) {
            LogUtils.Logger.log(TAG, "Detail screen data not available");
            getActivity().finish();
            return;
        }

        Analytics.tracker.logView("post", postId, "postDetail");

        // Required for onCreateOptionsMenu to be called, which adds the share item.
        setHasOptionsMenu(true);
        // A retained fragment keeps the same instance across configuration changes, so postTask,
        // post and comments survive them and onCreate does not run again.
        setRetainInstance(true);
        // The view model is scoped to the activity, so the report dialog and this fragment see the
        // same selected item.
        viewModel = ViewModelProviders.of(getActivity()).get(ReportViewModel.class);

        // Parses TimeStampCreated values as UTC in a fixed locale, so parsing does not depend on
        // the device's zone or language.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Load comments
        loadComments(true, true, loadLimit);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu item id 77 is also the permission request code used for sharing; both paths lead to
        // sharePostWithPermission.
        if (shareEnabled) {
            MenuItem item = menu.add(Menu.NONE, 77,
                    Menu.NONE, Localizer.getString("general_action_share"));

            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_holo_share,
                    Localizer.getColor("navigationColor")));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the views are looked up and styled here; the post's content is filled in later by
        // bindPost when the task delivers it.
        View view = inflater.inflate(R.layout.layout_post_detail, container, false);

        likeDetailText = (TextView) view.findViewById(R.id.tv_like_detail);
        likeDetailIcon = (ImageView) view.findViewById(R.id.iv_like_detail);
        profileImage = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
        initialsText = (TextView) view.findViewById(R.id.tv_initial);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        postText = (MelvovioTextView) view.findViewById(R.id.tv_post_text);
        postImage = (ImageView) view.findViewById(R.id.iv_post_image);
        likeView = view.findViewById(R.id.view_like);
        likeIcon = (ImageView) view.findViewById(R.id.iv_like);
        likeCountText = (TextView) view.findViewById(R.id.tv_like);
        replyView = view.findViewById(R.id.view_reply);
        replyIcon = (ImageView) view.findViewById(R.id.iv_reply);
        replyCountText = (TextView) view.findViewById(R.id.tv_reply);
        shareIcon = (ImageView) view.findViewById(R.id.iv_share);
        shareView = view.findViewById(R.id.ll_share);
        postTypeIcon = (ImageView) view.findViewById(R.id.iv_post_type);
        reportIcon = (ImageView) view.findViewById(R.id.iv_report_abuse_post);
        postTimeText = (TextView) view.findViewById(R.id.tv_post_time);
        commentsHeader = (TextView) view.findViewById(R.id.tv_comments);
        commentsList = (RecyclerView) view.findViewById(R.id.rv_comments);
        locationText = (TextView) view.findViewById(R.id.tv_location);
        imageTextView = view.findViewById(R.id.view_post_image_text);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.view_swipe_refresh);


        // These modes are the same ones the click listener switches on. The custom mode, mentions,
        // is added in bindPost only when the post has mentions.
        postText.setModeType(MelvovioTextView.MODE_CONTACT);
        // Link and hashtag detection are enabled as well, alongside contact mode.
        postText.setModeType(MelvovioTextView.MODE_LINK);
        postText.setModeType(MelvovioTextView.MODE_HASHTAG);
        // Each detected span reports its mode, its text and its character range, and the switch
        // below routes the span by mode.
        postText.setClickListener(new MelvovioTextView.OnLinkClickListener() {

            @Override
            public void onLinkClick(Context context, int type, String text, int start, int end) {
                // A span with empty text shows a generic error toast instead of opening anything.
                if (StringUtils.isEmpty(text)) {
                    Toast.makeText(context,
                            Localizer.getString("general_alert_message_something_wrong"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                switch (type) {
                    case MelvovioTextView.MODE_LINK: {
                        // Link
                        openLink(text);
                        break;
                    }

                    case MelvovioTextView.MODE_CONTACT: {
                        LinkUtils.openContact(getActivity(), text.trim());
                        break;
                    }

                    // The hashtag text is trimmed and its first character is dropped before
                    // lookup; for example "#expo" becomes "expo".
                    case MelvovioTextView.MODE_HASHTAG: {
                        // Hashtag
                        openSocialPost(text.trim().substring(1));
                        break;
                    }

                    // The start offset is passed on, and openMention rejects a negative offset.
                    case MelvovioTextView.MODE_CUSTOM: {
                        // Mention
                        openMention(text.trim(), start);
                        break;
                    }
                }
            }
        });

        ViewUtils.applyFont((ViewGroup) view);

        // Stored in a field because the comment adapter, built later in showComments, needs the
        // same colour.
        textColor = Localizer.getColor("textcolor");
        initialsText.setTextColor(textColor);
        nameText.setTextColor(textColor);
        postText.setTextColor(textColor);
        likeCountText.setTextColor(textColor);
        replyCountText.setTextColor(textColor);
        postTimeText.setTextColor(textColor);
        commentsHeader.setTextColor(textColor);
        locationText.setTextColor(textColor);

        // The image and report icon get their click handlers here; the like, reply, share and name
        // views get theirs in bindPost and bindLikeSection.
        postImage.setOnClickListener(this);
        String imageText = Localizer.getString("general_label_image");
        profileImage.setContentDescription(imageText);
        postImage.setContentDescription(imageText);
        postTypeIcon.setContentDescription(imageText);
        shareIcon.setContentDescription(Localizer.getString("general_action_share"));
        reportIcon.setContentDescription(imageText);
        reportIcon.setOnClickListener(this);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets a fixed light grey background behind the whole detail layout.
        view.setBackgroundColor(Color.parseColor("#eeeeee"));

        // The like-detail text and heart icon use the theme's overlay colour, not the general text
        // colour.
        int actionImageOverlayColor = Localizer.getColor("actionImageOverlayColor");
        likeDetailText.setTextColor(actionImageOverlayColor);

        Drawable icon = ViewUtils.getTintedDrawable(getContext(), R.drawable.liked, actionImageOverlayColor);
        likeDetailIcon.setImageDrawable(icon);

        // Pull-to-refresh goes to onRefresh, which reloads both the post and the first page of
        // comments.
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops the task's callbacks from reaching the UI as results; onCancelled still
        // runs and checks the weak reference.
        if (postTask != null) {
            postTask.cancel(true);
            postTask = null;
        }

        // With the list gone, the adapter reports zero items and reloadComments returns at once.
        comments = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 77 is the share action added in onCreateOptionsMenu; it does nothing until a post
        // has been bound.
        if (item.getItemId() == 77) {
            // Share post.
            if (post == null) {
                return super.onOptionsItemSelected(item);
            }

            // Sharing needs a logged-in session; otherwise the login prompt from the base fragment
            // is shown.
            if (isLoggedIn()) {
                sharePostWithPermission(post);
            } else {
                showLoginRequired();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 77 matches the request made in sharePostWithPermission; the share resumes with the
        // stored pendingPost only if the first permission was granted.
        if (requestCode == 77) {
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                sharePost(pendingPost);
            }
            pendingPost = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Several views also carry the post record as a tag, but the
        // handlers use the post field instead.
        switch (v.getId()) {

            // The profile picture container and the name both open the poster's profile.
            case R.id.ll_profile_picture:
            case R.id.tv_name: {
                if (post == null) {
                    return;
                }

                openProfile(post);
                break;
            }

            case R.id.iv_post_image: {
                // Post image.
                openPostImage(post);
                break;
            }

            // Liking needs a network connection and a logged-in user; the like view is clickable
            // only for posts that are not from social sources.
            case R.id.view_like: {
                if (post == null) {
                    return;
                }

                if (isLoggedIn()) {
                    likePost(post);
                } else {
                    showLoginRequired();
                }
                break;
            }

            // Opens the comment screen for this post; a posted comment comes back through
            // onActivityResult.
            case R.id.view_reply: {
                if (post == null) {
                    return;
                }

                if (isLoggedIn()) {
                    openCommentScreen(post);
                } else {
                    showLoginRequired();
                }

                break;
            }

            case R.id.ll_share: {
                if (post == null) {
                    return;
                }

                if (isLoggedIn()) {
                    sharePostWithPermission(post);
                } else {
                    showLoginRequired();
                }

                break;
            }

            // Puts the post into the shared view model and opens the report dialog for it.
            case R.id.iv_report_abuse_post: {
                viewModel.setSelectedItem(post);
                new ReportAbuseDialog(getActivity(), viewModel.getSelectedItem(), this)
                        .show();
                break;
            }

            // The social bar is shown and wired only for twitter, facebook and instagram posts, by
            // bindSocialBar.
            case R.id.view_on_social: {
                onSocialBarClicked(post);
                break;
            }

            // The "X and N others" line opens the list of users who liked this post.
            case R.id.tv_like_detail: {
                if (post == null) {
                    return;
                }

                openLikedByList(post.fields.get("PostId"));
            }

        }
    }

    @Override
    public void onRefresh() {
        // A refresh resets paging to the first page and forces a new task that rebinds the post
        // too. The spinner is hidden at once, not when loading ends.
        loadLimit = 0;
        loadComments(true, true, loadLimit);
        swipeRefresh.setRefreshing(false);
    }

    private boolean isLoggedIn() {
        // Login state comes from the session store for this fragment's context.
        return UserSession.isLoggedIn(getContext());
    }

    /**
     * Paging step. The current number of comments is sent as the limit, and neither the post nor
     * the progress is shown again. The result replaces the whole list, because onPostExecute
     * always passes clearExisting true. Returns at once after onDestroy has nulled the list.
     */
    private void reloadComments() {
        if (comments == null) {
            return;
        }

        loadLimit = comments.size();
        loadComments(false, false, loadLimit);
    }

    /**
     * An already running task is cancelled and replaced when the load is forced or asks for a
     * different limit; a non-forced request with the same limit is dropped. For example, a task
     * loading 20 followed by a paging call with limit 20 is skipped, while a call with 25 restarts
     * the load.
     */
    private void loadComments(boolean showForceLoadProgress, boolean showPost, int commentsLimit) {
        if (postTask != null) {
            if (showForceLoadProgress || commentsLimit != postTask.getLimit()) {
                postTask.cancel(true);
                postTask = null;
            } else {
                LogUtils.Logger.log(TAG, "Skipping ");
                return;
            }

        }

        // The new task holds the fragment weakly, so it does not keep a closed screen alive.
        postTask = new PostDetailTask(this, showPost, commentsLimit);
        postTask.execute(postId);
    }

    /**
     * Runs the loads off the main thread: the post travels to the UI as progress, and the comment
     * list arrives as the result.
     */
    private static class PostDetailTask extends AsyncTask<String, DataRecord, List<DataRecord>> {

        private WeakReference<PostDetailFragment> fragmentRef;
        /**
         * When true, the post is fetched and published before the comments; paging loads pass
         * false and only fetch comments.
         */
        private boolean showPostFirst;
        private int commentLimit;

        private PostDetailTask(PostDetailFragment fragment, boolean fetchPostFirst, int limit) {
            this.fragmentRef = new WeakReference<PostDetailFragment>(fragment);
            this.showPostFirst = fetchPostFirst;
            this.commentLimit = limit;
        }

        @Override
        protected List<DataRecord> doInBackground(String... params) {

            // When the fragment has already been collected the task does nothing, and
            // onPostExecute then logs and returns.
            if (fragmentRef.get() == null) {
                return null;
            }

            // The feed settings row for the current event is read on each run. The value "1"
            // disables likes or comments, and a missing value defaults to "0", which leaves them
            // enabled.
            DataRecord settings = Database.getFirst("activityfeedsettings", "eventid",
                    EventConfig.getInstance().getEventId());
            // Disable likes?
            String disable_likes = settings.getOrDefault("disable_likes", "0");
            fragmentRef.get().likesDisabled = "1".equals(disable_likes);

            // Disable comments?
            String disable_comments = settings.getOrDefault("disable_comments", "0");
            fragmentRef.get().commentsDisabled = "1".equals(disable_comments);

            // Fetch the post first.
            if (showPostFirst) {
                // The post is published even when the fetch returns null; onProgressUpdate ignores
                // null records.
                DataRecord postRecord = new ActivityFeedApi()
                        .fetchPost(fragmentRef.get().getContext().getApplicationContext(), params[0]);
                publishProgress(postRecord);
            }

            // A cancel after the post fetch skips the comment request entirely.
            if (isCancelled()) {
                return null;
            }

            // Comments
            return new ActivityFeedApi().fetchComments(fragmentRef.get()
                    .getContext().getApplicationContext(), params[0], String.valueOf(commentLimit));
        }

        /**
         * Lets loadComments tell whether a new request repeats the limit of the one already
         * running.
         */
        public int getLimit() {
            return commentLimit;
        }

        @Override
        protected void onProgressUpdate(DataRecord... values) {
            super.onProgressUpdate(values);

            // A null post record or a collected fragment leaves the loading screen as it is.
            if (fragmentRef.get() == null || values[0] == null) {
                LogUtils.Logger.log("TC: ActivityFeedFragment", "Post Details UI Or Details not available");
                return;
            }

            fragmentRef.get().bindPost(values[0]);
        }

        @Override
        protected void onPostExecute(List<DataRecord> comments) {
            super.onPostExecute(comments);

            if (fragmentRef.get() == null) {
                LogUtils.Logger.log("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }

            fragmentRef.get().showComments(comments, true);
        }

        @Override
        protected void onCancelled(List<DataRecord> dataRecords) {
            super.onCancelled(dataRecords);

            if (fragmentRef.get() == null) {
                LogUtils.Logger.log("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }

            fragmentRef.get().showComments(dataRecords, true);
        }
    }

    /**
     * Null or empty input is ignored and the current list is left on screen, so a refresh that
     * returns nothing keeps the old comments. Only non-empty data shows the header and creates the
     * adapter.
     */
    private void showComments(List<DataRecord> comments, boolean clearExisting) {
        if (comments == null || comments.isEmpty()) {
            return;
        }

        commentsHeader.setVisibility(View.VISIBLE);

        // The list is created on first use; it is also set back to null in onDestroy.
        if (this.comments == null) {
            this.comments = new ArrayList<>();
        }

        if (clearExisting) {
            this.comments.clear();
        }

        this.comments.addAll(comments);

        // The layout manager, adapter and paging listener are attached only once; later calls just
        // notify the adapter of the new contents.
        if (commentAdapter == null) {

            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            commentsList.setLayoutManager(layoutManager);
            commentsList.setNestedScrollingEnabled(false);
            commentAdapter = new CommentAdapter(this, textColor);
            commentsList.setAdapter(commentAdapter);
            commentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Only a user drag arms paging, so scroll events from layout changes or from
                    // new data do not trigger loads.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        scrolledByUser = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Only downward scrolls are checked for reaching the end.
                    if (dy > 0) {
                        //check for scroll down
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                        if (scrolledByUser) {
                            // The end is reached when the first visible position plus the visible
                            // count covers all items. For example, first 15, visible 5 and total
                            // 20 give 20 >= 20, so reloadComments asks for 20 comments.
                            if (firstVisiblePosition + visibleItemCount >= totalItemCount) {
                                scrolledByUser = false;
                                reloadComments();
                            }
                        }
                    }
                }
            });
        } else {
            commentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the post locally after a comment is posted elsewhere; it needs a bound post with a
     * ReplyCount.
     */
    private void onCommentPosted(String commentData) {
        if (post == null) {
            return;
        }

        String replyCount = post.fields.get("ReplyCount");
        if (StringUtils.isEmpty(replyCount)) {
            return;
        }

        try {
            // Parsing happens before any change, so a count that is not a number leaves the post,
            // the counter and the list untouched.
            int size = Integer.parseInt(replyCount);
            // For example, a ReplyCount of "3" becomes "4" in both the record and the counter
            // text.
            size += 1;
            post.fields.put("ReplyCount", String.valueOf(size));
            replyCountText.setText(String.valueOf(size));
            replyIcon.setAlpha(0.2f);
            // The new comment is parsed from the returned data and appended without clearing, so
            // it shows right away at the end of the list.
            DataRecord record = new ActivityFeedApi().parseComment(commentData);
            List<DataRecord> commentsList = new ArrayList<>();
            commentsList.add(record);
            showComments(commentsList, false);
            // Saved so that onBackPressed reports the new comment count to the caller.
            commentCountUpdate = post.fields.get("ReplyCount");
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Runs the like toggle on a new plain thread; the callback receives the record before and
     * after the toggle.
     */
    private void runAsync(final Context context, final DataRecord data, final ActivityFeedApi.Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ActivityFeedApi().toggleLike(context, data, callback);
            }
        }).start();
    }

    private void likePost(DataRecord data) {
        // Without a connection, a toast is shown and no request is made.
        if (!NetworkUtils.isConnected()) {
            Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        // The application context is passed so the request does not hold on to the activity.
        runAsync(getContext().getApplicationContext(), data, new ActivityFeedApi.Callback() {
            @Override
            public void onComplete(Object original, Object updated) {
                // A result missing either record, or one that is not a DataRecord, is ignored.
                if (original == null || updated == null) {
                    return;
                }

                DataRecord originalPost = null;
                if (original instanceof DataRecord) {
                    originalPost = (DataRecord) original;
                }

                if (updated instanceof DataRecord) {
                    DataRecord updatedPost = (DataRecord) updated;
                    if (originalPost == null || updatedPost == null) {
                        return;
                    }

                    // Copy over the values to the original object.
                    originalPost.fields.put("Like", updatedPost.fields.get("Like"));
                    // Copying into the original keeps the bound post record in step with the
                    // server, so later binds and shares see the new like state.
                    originalPost.fields.put("LikeCount", updatedPost.fields.get("LikeCount"));
                    originalPost.fields.put("LastLike", updatedPost.fields.get("LastLike"));

                    // Saved for the result that onBackPressed returns to the calling screen.
                    likedByUser = updatedPost.fields.get("Like");
                    likeCountUpdate = updatedPost.fields.get("LikeCount");
                    bindLikeSection(originalPost);
                }
            }
        });
    }

    private void openCommentScreen(DataRecord post) {
        // Screen type 1 with the post id; the title is the localized comment action.
        openScreen(1, Localizer.getString("activityfeed_action_comment"), post.fields.get("PostId"));
    }

    private void sharePostWithPermission(DataRecord post) {
        // When the storage permission is still needed, the post is parked and the share resumes
        // from onRequestPermissionsResult with request code 77.
        if (DownloadPermission.isRequestNeeded(getActivity())) {
            // Kept so the share can continue once the permission is granted.
            pendingPost = post;
            DownloadPermission.request(getActivity(), 77);
        } else {
            sharePost(post);
        }
    }

    private void sharePost(DataRecord post) {
        // The share is logged against this screen's postId, not the id inside the shared record.
        Analytics.tracker.logAction("share", "post", postId);
        String imageUrl = "";
        // An image is shared only for posts of Type "picture"; other posts share with an empty
        // image URL.
        String type = post.fields.get("Type");
        if (!StringUtils.isEmpty(type)) {
            if ("picture".equals(type)) {
                imageUrl = post.fields.get("PostImage");
            }
        }

        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }

        // The URL template is filled with the event id and the post id; String.format ignores the
        // extra empty argument.
        String url = String.format(UrlUtils.buildUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"), EventConfig.getInstance().getEventId(),
                post.get("PostId"), "");

        // The share task gets this fragment, the URL, the image-and-text view and the post record,
        // and runs with the image URL as its input.
        shareTask = new ShareUtils.ShareTask(this, url, imageTextView, post);
        shareTask.execute(imageUrl);
    }


    private void bindPost(DataRecord data) {
        // Nothing is bound until the fragment has a view; a post that arrives earlier is dropped.
        if (data == null || getView() == null) {
            return;
        }

        // The content is shown and the loading indicator hidden on the first successful bind.
        getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
        post = data;
        String firstName = data.fields.get("FirstName");
        String lastName = data.fields.get("name");

        // Mentions.
        String mentionsStr = data.fields.get("Mentions");
        // Each entry in the Mentions JSON becomes a pattern of "@" plus FirstName and name joined
        // by "_", with spaces turned into "_". For example FirstName "X" and name "Y Z" give
        // "@X_Y_Z", and a name-only entry gives "@Y".
        if (!StringUtils.isEmpty(mentionsStr)) {
            try {
                JSONArray mentionsArr = new JSONArray(mentionsStr);
                int length = mentionsArr.length();
                if (length > 0) {
                    // The map is created before the loop, so a JSONException partway through keeps
                    // the entries added so far but skips setting the custom pattern.
                    mentionIds = new HashMap<>(length);
                    ArrayList<String> mentionPatterns = new ArrayList<>(length);

                    for (int index = 0; index < length; index++) {
                        JSONObject jsonObj = mentionsArr.getJSONObject(index);

                        StringBuilder mentionsBuilder = new StringBuilder();
                        String mentionFN = jsonObj.optString("FirstName");
                        if (!StringUtils.isEmpty(mentionFN)) {
                            mentionsBuilder.append("@").append(mentionFN);
                        }

                        String mentionLN = jsonObj.optString("name");
                        if (!StringUtils.isEmpty(mentionLN)) {
                            if (StringUtils.isEmpty(mentionsBuilder.toString())) {
                                mentionsBuilder.append("@");
                            } else {
                                mentionsBuilder.append("_");
                            }
                            mentionsBuilder.append(mentionLN);
                        }

                        // Replace space with _
                        String mention = mentionsBuilder.toString().replaceAll(" ", "_");
                        mentionPatterns.add(mention);
                        // Two mentions that build the same pattern share one entry, and the later
                        // id replaces the earlier one.
                        mentionIds.put(mention, jsonObj.optString("id"));
                    }

                    if (!mentionPatterns.isEmpty()) {
                        // Custom mode is added next to the three modes set in onCreateView, and
                        // the mention patterns are what it matches.
                        postText.setModeType(MelvovioTextView.MODE_CUSTOM);
                        postText.setCustomPattern(mentionPatterns);
                    }
                }
            } catch (JSONException e) {
            }
        }

        // Profile picture.
        String imageUrl = data.fields.get("imageurl");
        // The poster's picture or initials are bound the same way as in the comment rows.
        if (StringUtils.isEmpty(imageUrl)) {
            profileImage.setVisibility(View.GONE);
            initialsText.setVisibility(View.VISIBLE);
            initialsText.setText(StringUtils.getInitials(firstName, lastName));
        } else {
            profileImage.setVisibility(View.VISIBLE);
            initialsText.setVisibility(View.GONE);
            ImageLoader.loadWithPlaceholder(profileImage, imageUrl, R.drawable.icon_exhibitors);
        }

        // Name
        View nameParent = getView().findViewById(R.id.ll_profile_picture);
        // The profile-picture container and the name both carry the record and route to
        // openProfile through onClick.
        nameParent.setOnClickListener(this);
        nameParent.setTag(data);

        // The name follows the same rule as the comment rows: "First Last", with UserName as the
        // fallback.
        StringBuilder builder = new StringBuilder();
        if (!StringUtils.isEmpty(firstName)) {
            builder.append(firstName).append(" ");
        }

        if (!StringUtils.isEmpty(lastName)) {
            builder.append(lastName);
        }

        if (StringUtils.isEmpty(builder.toString())) {
            String userName = data.getOrDefault("UserName", "");
            if (!StringUtils.isEmpty(userName)) {
                builder.append(userName);
            }
        }

        nameText.setText(builder);
        nameText.setOnClickListener(this);
        nameText.setTag(data);

        // Post text
        String postTextStr = data.fields.get("PostText");
        if (StringUtils.isEmpty(postTextStr)) {
            postText.setVisibility(View.GONE);
        } else {
            postText.setVisibility(View.VISIBLE);
            // The post text is HTML-decoded before display; unlike comments, it is not linkified
            // here, because the text view detects spans itself.
            String text = StringUtils.decodeHtml(postTextStr);
            // Any "&#39;" still present after decodeHtml is turned into an apostrophe.
            if (text.contains("&#39;")) {
                text = text.replace("&#39;", "'");
            }

            postText.setText(text);
        }

        // Post Image
        imageUrl = "";
        // Only posts of Type "picture" show an image; for any other type the image view is hidden.
        String type = data.fields.get("Type");
        if (!StringUtils.isEmpty(type)) {
            if ("picture".equals(type)) {
                imageUrl = data.fields.get("PostImage");
            }
        }

        if (StringUtils.isEmpty(imageUrl)) {
            postImage.setVisibility(View.GONE);
        } else {

            // The target size is the screen width minus 40dp, used when a tall image is loaded
            // resized.
            int width = getResources().getDisplayMetrics().widthPixels
                    - DisplayUtils.dpToPx(40);
            postImage.setVisibility(View.VISIBLE);

            String width_social = data.fields.get("width");
            String height_social = data.fields.get("height");

            // Without both dimensions the image is loaded at its natural size.
            if (StringUtils.isEmpty(width_social) || StringUtils.isEmpty(height_social)) {
                ImageLoader.load(postImage, imageUrl);
            } else {
                int imgWidth = 0;
                int imgHeight = 0;
                // A parse failure resets the width to 0. If the width fails, the height is still
                // 0, and if only the height fails, both are 0; either case falls through to a
                // plain load.
                try {
                    imgWidth = Integer.parseInt(width_social);
                    imgHeight = Integer.parseInt(height_social);

                } catch (NumberFormatException ex) {
                    imgWidth = 0;
                }

                if (imgHeight == 0 && imgWidth == 0) {
                    ImageLoader.load(postImage, imageUrl);
                } else {

                    // Wider-than-tall images load as they are; tall or square ones are resized to
                    // a square the width of the target. For example, 1080x720 loads plainly, while
                    // 720x1080 loads as width by width.
                    if (imgWidth > imgHeight) {
                        ImageLoader.load(postImage, imageUrl);
                    } else {
                        ImageLoader.loadResized(postImage, imageUrl, width, width);
                    }
                }
            }

            postImage.setTag(data);
            postImage.setOnClickListener(this);
        }

        // Location is URL-decoded for display; if decoding fails, the raw text is shown.
        String location = data.getOrDefault("Location", "");
        if (StringUtils.isEmpty(location)) {
            locationText.setVisibility(View.GONE);
        } else {
            try {
                location = URLDecoder.decode(location, "UTF-8");
            } catch (Exception e) {
            }

            locationText.setVisibility(View.VISIBLE);
            locationText.setText(location);
        }

        // Likes are bound through the same method the like callback uses after a toggle.
        bindLikeSection(data);

        String sourceType = data.getOrDefault("SourceType", "");
        // The reply section is hidden when comments are disabled in the settings or the post has
        // no ReplyCount.
        if (commentsDisabled) {
            replyView.setVisibility(View.GONE);
        } else {
            String commentsCount = data.fields.get("ReplyCount");
            if (StringUtils.isEmpty(commentsCount)) {
                replyView.setVisibility(View.GONE);
            } else {
                replyView.setVisibility(View.VISIBLE);
                // For posts from social sources the count is shown, but the view cannot be tapped.
                switch (sourceType) {
                    case "twitter":
                    case "instagram":
                    case "facebook": {
                        replyView.setEnabled(false);
                        replyView.setOnClickListener(null);
                        break;
                    }

                    default: {
                        replyView.setEnabled(true);
                        replyView.setOnClickListener(this);
                        break;
                    }
                }

                replyView.setTag(data);
                replyIcon.setAlpha(0.2f);
                replyCountText.setText(commentsCount);
                // Screen readers hear the localized "users commented" message with the count
                // filled in.
                replyView.setContentDescription(String.format(Localizer.getString("activityfeed_message_users_commented"), commentsCount));
                replyIcon.setContentDescription(Localizer.getString("activityfeed_action_comment"));
            }

        }

        // The share view follows the shareEnabled argument, like the menu item.
        if (shareEnabled) {
            shareView.setVisibility(View.VISIBLE);
            shareView.setTag(data);
            shareView.setOnClickListener(this);
        } else {
            shareView.setVisibility(View.GONE);
        }

        String timeStampStr = data.fields.get("TimeStampCreated");
        // dateFormat is null until onCreate has run; the time is hidden in that case.
        if (StringUtils.isEmpty(timeStampStr) || dateFormat == null) {
            postTimeText.setVisibility(View.GONE);
        } else {
            try {
                Date date = dateFormat.parse(timeStampStr);
                String timeString = TimeUtils.getTimeAgo(date.getTime());
                postTimeText.setVisibility(View.VISIBLE);
                postTimeText.setText(timeString);
            } catch (ParseException e) {
                postTimeText.setVisibility(View.GONE);
            }
        }

        // The type icon is tinted with the overlay colour and chosen by SourceType; unknown
        // sources get the message icon.
        int actionImageOverlayColor = Localizer.getColor("actionImageOverlayColor");
        if (StringUtils.isEmpty(sourceType)) {
            // Its a message.
            postTypeIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_activity_message, actionImageOverlayColor));
        } else {
            // Check for sources.
            switch (sourceType) {
                case TYPE_SPEAKER: {
                    postTypeIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_post_speaker, actionImageOverlayColor));
                    break;
                }
                case TYPE_ATTENDEE: {
                    postTypeIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_post_attendee, actionImageOverlayColor));
                    break;
                }

                case "twitter": {
                    postTypeIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_activity_twitter, actionImageOverlayColor));
                    // Social sources also show the coloured "open on" bar that links back to the
                    // original post.
                    bindSocialBar(sourceType);
                    break;
                }

                case "facebook": {
                    postTypeIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_activity_facebook, actionImageOverlayColor));
                    bindSocialBar(sourceType);
                    break;
                }

                case "organizer": {
                    postTypeIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_activity_news, actionImageOverlayColor));
                    break;
                }

                case "instagram": {
                    postTypeIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_activity_instagram, actionImageOverlayColor));
                    bindSocialBar(sourceType);
                    break;
                }

                default: {
                    postTypeIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_activity_message, actionImageOverlayColor));
                    break;
                }
            }
        }
    }

    /**
     * Opens the full-screen image viewer. When both name parts are empty, UserName is passed as
     * the first name.
     */
    private void openPostImage(DataRecord post) {

        Analytics.tracker.logAction("showpicture", "post", postId);
        String firstName = post.fields.get("FirstName");
        String lastName = post.fields.get("name");

        if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
            firstName = post.getOrDefault("UserName", "");
        }

        String imageUrl = "";
        String type = post.fields.get("Type");
        if (!StringUtils.isEmpty(type)) {
            if ("picture".equals(type)) {
                imageUrl = post.fields.get("PostImage");
            }
        }

        Intent data = new Intent();
        data.putExtra("KEY_FIRST_NAME", firstName);
        data.putExtra("KEY_LAST_NAME", lastName);
        data.putExtra("KEY_PROFILE_URL", post.fields.get("imageurl"));
        // The image URL extra is added only for picture posts; the profile URL is always passed.
        if (!StringUtils.isEmpty(imageUrl)) {
            data.putExtra("KEY_IMAGE_URL", imageUrl);
        }

        ActivityLauncher.launch(getActivity(), data, ActivityLauncher.IMAGE_VIEWER, " ",
                ActivityLauncher.LaunchType.Activity, true);
    }

    /**
     * Launches the liked-by list with type 1 and the post id from the record.
     */
    private void openLikedByList(String postId) {
        Intent data = new Intent();
        data.putExtra("type", 1);
        data.putExtra("KEY_EXTRA_DATA", postId);
        ActivityLauncher.launch(getActivity(), data, ActivityLauncher.LIKES_LIST, Localizer.getString("activityfeed_title_likedby"),
                ActivityLauncher.LaunchType.Activity, true);
    }

    /**
     * An empty URL or a missing connection shows a toast; otherwise the trimmed URL is opened
     * through LinkUtils.
     */
    private void openLink(String url) {
        if (StringUtils.isEmpty(url)) {
            Toast.makeText(getContext(), Localizer.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetworkUtils.isConnected()) {
            Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        LinkUtils.openUrl(this, url.trim(), "");
    }

    /**
     * Routes a hashtag by the post's source: twitter opens the hashtag page, facebook opens the
     * post itself by its id and ignores the tag, and any other source opens the in-app hashtag
     * feed.
     */
    private void openSocialPost(String hashtag) {
        if (StringUtils.isEmpty(hashtag)) {
            Toast.makeText(getContext(), Localizer.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetworkUtils.isConnected()) {
            Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }

        // find the social type
        String sourceType = post.fields.get("SourceType");
        if (StringUtils.isEmpty(sourceType)) {
            openHashtagScreen(hashtag);
        } else {
            switch (sourceType) {
                case "twitter": {
                    openTwitterHashtag(hashtag);
                    break;
                }

                case "facebook": {
                    openFacebookPostFromId(hashtag);
                    break;
                }

                default: {
                    openHashtagScreen(hashtag);
                    break;
                }
            }
        }
    }

    /**
     * The in-app feed is opened with the KEY_SOURCE_HASHTAG type and the tag without its leading
     * character.
     */
    private void openHashtagScreen(String hashtag) {
        Intent data = new Intent();
        data.putExtra("type", "KEY_SOURCE_HASHTAG");
        data.putExtra("KEY_EXTRA_DATA", hashtag);
        ActivityLauncher.launch(getActivity(), data, HashtagFeedFragment.class.getCanonicalName(),
                Localizer.getString("attendee_title_detail"),
                ActivityLauncher.LaunchType.Activity, true);
    }

    /**
     * Both branches end in openLink with the same hashtag URL; the first also sets the
     * external-launch preference.
     */
    private void openTwitterHashtag(String hashtag) {
        String twitterLink = "https://twitter.com/hashtag/" + hashtag;

        if (isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
            ActionUtils.Prefs.setExternalLaunch(getContext(), Boolean.TRUE);
            Intent twitter;
            twitter = new Intent(Intent.ACTION_VIEW);
            twitter.setPackage("com.twitter.android");
            twitter.setData(Uri.parse(twitterLink));
            openLink(twitterLink);
        } else {
            openLink(twitterLink);
        }
    }

    /**
     * A missing user name or status id opens nothing.
     */
    private void openTwitterStatus(String userName, String statusId) {
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(statusId)) {
            return;
        }

        String twitterLink = String.format("https://twitter.com/%1$s/status/%2$s", userName, statusId);

        if (isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
            ActionUtils.Prefs.setExternalLaunch(getContext(), true);
            Intent twitter;
            twitter = new Intent(Intent.ACTION_VIEW);
            twitter.setPackage("com.twitter.android");
            twitter.setData(Uri.parse(twitterLink));
            openLink(twitterLink);
        } else {
            openLink(twitterLink);
        }
    }

    /**
     * Needs at least two parts: the first fills the page segment of the link and the second the
     * post segment, and any further parts are ignored.
     */
    private void openFacebookPost(String[] postIdParts) {
        if (postIdParts == null || 2 > postIdParts.length) {
            return;
        }

        String fbLink = String.format("https://www.facebook.com/%1$s/posts/%2$s", postIdParts[0], postIdParts[1]);
        if (isAppInstalled(getContext().getApplicationContext(), "com.facebook.katana")) {
            ActionUtils.Prefs.setExternalLaunch(getContext(), true);
            Intent facebook;
            facebook = new Intent(Intent.ACTION_VIEW);
            facebook.setPackage("com.facebook.katana");
            facebook.setData(Uri.parse(fbLink));
            openLink(fbLink);
        } else {
            openLink(fbLink);
        }
    }

    /**
     * Splits the post's PostId on "_"; for example "12_34" gives page "12" and post "34". An id
     * with no underscore yields one part, so nothing opens. The pattern argument is not used.
     */
    private void openFacebookPostFromId(String pattern) {
        String postId = post.fields.get("PostId");
        if (StringUtils.isEmpty(postId)) {
            return;
        }

        String[] postIdParts = postId.split("_");
        openFacebookPost(postIdParts);
    }

    /**
     * The post's PostId is used as the status id and its UserName as the account; the pattern
     * argument is not used.
     */
    private void openTwitterStatusFromPost(String pattern) {
        String postId = post.fields.get("PostId");
        String userName = post.fields.get("UserName");
        openTwitterStatus(userName, postId);
    }

    /**
     * Opens the original post for facebook and twitter; instagram and other sources do nothing.
     */
    private void onSocialBarClicked(DataRecord post) {
        String sourceType = post.fields.get("SourceType");
        switch (sourceType) {
            case "facebook": {
                openFacebookPostFromId("");
                break;
            }

            case "twitter": {
                openTwitterStatusFromPost("");
                break;
            }

            case "instagram": {
                break;
            }
        }
    }

    /**
     * Only attendee and speaker posts with a RegistrantId open a profile; messages and social
     * posts do nothing.
     */
    private void openProfile(DataRecord post) {
        String sourceType = post.fields.get("SourceType");
        if (StringUtils.isEmpty(sourceType)) {
            // message.
            return;
        } else {
            switch (sourceType) {
                case TYPE_ATTENDEE:
                case TYPE_SPEAKER: {
                    // Attendee / Speaker
                    String userId = post.fields.get("RegistrantId");
                    if (StringUtils.isEmpty(userId)) {
                        return;
                    }

                    openAttendeeProfile(userId);
                }
            }
        }
    }

    private void openAttendeeProfile(String id) {
        Intent attendeeProfileIntent = new Intent();
        attendeeProfileIntent.putExtra("id", id);
        // The profile screen gets the registrant id as "id", with the localized attendee title.
        ActivityLauncher.launchDetail(getActivity(),
                attendeeProfileIntent, ActivityLauncher.ATTENDEE_DETAIL, Localizer.getString("attendee_title_detail"));
    }

    /**
     * Opens the comment screen with a screen type and the post id as its data.
     */
    private void openScreen(int type, String title, String data) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", type);
        intent.putExtra("KEY_EXTRA_DATA", data);
        ActivityLauncher.launch(getActivity(),
                intent, ActivityLauncher.COMMENT_SCREEN, title,
                ActivityLauncher.LaunchType.Activity, true);
    }

    /**
     * An empty mention or a negative offset shows an error toast. Facebook and twitter mentions
     * open the original post; other mentions open the mentioned user's profile.
     */
    private void openMention(String mention, int index) {
        if (StringUtils.isEmpty(mention) || index < 0) {
            Toast.makeText(getContext(), Localizer.getString("general_alert_message_something_wrong"),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // find the social type
        String sourceType = post.fields.get("SourceType");
        if (StringUtils.isEmpty(sourceType)) {
            // Custom mentions.
            openMentionProfile(mention, index);
        } else {
            switch (sourceType) {
                case "facebook": {
                    if (!NetworkUtils.isConnected()) {
                        Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    openFacebookPostFromId(mention);
                    break;
                }

                case "twitter": {
                    if (!NetworkUtils.isConnected()) {
                        Toast.makeText(getContext(), Localizer.getString("checkin_label_no_internet"),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    openTwitterStatusFromPost(mention);
                    break;
                }

                default: {
                    openMentionProfile(mention, index);
                    break;
                }
            }
        }
    }

    /**
     * Looks up the mention by the exact text the span matched, which must equal a pattern built in
     * bindPost.
     */
    private void openMentionProfile(String mention, int index) {
        String mentionId = null;
        if (mentionIds != null) {
            mentionId = mentionIds.get(mention);
        }

        if (StringUtils.isEmpty(mentionId)) {
            Toast.makeText(getContext(), Localizer.getString("general_alert_message_something_wrong"),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // When login is enabled and the user is not logged in, the profile is not opened and the
        // event is only logged.
        if (!UserSession.isLoggedIn(getContext())
                && UserSession.getLoginSetting(getContext()).equals("loginenabled")) {
            LogUtils.Logger.log("Leaderboard", "No permission for details");
        } else {
            Intent attendeeProfileIntent = new Intent();
            attendeeProfileIntent.putExtra("id", mentionId);
            ActivityLauncher.launchDetail(getActivity(),
                    attendeeProfileIntent, ActivityLauncher.ATTENDEE_DETAIL, Localizer.getString("attendee_title_detail"));
        }
    }

    /**
     * Shows and styles the social bar with the source's colour, label and icon; sources other than
     * the three handled keep its layout defaults.
     */
    private void bindSocialBar(String sourceType) {
        if (getView() == null) {
            return;
        }

        View socialBar = getView().findViewById(R.id.view_on_social);
        socialBar.setVisibility(View.VISIBLE);
        TextView socialText = (TextView) socialBar.findViewById(R.id.tv_social);
        ImageView socialIcon = (ImageView) socialBar.findViewById(R.id.iv_social);
        socialBar.setOnClickListener(this);

        switch (sourceType) {
            case "twitter": {
                socialBar.setBackgroundColor(ContextCompat
                        .getColor(getContext(), R.color.twitter));
                socialText.setText(Localizer.getString("news_action_open_twitter"));
                socialIcon.setImageDrawable(AppCompatResources
                        .getDrawable(getContext(), R.drawable.ic_share_twitter));
                break;
            }

            case "facebook": {
                socialBar.setBackgroundColor(ContextCompat
                        .getColor(getContext(), R.color.facebook));
                socialText.setText(Localizer.getString("news_action_open_facebook"));
                socialIcon.setImageDrawable(AppCompatResources
                        .getDrawable(getContext(), R.drawable.ic_share_facebook));
                break;
            }

            case "instagram": {
                socialBar.setBackgroundColor(ContextCompat
                        .getColor(getContext(), R.color.instagram));
                socialText.setText(Localizer.getString("news_action_open_instagram"));
                socialIcon.setImageDrawable(AppCompatResources
                        .getDrawable(getContext(), R.drawable.ic_share_instagram));
                break;
            }
        }
    }

    /**
     * Binds the like count, the like state of the icon and the "X and N others" line.
     */
    private void bindLikeSection(DataRecord data) {
        String sourceType = data.getOrDefault("SourceType", "");
        // Likes disabled in the settings hide the whole like section, and the like-detail line is
        // left as it is.
        if (likesDisabled) {
            // No likes.
            likeView.setVisibility(View.GONE);
        } else {
            String likeCount = data.fields.get("LikeCount");
            if (StringUtils.isEmpty(likeCount)) {
                likeView.setVisibility(View.GONE);
            } else {
                likeView.setVisibility(View.VISIBLE);
                switch (sourceType) {
                    case "twitter":
                    case "instagram":
                    case "facebook": {
                        likeView.setEnabled(false);
                        likeView.setOnClickListener(null);
                        break;
                    }

                    default: {
                        likeView.setEnabled(true);
                        likeView.setOnClickListener(this);
                        break;
                    }
                }

                likeView.setTag(data);
                likeCountText.setText(likeCount);
                likeView.setContentDescription(String.format(Localizer.getString("activityfeed_message_users_liked"), likeCount));
                likeIcon.setContentDescription(Localizer.getString("general_action_like"));
            }

            // Check this user has liked already.
            String like = data.fields.get("Like");
            // With likes enabled, the like view ends up visible even when LikeCount was empty
            // above.
            likeView.setVisibility(View.VISIBLE);
            // The icon is dimmed when there is no count or the user has not liked the post ("0"),
            // and shown fully at "1"; any other value leaves the alpha unchanged.
            if ((!StringUtils.isEmpty(likeCount) && "0".equals(like)) || StringUtils.isEmpty(likeCount)) {
                likeIcon.setAlpha(.2f);
            } else {
                if ("1".equals(like)) {
                    // Liked.
                    likeIcon.setAlpha(1f);
                }
            }

            // The detail line lives in the fragment view, so without a view only the like button
            // is updated.
            if (getView() == null) {
                return;
            }

            if (StringUtils.isEmpty(likeCount)) {
                getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
            } else {

                // The detail names the last liker and counts the rest. For example, LikeCount "5"
                // with a LastLike gives "<last> and 4 others" in the localized words, and "1"
                // gives just the name.
                String lastLikeUser = data.fields.get("LastLike");
                int likedBy = 0;
                try {
                    // A count that is not a number leaves likedBy at 0, which hides the detail
                    // line.
                    likedBy = Integer.valueOf(likeCount);
                } catch (NumberFormatException e) {
                }
                if (likedBy > 0 && !StringUtils.isEmpty(lastLikeUser)) {
                    getView().findViewById(R.id.view_detail).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.view_detail_separator).setVisibility(View.VISIBLE);
                    StringBuilder likeDetail = new StringBuilder();
                    likeDetail.append(lastLikeUser);
                    likedBy -= 1;
                    if (likedBy > 0) {
                        likeDetail.append(" ")
                                .append(Localizer.getString("activityfeed_label_and"))
                                .append(" ").append(likedBy).append(" ")
                                .append(Localizer.getString("activityfeed_label_others"));
                    }
                    likeDetailText.setText(likeDetail.toString());
                    likeDetailText.setOnClickListener(this);
                } else {
                    // No likes, for other people.
                    getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
                }
            }
        }
    }
}
