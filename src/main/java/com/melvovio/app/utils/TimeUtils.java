/*
 * Formats a past moment relative to now with Android's DateUtils, with whole minutes as the finest
 * unit.
 */
package com.melvovio.app.utils;

import android.text.format.DateUtils;

public class TimeUtils {

    /**
     * @return how long ago the moment was, such as "5 minutes ago"
     */
    public static String getTimeAgo(long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
