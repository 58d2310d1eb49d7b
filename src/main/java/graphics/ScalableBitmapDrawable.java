package graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A floorplan picture that stays sharp while it is zoomed: it is drawn filtered, at its pixel
 * size, so the matrices and marker places of the floorplan keep their meaning.
 */
public class ScalableBitmapDrawable extends BitmapDrawable {

	public ScalableBitmapDrawable(Bitmap bitmap) {
		super(Resources.getSystem(), bitmap);
		setFilterBitmap(true);
		setTargetDensity(bitmap.getDensity());
	}
}
