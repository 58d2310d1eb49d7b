/*
 * Clips its picture to the view outline. The provider computes the corner radius from the current
 * size each time the outline is requested, and setIconType asks for a fresh outline.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * A picture clipped to a circle (icon type 0) or to rounded corners (any other type).
 */
public class RoundedImageView extends ImageView {

	private int iconType;

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipToOutline(true);
		setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				// Example: an 80 by 60 px view gets radius 30 with icon type 0 and radius 10 with
				// any other type.
				float radius = iconType == 0 ? Math.min(view.getWidth(), view.getHeight()) / 2f : view.getWidth() / 8f;
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
			}
		});
	}

	public void setIconType(int iconType) {
		this.iconType = iconType;
		invalidateOutline();
	}
}
