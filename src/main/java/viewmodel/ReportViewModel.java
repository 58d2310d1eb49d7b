/*
 * Keeps one record for as long as the owning ViewModel scope lives, across configuration changes.
 * It is null until set, and each set replaces the previous record.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;

import com.melvovio.app.utils.DataRecord;

/**
 * Holds the post or comment chosen for a report while its dialog shows.
 */
public class ReportViewModel extends ViewModel {

    private DataRecord selectedItem;

    public void setSelectedItem(DataRecord item) {
        selectedItem = item;
    }

    public DataRecord getSelectedItem() {
        return selectedItem;
    }
}
