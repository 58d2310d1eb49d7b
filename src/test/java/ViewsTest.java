/*
 * Builds the Cell and LabeledTabView widgets directly on a plain Robolectric activity and checks
 * their layout state. Cell tests cover text and HTML content, icon placement, line limits, the
 * separator and accessibility; the tab test covers label, badge and content description. Child
 * views are read back by id, mostly through their visibility.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannedString;
import android.text.style.URLSpan;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvovio.app.views.Cell;
import com.melvovio.app300001263300001263.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import app.tabs.LabeledTabView;

public class ViewsTest extends AppTest {

    /**
     * A fresh plain activity for each test, since JUnit builds a new instance per test; it
     * receives the launches checked below.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One drawable instance, so assertSame can prove a cell shows exactly the icon it was given.
     */
    private final Drawable icon = new ColorDrawable(0xFF2196F3);

    private int visibility(View cell, int id) {
        return cell.findViewById(id).getVisibility();
    }

    @Test
    public void textAndHtmlCellsShowTheirTextAndLinksOpenThroughTheDefensiveSpan() {
        Cell plain = new Cell(activity, "Hours");
        assertEquals("Hours", plain.textView.getText().toString());
        assertEquals(View.GONE, visibility(plain, R.id.icon));
        // Empty text, or a null or empty Spanned, leaves the cell with no child views at all; the
        // chained separator calls must still not throw on such a cell.
        assertEquals(0, new Cell(activity, "").getChildCount());
        assertEquals(0, new Cell(activity, (SpannedString) null).getChildCount());
        assertEquals(0, new Cell(activity, new SpannedString("")).getChildCount());
        new Cell(activity, "").hideSeparator().styleSeparator();

        assertEquals("Bold", new Cell(activity, new SpannedString("<b>Bold</b>")).textView.getText().toString());
        Cell link = new Cell(activity, new SpannedString("Visit <a href='\"http://example.org\"'>our site</a>"));
        assertEquals("Visit our site", link.textView.getText().toString());
        URLSpan[] spans = ((Spannable) link.textView.getText()).getSpans(0, 14, URLSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(link.textView);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://example.org", opened.getAction() + " " + opened.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(context.getSharedPreferences("actions", 0).getBoolean("externalLaunch", false));
    }

    @Test
    public void iconsGoLeftRightOrAsATick() {
        Cell right = new Cell(activity, "A", icon);
        assertSame(icon, ((ImageView) right.findViewById(R.id.icon)).getDrawable());
        // A true last argument puts the icon on the left as a tick and hides the right one; a null
        // icon hides it.
        Cell tick = new Cell(activity, "B", icon, true);
        assertEquals(View.VISIBLE, visibility(tick, R.id.left_icon));
        assertEquals(View.GONE, visibility(tick, R.id.icon));
        assertEquals(View.GONE, visibility(new Cell(activity, "C", null, false), R.id.icon));
        // Icon then null fills the left slot only; setIcon with false moves it to the right.
        Cell both = new Cell(activity, "D", icon, (Drawable) null);
        assertEquals(View.VISIBLE + " " + View.GONE, visibility(both, R.id.left_icon) + " " + visibility(both, R.id.icon));

        both.setIcon(icon, false);
        assertEquals(View.GONE + " " + View.VISIBLE, visibility(both, R.id.left_icon) + " " + visibility(both, R.id.icon));
        both.setTitle("Title");
        assertEquals(View.VISIBLE, visibility(both, R.id.title));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void maxLinesCutsTheTextAndSeparatorAndClicksAreStyled() throws Exception {
        // 200 words, 1000 chars, in a 300 px wide cell; two lines must cut it with a trailing
        // ellipsis, so the text shrinks well below 1000.
        Cell cell = new Cell(activity, "word ".repeat(200));
        activity.setContentView(cell, new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT));
        cell.setMaxLines(2);
        cell.requestLayout();
        waitFor(() -> cell.textView.getText().toString().endsWith("..."));
        assertEquals(2, cell.textView.getLineCount());
        assertTrue(cell.textView.getText().length() < 1000);

        cell.hideSeparator();
        assertEquals(View.GONE, visibility(cell, R.id.sep));
        cell.styleSeparator();
        assertEquals(0xFFF4F6F8, ((ColorDrawable) cell.findViewById(R.id.sep).getBackground()).getColor());

        // Setting a click listener makes accessibility report the cell as a Button.
        cell.setOnClickListener(v -> { });
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        cell.onInitializeAccessibilityNodeInfo(info);
        assertEquals(Button.class.getName(), info.getClassName());
    }

    @Test
    public void tabsShowTheirLabelBadgeAndDescription() {
        LabeledTabView plain = new LabeledTabView(activity, "Agenda");
        assertEquals("Agenda", plain.getTextView().getText().toString());
        assertEquals(View.GONE, plain.findViewById(R.id.badge).getVisibility());
        assertEquals("Agenda", plain.getContentDescription());
        assertNotNull(plain.getImageView());

        // The badge shows only when asked and hideBadge removes it; the description replaces the
        // label when given.
        LabeledTabView badged = new LabeledTabView(activity, "Agenda", true, "Agenda, 2 new");
        assertEquals(View.VISIBLE, badged.findViewById(R.id.badge).getVisibility());
        assertEquals("Agenda, 2 new", badged.getContentDescription());
        badged.hideBadge();
        assertEquals(View.GONE, badged.findViewById(R.id.badge).getVisibility());
    }
}
