/*
 * Wraps a bitmap as a filtered drawable whose target density is the bitmap's own density. Its
 * intrinsic size is then the bitmap's pixel size, not a size rescaled for the screen density.
 */
package graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A floorplan picture that stays sharp while it is zoomed: it is drawn filtered, at its pixel
 * size. ImageLoader delivers each resolution of a map at the size asked for, so the matrices and
 * marker places of the floorplan keep their meaning when one picture takes another's place.
 */
public class ScalableBitmapDrawable extends BitmapDrawable {

	public ScalableBitmapDrawable(Bitmap bitmap) {
		super(Resources.getSystem(), bitmap);
		setFilterBitmap(true);
		setTargetDensity(bitmap.getDensity());
	}
}
