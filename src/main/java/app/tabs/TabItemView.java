/*
 * Inflates the shared tab layout into a centered LinearLayout and lets callers toggle its badge
 * and set its accessibility description.
 */
package app.tabs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovio.app300001263300001263.R;

public class TabItemView extends LinearLayout {

    View inflatedView;

    public TabItemView(Context context) {
        super(context);
        // Inflating with this as the root attaches the layout and returns this, so inflatedView is
        // the tab itself.
        inflatedView = LayoutInflater.from(context).inflate(R.layout.component_tab, this);
        this.setGravity(Gravity.CENTER);
    }

    public void hideBadge() {
        // GONE frees the badge's space in the layout instead of leaving a blank gap.
        findViewById(R.id.badge).setVisibility(GONE);
    }

    public void showBadge() {
        findViewById(R.id.badge).setVisibility(VISIBLE);
    }

    public void setContentDescription(String description) {
        inflatedView.setContentDescription(description);
    }
}
