/*
 * Builds a tab whose text label, from the shared tab layout, is shown and set to the given text,
 * then sets the spoken description and shows or hides the badge. The description is the label text
 * unless a badge is shown.
 */
package app.tabs;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app300001263300001263.R;

public class LabeledTabView extends TabItemView {

    public LabeledTabView(Context context, String text) {
        // Without a badge, the label text is also the description.
        this(context, text, false, text);
    }

    public LabeledTabView(Context context, String text, boolean showBadge, String description) {
        super(context);
        findViewById(R.id.textView).setVisibility(VISIBLE);
        ((TextView) findViewById(R.id.textView)).setText(text);

        if (!showBadge) {
            this.setContentDescription(text);
        } else {
            // With a badge, the caller's description replaces the plain label for accessibility.
            this.setContentDescription(description);
        }

        if (showBadge) {
            showBadge();
        } else {
            hideBadge();
        }
    }

    public ImageView getImageView() {
        return (ImageView)findViewById(R.id.icon);
    }

    public TextView getTextView() {
        return (TextView)findViewById(R.id.textView);
    }
}
