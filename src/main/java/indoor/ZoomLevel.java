/*
 * Pairs a zoom factor with a picture address; neither can change once the object is built.
 */
package indoor;

/**
 * A floorplan picture for zooms past its level (1 is the base picture).
 */
public class ZoomLevel {

	public final float zoom;
	public final String imageUrl;

	public ZoomLevel(float zoom, String imageUrl) {
		this.zoom = zoom;
		this.imageUrl = imageUrl;
	}
}
