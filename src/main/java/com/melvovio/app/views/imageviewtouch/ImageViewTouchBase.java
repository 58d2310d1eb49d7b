/*
 * Keeps one display matrix as the picture's placement. fit computes it from the drawable and view
 * sizes, and scrollBy and zoomBy derive new matrices from it. Every change goes through
 * setDisplayMatrix, which applies the matrix and passes listeners a copy, plus the new zoom when
 * it changed. Fitting waits for layout when the view has no size yet.
 */
package com.melvovio.app.views.imageviewtouch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose picture is placed by a matrix: fitted to the view, then moved and zoomed.
 * The zoom is relative to the fitted size. Listeners hear of every change.
 */
public class ImageViewTouchBase extends ImageView {

	public interface OnMatrixChangedListener {
		void onMatrixChanged(Matrix matrix);
	}

	public interface OnZoomChangedListener {
		void onZoomChanged(float zoom);
	}

	/**
	 * In this class it changes only through setDisplayMatrix, which keeps the view and the
	 * listeners in step with it.
	 */
	protected final Matrix displayMatrix = new Matrix();
	protected float maxZoom = 4f;
	private boolean fitToScreen;
	/**
	 * Set when a fit is requested before the view has a size; onLayout then tries again.
	 */
	private boolean fitPending;
	private OnMatrixChangedListener matrixListener;
	private OnZoomChangedListener zoomListener;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
		matrixListener = listener;
	}

	public void setOnZoomChangedListener(OnZoomChangedListener listener) {
		zoomListener = listener;
	}

	public void setFitToScreen(boolean fit) {
		fitToScreen = fit;
	}

	/**
	 * @return a copy of the matrix that places the picture
	 */
	public Matrix getImageViewMatrix() {
		// It is a copy, so callers can change it without moving the picture.
		return new Matrix(displayMatrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (drawable != null && fitToScreen) {
			// With fit-to-screen on, each new picture is fitted; if the view is not laid out yet,
			// the fit waits for onLayout.
			fitPending = true;
			fit();
		}
	}

	/**
	 * Shows the picture placed by the given matrix instead of fitting it.
	 *
	 * @param maxZoom the largest zoom, or -1 to keep the current one
	 */
	public void setImageDrawableWithMatrix(Drawable drawable, boolean fit, Matrix matrix, float maxZoom) {
		super.setImageDrawable(drawable);
		// Zero or any negative value keeps the current largest zoom.
		if (maxZoom > 0) {
			this.maxZoom = maxZoom;
		}
		if (fit || matrix == null) {
			// A null drawable leaves no fit pending.
			fitPending = drawable != null;
			fit();
		} else {
			setDisplayMatrix(matrix);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (fitPending) {
			fit();
		}
	}

	/**
	 * Scales the picture to fit the view and centres it, once the view has its size.
	 */
	private void fit() {
		Drawable drawable = getDrawable();
		// Returning before fitPending is cleared is what lets onLayout try again later.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		fitPending = false;
		Matrix fitted = new Matrix();
		// Example: a 1000 by 500 picture in a 500 by 500 view is scaled by 0.5 to 500 by 250 and
		// moved down 125 to centre it.
		fitted.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setDisplayMatrix(fitted);
	}

	/**
	 * @return the zoom against the fitted picture: 1 fitted, 2 twice as large
	 */
	public float getZoom() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0) {
			return 1f;
		}
		// Only the x scale is read, which equals the zoom because fitting and zooming scale both
		// axes alike; for example, with a fit scale of 0.5 an x scale of 1 gives zoom 2.
		float fitScale = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
		float[] values = new float[9];
		displayMatrix.getValues(values);
		return values[Matrix.MSCALE_X] / fitScale;
	}

	protected void setDisplayMatrix(Matrix matrix) {
		// The old zoom is read before the matrix is replaced, so that a change can be detected.
		float oldZoom = getZoom();
		displayMatrix.set(matrix);
		setImageMatrix(displayMatrix);
		if (matrixListener != null) {
			matrixListener.onMatrixChanged(getImageViewMatrix());
		}
		if (zoomListener != null && getZoom() != oldZoom) {
			zoomListener.onZoomChanged(getZoom());
		}
	}

	public void scrollBy(float dx, float dy) {
		Matrix moved = new Matrix(displayMatrix);
		moved.postTranslate(dx, dy);
		setDisplayMatrix(moved);
	}

	/**
	 * Zooms by the factor around the point, within 1 and the largest zoom.
	 */
	public void zoomBy(float factor, float x, float y) {
		// The target zoom is clamped to between 1 and maxZoom, then the matrix is scaled by target
		// over current; for example, zoom 3.5 with factor 2 and maxZoom 4 gives target 4 and a
		// step of 4/3.5.
		float zoom = Math.max(1f, Math.min(maxZoom, getZoom() * factor));
		Matrix zoomed = new Matrix(displayMatrix);
		zoomed.postScale(zoom / getZoom(), zoom / getZoom(), x, y);
		setDisplayMatrix(zoomed);
	}

	public void animateScrollBy(final float dx, final float dy, double durationMs) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration((long) durationMs);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			float done;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float now = (Float) animation.getAnimatedValue();
				// Each update moves by the fraction of the distance covered since the last frame,
				// so the steps add up to exactly dx and dy; done starts at 0.
				scrollBy(dx * (now - done), dy * (now - done));
				done = now;
			}
		});
		animator.start();
	}
}
