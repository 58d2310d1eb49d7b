/*
 * Opens the post detail screen for seeded posts, likes and comments and checks the rendered post,
 * the comment list and each action it launches. Setup seeds three posts in event 1: p1 by an
 * attendee with a mention, a link, a hashtag, two likes and twelve comments; p2 a Twitter picture
 * post whose image is a local temp file; p3 plain with no likes or comments. Tests open a post by
 * id through KEY_EXTRA_DATA and wait until its data shows. Launches are read back from the
 * activity's started intents, and results are fed in with receiveResult.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app300001263300001263.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

public class PostDetailTest extends AppTest {

    private static final String SCREEN = "com.melvovio.app.modules.activityFeed1.PostDetailFragment";
    /**
     * Local picture served as p2's image, so image clicks and the share stream have a real file
     * URI.
     */
    private File picture;

    @Before
    public void feed() throws Exception {
        setting("eventid", "1");
        setting("contentAccess", "open");
        picture = File.createTempFile("post", ".png");
        // Writes the decoded bytes into the temp .png so p2's PostImage points at an existing
        // file.
        Files.write(picture.toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        StringBuilder comments = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            // Twelve comments on p1, c1 to c12; only ten appear at first, so paging has two more
            // to fetch.
            comments.append("comment\tPostId=p1\tCommentId=c").append(i).append("\tFirstName=Cy\tname=Dee").append(i).append("\tPostText=Nice ").append(i).append('\n');
        }
        // Location is URL-encoded and is expected to show as Main Hall; the Mentions JSON gives
        // the @Bob_Stone text its id, r2.
        serve("post\teventid=1\tPostId=p1\tFirstName=Ann\tname=Lee\tSourceType=attendee\tRegistrantId=r1\tLocation=Main%20Hall"
                        + "\tPostText=Hi @Bob_Stone see www.example.com #fun\tMentions=[{\"FirstName\":\"Bob\",\"name\":\"Stone\",\"id\":\"r2\"}]",
                "post\teventid=1\tPostId=p2\tUserName=tw\tSourceType=twitter\tType=picture\tPostImage=" + picture.toURI() + "\tPostText=Look",
                "post\teventid=1\tPostId=p3\tFirstName=Bo\tname=Ng\tPostText=Plain",
                "like\tPostId=p1\tuserid=r3\tname=Cy Dee", "like\tPostId=p1\tuserid=r4\tname=Di Eve", comments.toString().trim());
    }

    private void open(String postId) throws Exception {
        start(SCREEN, new Intent().putExtra("KEY_EXTRA_DATA", postId).putExtra("shareEnabled", true));
        // For p1 the wait also needs comment rows laid out, since some tests tap the first row
        // right after opening.
        waitFor(() -> view(R.id.view_data).getVisibility() == View.VISIBLE && (!postId.equals("p1") || comments().getChildCount() > 0));
    }

    private RecyclerView comments() {
        return (RecyclerView) view(R.id.rv_comments);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Intent started() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private void tapSpan(String part) {
        Spanned text = (Spanned) ((TextView) view(R.id.tv_post_text)).getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Matches by the exact text a span covers and clicks only the first match; with no
            // match the test fails.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(part)) {
                span.onClick(view(R.id.tv_post_text));
                return;
            }
        }
        throw new AssertionError("no link " + part);
    }

    @Test
    public void loadShowsThePostAndItsComments() throws Exception {
        open("p1");
        // Two likes and twelve comments on p1; the initials AL come from the first and last name.
        assertEquals("Ann Lee|AL|Main Hall|2|12", text(R.id.tv_name) + "|" + text(R.id.tv_initial) + "|" + text(R.id.tv_location)
                + "|" + text(R.id.tv_like) + "|" + text(R.id.tv_reply));
        // The like summary names the last like, Di Eve, and counts the rest.
        assertEquals("Di Eve and 1 others", text(R.id.tv_like_detail));
        assertEquals(10, comments().getAdapter().getItemCount());
        assertEquals(View.GONE, view(R.id.iv_post_image).getVisibility());

        open("p2");
        // p2 comes from Twitter, so it shows the user name, the open-on-Twitter label and its
        // picture, and the detail row is hidden.
        assertEquals("tw|Look|" + label("news_action_open_twitter"), text(R.id.tv_name) + "|" + text(R.id.tv_post_text) + "|" + text(R.id.tv_social));
        assertEquals(View.VISIBLE, view(R.id.iv_post_image).getVisibility());
        assertEquals(View.GONE, view(R.id.view_detail).getVisibility());

        open("p3");
        assertEquals("Plain|0|0", text(R.id.tv_post_text) + "|" + text(R.id.tv_like) + "|" + text(R.id.tv_reply));
        assertTrue(view(R.id.view_like).isEnabled() && view(R.id.view_reply).isEnabled());

        start(SCREEN, new Intent().putExtra("KEY_EXTRA_DATA", "nope"));
        // An unknown id loads nothing; the pause lets the lookup finish before checking that the
        // data view stays hidden.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(View.GONE, view(R.id.view_data).getVisibility());

        start(SCREEN, new Intent());
        // Without a post id the screen finishes its activity at once.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void likeChangesTheServerAndTheScreenAndGoesBackToTheCaller() throws Exception {
        open("p1");
        view(R.id.view_like).performClick();
        // A like without a login only shows the login-required toast.
        assertEquals(label("general_alert_message_login_required"), ShadowToast.getTextOfLatestToast());

        login("r5", "Ed", "Fox", "");
        view(R.id.view_like).performClick();
        // Logged in as r5, the like adds a third entry on the server, raises the count to 3, puts
        // Ed Fox first in the summary and makes the icon fully opaque.
        waitFor(() -> text(R.id.tv_like).equals("3"));
        assertEquals("Ed Fox and 2 others", text(R.id.tv_like_detail));
        assertEquals(1f, view(R.id.iv_like).getAlpha(), 0);
        assertEquals(3, server.likes.size());

        controller.get().onBackPressed();
        // Back returns RESULT_OK carrying the new like count and 1 meaning the user has liked the
        // post.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertEquals("3|1", result.getStringExtra("KEY_LIKE_COUNT") + "|" + result.getStringExtra("KEY_POST_LIKED_BY_USER"));
    }

    @Test
    public void aPostedCommentIsAddedAndCounted() throws Exception {
        login("r5", "Ed", "Fox", "");
        open("p1");
        view(R.id.view_reply).performClick();
        Intent comment = started();
        assertEquals(ActivityLauncher.COMMENT_SCREEN + " p1", comment.getStringExtra(ActivityLauncher.EXTRA_SCREEN) + " " + comment.getStringExtra("KEY_EXTRA_DATA"));
        // A KEY_COMMENT_SUCCESS result with the new comment as JSON raises the reply count from 12
        // to 13 and adds one row, 10 to 11.
        shadowOf(controller.get()).receiveResult(comment, Activity.RESULT_OK, new Intent().putExtra("type", "KEY_COMMENT_SUCCESS")
                .putExtra("KEY_EXTRA_DATA", "{\"CommentId\":\"c99\",\"FirstName\":\"Ed\",\"name\":\"Fox\",\"PostText\":\"Mine\"}"));
        assertEquals("13", text(R.id.tv_reply));
        assertEquals(11, comments().getAdapter().getItemCount());
    }

    @Test
    public void shareOffersThePostsLinkAndPicture() throws Exception {
        login("r5", "Ed", "Fox", "");
        open("p2");
        shadowOf(controller.get()).clickMenuItem(77);
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        // The share starts a chooser; the real share intent is its EXTRA_INTENT, with a link
        // ending in the event and post ids and the picture as a content URI.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("activityfeed2/event/1/post/p2"));
        assertEquals("content", share.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());

        open("p1");
        view(R.id.ll_share).performClick();
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // p1 has no picture, so its share is plain text.
        assertEquals("text/plain", share.getType());

        // At SDK 28 sharing the picture needs write-storage permission, asked with request code
        // 77.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        open("p2");
        // The request goes out as a started intent and its answer comes back through
        // receiveResult; a denial starts nothing, and only after the grant does the chooser
        // appear. The sleep and empty wait let the background share work finish.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            assertNull(started());
            shadowOf(controller.get()).clickMenuItem(77);
            Intent ask = started();
            assertEquals(77, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
            shadowOf(controller.get()).receiveResult(ask, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
            Thread.sleep(200);
            waitFor(() -> true);
        }
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
    }

    @Test
    public void reportsOfThePostAndOfACommentAreSent() throws Exception {
        login("r5", "Ed", "Fox", "");
        open("p1");
        view(R.id.iv_report_abuse_post).performClick();
        // Confirming the dialog sends a post report with p1, no comment id and the user r5, then
        // shows the reported toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.reports.size() == 1);
        waitFor(() -> label("activityfeed_message_reported").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("p1||r5", server.reports.get(0).get("PostId") + "|" + server.reports.get(0).get("commentid") + "|" + server.reports.get(0).get("userid"));

        waitFor(() -> comments().getLayoutManager().findViewByPosition(0) != null);
        // The flag on the first comment row reports that comment, c1.
        comments().getLayoutManager().findViewByPosition(0).findViewById(R.id.image_view_show_report_dialog_comments).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.reports.size() == 2);
        assertEquals("c1", server.reports.get(1).get("commentid"));
    }

    @Test
    public void linksMentionsHashtagsAndTheSocialBarOpenTheirTargets() throws Exception {
        open("p1");
        // A hashtag opens the hashtag feed with the tag minus its #.
        tapSpan("#fun");
        Intent hashtag = started();
        assertEquals("fun", hashtag.getStringExtra("KEY_EXTRA_DATA"));
        assertTrue(hashtag.getStringExtra(ActivityLauncher.EXTRA_SCREEN).endsWith("HashtagFeedFragment"));
        tapSpan("www.example.com");
        assertEquals("http://www.example.com", started().getDataString());
        tapSpan("@Bob_Stone");
        assertEquals("r2", started().getStringExtra("id"));
        // The profile picture opens the author's attendee detail; the like summary opens the likes
        // list.
        view(R.id.ll_profile_picture).performClick();
        Intent profile = started();
        assertEquals(ActivityLauncher.ATTENDEE_DETAIL + " r1", profile.getStringExtra(ActivityLauncher.EXTRA_SCREEN) + " " + profile.getStringExtra("id"));
        view(R.id.tv_like_detail).performClick();
        assertEquals(ActivityLauncher.LIKES_LIST, started().getStringExtra(ActivityLauncher.EXTRA_SCREEN));

        open("p2");
        view(R.id.iv_post_image).performClick();
        assertEquals(picture.toURI().toString(), started().getStringExtra("KEY_IMAGE_URL"));
        view(R.id.view_on_social).performClick();
        // The social bar opens the tweet URL built from the user name tw and post id p2.
        assertEquals("https://twitter.com/tw/status/p2", started().getDataString());
    }

    @Test
    public void scrollingPagesTheCommentsAndPullReloads() throws Exception {
        open("p1");
        RecyclerView list = comments();
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 50, 300, 0));
        // An upward drag of about 3300 px in 40 px steps scrolls to the end and loads the last two
        // comments, 10 to 12.
        for (int y = 300; y > -3000; y -= 40) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now += 10, android.view.MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, 50, -3000, 0));
        waitFor(() -> comments().getAdapter().getItemCount() == 12);

        // After dropping one comment and all likes, a refresh reloads from scratch: likes 0, the
        // first page of 10 rows, and 11 replies.
        server.comments.remove(0);
        server.likes.clear();
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) controller.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).onRefresh();
        waitFor(() -> text(R.id.tv_like).equals("0") && comments().getAdapter().getItemCount() == 10);
        assertEquals("11", text(R.id.tv_reply));
    }
}
