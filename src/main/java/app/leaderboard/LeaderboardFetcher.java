package app.leaderboard;

import android.content.Context;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventConfig;
import com.melvovio.app.utils.LogUtils.Logger;
import com.melvovio.app.utils.UrlUtils;

import org.json.JSONArray;

import java.util.List;

/**
 * Asks the event server for the ranking. Each result is the whole list from the top, since the
 * fragment shows it in place of the last: the first page for a first load (an offset below
 * zero), else up to one page past the offset.
 */
public class LeaderboardFetcher {

    static final int PAGE_SIZE = 25;

    /**
     * @return the entries (Position, Points, FirstName, Name, ImageUrl, RegistrantId), or null
     * when the server could not be reached
     */
    public List<DataRecord> fetch(Context context, int offset) {
        int limit = Math.max(offset, 0) + PAGE_SIZE;
        try {
            String url = UrlUtils.buildUrl(context, "leaderboard/event/" + EventConfig.getInstance().getEventId() + "?limit=" + limit);
            return DataRecord.fromJson(new JSONArray(UrlUtils.request(url, null)));
        } catch (Exception e) {
            Logger.e("TC : Leaderboard", "Ranking not loaded: " + e);
            return null;
        }
    }
}
