/*
 * Places a session from its record the same way as an exhibitor: the caller picks the coordinate
 * keys, and the label comes from the "name" field.
 */
package indoor;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;

/**
 * The room of a session, named by the session.
 */
public class SessionMarker extends FloorplanMarker {

	public SessionMarker(Fragment fragment, DataRecord record, String xKey, String yKey, float scale) {
		super(fragment, record, xKey, yKey, "name", scale);
	}
}
