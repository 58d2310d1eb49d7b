/*
 * Starts a hashtag feed screen by its class name and checks that the fragment gets the intent's
 * extras as arguments, the action bar title is set, and back finishes the activity.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.activityFeed1.HashtagFeedFragment;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startsTheNamedScreenWithItsArgumentsAndTitle() {
        Intent intent = new Intent().putExtra("KEY_EXTRA_DATA", "nature");
        TCActivity activity = start(HashtagFeedFragment.class.getName(), intent);
        HashtagFeedFragment screen = (HashtagFeedFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("nature", screen.getArguments().getString("KEY_EXTRA_DATA"));
        assertEquals("Title", activity.getSupportActionBar().getTitle());
        // Back on the only screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
