/*
 * Models a point on a floorplan together with the view that shows it. A marker is built either
 * from a record, with its coordinates divided by the map's scale, or from ready picture
 * coordinates. addTo creates the view, tags it with the marker so a container child leads back to
 * its marker, and places it. updateMatrix must run again whenever the picture's matrix changes.
 * The selected flag outlives the view, so after release a later addTo shows the marker selected
 * again.
 */
package indoor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;

import localization.Localizer;

/**
 * A place on a floorplan, shown as a view in an overlay container that follows the picture's
 * matrix. x and y are picture pixels: the map's units divided by the floorplan's scale.
 */
public class FloorplanMarker {

	public float x;
	public float y;
	protected final Fragment fragment;
	protected final String name;
	protected View view;
	private boolean selected;

	/**
	 * Example: an x value of "1600" with scale 10 gives x = 160.
	 */
	public FloorplanMarker(Fragment fragment, DataRecord record, String xKey, String yKey, String nameKey, float scale) {
		this(fragment, parse(record.get(xKey)) / scale, parse(record.get(yKey)) / scale, record.get(nameKey));
	}

	protected FloorplanMarker(Fragment fragment, float x, float y, String name) {
		this.fragment = fragment;
		this.x = x;
		this.y = y;
		this.name = name;
	}

	/**
	 * Null or non-numeric text gives 0, so a bad coordinate puts the marker at the picture's
	 * top-left corner instead of throwing.
	 */
	static float parse(String value) {
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	/**
	 * @return the distance in picture pixels
	 */
	public float distanceTo(float x, float y) {
		return (float) Math.hypot(this.x - x, this.y - y);
	}

	public void select() {
		selected = true;
		if (view != null) {
			view.setSelected(true);
		}
	}

	/**
	 * Lets go of the marker's view, which its container is about to drop.
	 */
	public void release() {
		// The selected flag is kept, so the next addTo restores it.
		view = null;
	}

	public void addTo(ViewGroup container, Bitmap bitmap, Matrix matrix) {
		view = createView(container.getContext(), bitmap);
		view.setTag(this);
		// Carries over a selection made while no view existed.
		view.setSelected(selected);
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		updateMatrix(matrix);
	}

	/**
	 * The marker's name above its picture, whose bottom centre points at the place.
	 */
	protected View createView(Context context, Bitmap bitmap) {
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setText(name);
		label.setTextColor(Localizer.getColor("textcolor"));
		if (bitmap != null) {
			label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, new BitmapDrawable(context.getResources(), bitmap));
		}
		return label;
	}

	public void updateMatrix(Matrix matrix) {
		// Before addTo, or after release, there is no view to move.
		if (view == null || matrix == null) {
			return;
		}
		float[] point = {x, y};
		matrix.mapPoints(point);
		// Measuring with UNSPECIFIED gives the view's wrap-content size before any layout pass,
		// and the offsets below need that size.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Centres the view horizontally and puts its bottom edge on the mapped point. Example: a
		// point mapped to 300,200 with a 60 by 40 view gives a translation of 270,160.
		view.setTranslationX(point[0] - view.getMeasuredWidth() / 2f);
		view.setTranslationY(point[1] - view.getMeasuredHeight());
	}
}
