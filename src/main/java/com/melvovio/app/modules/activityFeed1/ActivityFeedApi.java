package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventConfig;
import com.melvovio.app.utils.LogUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import session.UserSession;

/**
 * The activity feed's calls to the event server. The fetches block, so they run off the main
 * thread.
 */
public class ActivityFeedApi {

    private static final String TAG = "TC : ActivityFeedApi";
    static final int COMMENTS_PAGE_SIZE = 10;

    public interface Callback {
        void onComplete(Object original, Object updated);
    }

    private String postUrl(Context context, String postId) {
        return UrlUtils.buildUrl(context, "activityfeed2/event/" + EventConfig.getInstance().getEventId() + "/post/" + postId);
    }

    private String userId(Context context) {
        return UserSession.getSession(context).getString("id", "");
    }

    /**
     * @return the post as the signed-in user sees it (Like is "1" when they liked it), or null when
     * the server does not hold it or cannot be reached
     */
    public DataRecord fetchPost(Context context, String postId) {
        try {
            JSONObject json = new JSONObject(UrlUtils.request(postUrl(context, postId) + "?userid=" + userId(context), null));
            return json.has("error") ? null : DataRecord.fromJson(json);
        } catch (Exception e) {
            LogUtils.Logger.e(TAG, "Post not loaded: " + e);
            return null;
        }
    }

    /**
     * @param limit the number of comments already shown; one page more is asked for
     * @return the comments from the first on, or null when they could not be loaded
     */
    public List<DataRecord> fetchComments(Context context, String postId, String limit) {
        try {
            int count = Integer.parseInt(limit) + COMMENTS_PAGE_SIZE;
            return DataRecord.fromJson(new JSONArray(UrlUtils.request(postUrl(context, postId) + "/comments?limit=" + count, null)));
        } catch (Exception e) {
            LogUtils.Logger.e(TAG, "Comments not loaded: " + e);
            return null;
        }
    }

    /**
     * Likes the post for the signed-in user, or takes the like back. The callback gets, on the
     * main thread, the post and the server's Like, LikeCount and LastLike (null on failure).
     */
    public void toggleLike(Context context, final DataRecord post, final Callback callback) {
        DataRecord updated = null;
        try {
            Map<String, String> form = new LinkedHashMap<>();
            form.put("userid", userId(context));
            form.put("name", StringUtils.formatName(UserSession.getSession(context).getString("firstname"), UserSession.getSession(context).getString("name")));
            JSONObject json = new JSONObject(UrlUtils.request(postUrl(context, post.get("PostId")) + "/like", form));
            updated = json.has("error") ? null : DataRecord.fromJson(json);
        } catch (Exception e) {
            LogUtils.Logger.e(TAG, "Like not sent: " + e);
        }
        final DataRecord result = updated;
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(post, result));
    }

    /**
     * Sends a report of abuse of the post or, when the record is a comment, of that comment.
     *
     * @return true when the server accepted it
     */
    public boolean report(Context context, DataRecord item) {
        try {
            Map<String, String> form = new LinkedHashMap<>();
            form.put("userid", userId(context));
            form.put("commentid", item.getOrDefault("CommentId", ""));
            JSONObject json = new JSONObject(UrlUtils.request(postUrl(context, item.get("PostId")) + "/report", form));
            return "200".equals(json.optString("status"));
        } catch (Exception e) {
            LogUtils.Logger.e(TAG, "Report not sent: " + e);
            return false;
        }
    }

    /**
     * @param json a comment as the comment screen hands it back
     */
    public DataRecord parseComment(String json) {
        try {
            return DataRecord.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return new DataRecord();
        }
    }
}
