/*
 * Draws a route as one stroked line over a zoomable floorplan. setPath keeps only the points of
 * the shown map, each divided by the initial scale, and onDraw maps every point through the
 * current matrix before joining them. setInitScale must be called before setPath, because the
 * division happens when the points are stored.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.melvovio.app.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import indoor.RouteCalculator.RoutePoint;

/**
 * Draws the part of a route that lies on the shown map over the floorplan. Route points are in
 * map units; divided by the initial scale they are picture pixels, which the matrix places.
 */
public class PathDrawer extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<float[]> points = new ArrayList<>();
	private float initScale = 1;
	private Matrix matrix = new Matrix();

	public PathDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(33, 150, 243));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DisplayUtils.dpToPx(6));
	}

	public void setInitScale(float scale) {
		initScale = scale;
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
		invalidate();
	}

	/**
	 * @param path the route, or null to clear it
	 * @param mapId the shown map: only its points are drawn
	 */
	public void setPath(List<RoutePoint> path, String mapId) {
		points.clear();
		if (path != null) {
			for (RoutePoint point : path) {
				if (point.mapId.equals(mapId)) {
					// Example: an x of "300" with an initial scale of 2 is stored as 150;
					// coordinates arrive as text and must parse as numbers.
					points.add(new float[]{Float.parseFloat(point.x) / initScale, Float.parseFloat(point.y) / initScale});
				}
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A single point, or none, makes no line.
		if (points.size() < 2 || matrix == null) {
			return;
		}
		Path line = new Path();
		for (int i = 0; i < points.size(); i++) {
			// The clone keeps the stored points unchanged, because mapPoints overwrites the array
			// in place.
			float[] screen = points.get(i).clone();
			matrix.mapPoints(screen);
			if (i == 0) {
				line.moveTo(screen[0], screen[1]);
			} else {
				line.lineTo(screen[0], screen[1]);
			}
		}
		canvas.drawPath(line, paint);
	}
}
