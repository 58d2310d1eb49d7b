/*
 * Drives the add-question screen through AppTest. Each test writes speakers and session links into
 * the database, starts a local server with no data lines, and opens the screen with extras given
 * as key and value pairs. The tests check three things: which parts of the form show when signed
 * in or signed out; how the speaker is fixed or offered for a speaker, a session or an event; and
 * that a question is posted only after the form checks and the network check pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.Constants;
import com.melvovio.app300001263300001263.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

public class AddQuestionTest extends AppTest {

    private static final String SCREEN = "addquestion.AddQuestionFragment";

    @Before
    public void speakers() throws Exception {
        // Session 11 links speakers 1, 2 and 3, and session 12 links speaker 4. The last speaker
        // column is 1 for speakers 1 to 3 and 2 for speaker 4, and speaker 3 has 0 in its fourth
        // column.
        sql("INSERT INTO speakers VALUES ('1', 'Zoe', 'Young', 1, '1'), ('2', 'Al', 'Brown', 1, '1'), ('3', 'No', 'Questions', 0, '1'), ('4', 'Eve', 'Solo', 1, '2')",
                "INSERT INTO speaker_session VALUES ('1', '11'), ('2', '11'), ('3', '11'), ('4', '12')");
        serve();
    }

    private void open(String... extras) throws Exception {
        // Every screen opened here carries anonymous=true. The first test later starts the screen
        // without it to check that the anonymous row is hidden.
        Intent intent = new Intent().putExtra("anonymous", true);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        start(SCREEN, intent);
        // A condition that already holds only idles the main looper once, which lets posted work
        // run.
        waitFor(() -> true);
    }

    private String speakerName() {
        return ((TextView) view(R.id.tv_speaker_name)).getText().toString();
    }

    /** Lets the last message time out first, so each message shows on its own. */
    private void send(String question) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ((EditText) view(R.id.tv_question)).setText(question);
        shadowOf(controller.get()).clickMenuItem(9000);
    }

    @Test
    public void formShowsTheProfileWhenLoggedInAndTheInputsWhenLoggedOut() throws Exception {
        login("7", "ann", "Lee", "Acme");
        open("eventid", "1", "speakerid", "4");
        assertEquals(View.VISIBLE, view(R.id.rel_attendee_detail).getVisibility());
        assertEquals(View.GONE, view(R.id.rel_attendee_data_input).getVisibility());
        // The expected initials are the first letters of the stored first name and name,
        // upper-cased.
        assertEquals("AL", ((TextView) view(R.id.tv_profile_initial)).getText().toString());
        assertTrue(shows("ann Lee") && shows("Acme"));
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The first address names a real 4 by 4 PNG and the second names no file. The test expects
        // the photo for the first address and the initials for the second.
        for (String url : new String[]{photo.toURI().toString(), photo.toURI() + "-gone"}) {
            context.getSharedPreferences("session", 0).edit().putString("imageurl", url).commit();
            open("eventid", "1", "speakerid", "4");
            waitFor(() -> ((ImageView) view(R.id.rounded_image_attendee)).getDrawable() != null || view(R.id.tv_profile_initial).isShown());
            assertEquals(url.endsWith("gone"), view(R.id.tv_profile_initial).isShown());
            assertEquals(!url.endsWith("gone"), view(R.id.rounded_image_attendee).isShown());
        }

        // Clearing the "session" preferences signs the user out, because UserSession reads them on
        // every call.
        context.getSharedPreferences("session", 0).edit().clear().commit();
        open("eventid", "1", "speakerid", "4");
        assertEquals(View.VISIBLE, view(R.id.rel_attendee_data_input).getVisibility());
        assertTrue(shows(label(Constants.LABEL_NAME)));
        view(R.id.image_button_checked_anonymous).performClick();
        assertTrue(shows(label(Constants.LABEL_ANONYMOUS_NAME)) && shows(label(Constants.LABEL_ANONYMOUS_COMPANY)));

        start(SCREEN, new Intent().putExtra("eventid", "1").putExtra("speakerid", "4"));
        assertEquals(View.GONE, view(R.id.rel_attendee_anonynmous).getVisibility());
    }

    @Test
    public void speakersAreFixedOrLoadedForTheSessionOrTheEvent() throws Exception {
        open("eventid", "1", "speakerid", "4");
        assertEquals("Eve Solo", speakerName());
        // A speaker id fixes the speaker, so the arrow that opens the list is hidden.
        assertEquals(View.GONE, view(R.id.iv_arrow_down).getVisibility());

        open("eventid", "1", "sessionid", "11");
        waitFor(() -> speakerName().equals(label(Constants.ANY_SPEAKER)));
        view(R.id.iv_arrow_down).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycle_view_speakers);
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);
        // The list has three rows, with speaker 2 at position 1 and speaker 1 at position 2.
        // Speaker 3, with 0 in its fourth column, is not listed.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Al Brown", ((TextView) list.getChildAt(1)).getText().toString());
        list.getChildAt(2).performClick();
        assertEquals("Zoe Young", speakerName());
        assertFalse(dialog.isShowing());

        open("eventid", "2");
        // Event 2 has only speaker 4, who is fixed with no arrow; event 3 has no speakers, so the
        // whole speaker row is hidden.
        waitFor(() -> speakerName().equals("Eve Solo"));
        assertEquals(View.GONE, view(R.id.iv_arrow_down).getVisibility());

        open("eventid", "3");
        waitFor(() -> view(R.id.rel_show_speakers).getVisibility() == View.GONE);
    }

    @Test
    public void sendChecksTheFormThenPostsTheQuestion() throws Exception {
        open("eventid", "1", "sessionid", "11");
        // Signed out with both inputs empty, the form reports the missing name and company before
        // it checks the question.
        send("Why?");
        assertTrue(shows(label(Constants.ERROR_NAME_AND_COMPANY_EMPTY)));
        ((EditText) view(R.id.et_name_attendee)).setText("Bo");
        send("Why?");
        assertTrue(shows(label(Constants.ERROR_COMPANY_EMPTY)));
        ((EditText) view(R.id.et_company_attendee)).setText("Beta");
        send("   ");
        assertTrue(shows(label(Constants.ERROR_QUESTION_EMPTY)));

        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // The real network info is kept so it can be restored. With no active network, the test
        // expects the ERROR_NOT_LOGGED_IN label and nothing posted.
        shadowOf(manager).setActiveNetworkInfo(null);
        send("Why?");
        assertTrue(shows(label(Constants.ERROR_NOT_LOGGED_IN)));
        assertTrue(server.questions.isEmpty());

        shadowOf(manager).setActiveNetworkInfo(online);
        // The posted description loses its markup. The joined fields read: event 1, session 11,
        // the plain text, anonymous 0, the typed name and company, and no speaker id.
        send("Why <b>now</b>?");
        waitFor(() -> controller.get().isFinishing());
        Map<String, String> question = server.questions.get(0);
        assertEquals("1|11|Why now?|0|Bo|Beta|null", question.get("eventid") + "|" + question.get("sessionid") + "|" + question.get("description") + "|"
                + question.get("anonymous") + "|" + question.get("askbyname") + "|" + question.get("askbycompany") + "|" + question.get("speakerid"));

        // Signed in and with no event id, the test expects the quoted message, the question count
        // still at 1, and the screen left open.
        login("7", "Ann", "Lee", "Acme");
        open("speakerid", "4");
        send("Who?");
        waitFor(() -> shows("An event and a question are required"));
        assertEquals(1, server.questions.size());
        assertFalse(controller.get().isFinishing());
    }
}
