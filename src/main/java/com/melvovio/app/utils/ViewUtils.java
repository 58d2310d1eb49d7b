/*
 * View helpers that apply the event's settings from Localizer: the configured font across a view
 * tree, text colours, tinted icons, and the cell background with its pressed colour. Two more
 * helpers show an action button in a fragment's view and turn plain text into tappable links.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import localization.Localizer;

public class ViewUtils {

    /**
     * Sets the event's font (the "fontFamily" setting) on the text view, or on every text view
     * inside the group.
     */
    public static void applyFont(View view) {
        // Text views keep their own style, bold or italic, and get normal when they have no
        // typeface; groups are walked depth first so nested text views get the font too, and other
        // views are left alone.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(Typeface.create(Localizer.getSetting("fontFamily"), ((TextView) view).getTypeface() == null ? Typeface.NORMAL : ((TextView) view).getTypeface().getStyle()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applyFont(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The view found by the id must be a text view, or the cast throws.
     */
    public static void applyColor(int viewId, int color, View root) {
        ((TextView) root.findViewById(viewId)).setTextColor(color);
    }

    /**
     * Shows the fragment's action view with its icon and label, calling the listener on a tap.
     */
    public static void addActionButton(Fragment fragment, int viewId, int iconRes, String label, View.OnClickListener listener) {
        // The fragment must already have its view and the id must name an image view in it; the
        // button becomes visible only after its icon, label and listener are set.
        ImageView button = fragment.getView().findViewById(viewId);
        button.setImageResource(iconRes);
        button.setContentDescription(label);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        // mutate gives this drawable its own state, so the tint does not change other drawables
        // loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, resId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /**
     * Shows the text with its web addresses, e-mail addresses and phone numbers as links.
     */
    public static void linkify(TextView textView, String text) {
        textView.setText(text);
        Linkify.addLinks(textView, Linkify.ALL);
        // Without the link movement method the links would be shown but would not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void styleView(View view) {
        view.setBackgroundColor(Localizer.getColor("cellBackground"));
    }

    /**
     * A cell's background: its colour, and another while it is pressed.
     */
    public static Drawable getInnerBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Localizer.getColor("cellPressed")));
        // States are matched in the order they were added, so the pressed state must come before
        // this empty set, which matches every state.
        background.addState(new int[]{}, new ColorDrawable(Localizer.getColor("cellBackground")));
        return background;
    }
}
