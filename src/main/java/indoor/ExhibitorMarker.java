/*
 * Places an exhibitor from its record: the caller picks the coordinate keys, and the label always
 * comes from the record's "name" field.
 */
package indoor;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;

/**
 * An exhibitor's stand, named by the exhibitor.
 */
public class ExhibitorMarker extends FloorplanMarker {

	public ExhibitorMarker(Fragment fragment, DataRecord record, String xKey, String yKey, float scale) {
		super(fragment, record, xKey, yKey, "name", scale);
	}
}
