package com.garmeren.android.fragments.helper;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

/**
 * Formats a start time kept as text in epoch milliseconds (CategoryView compares it with
 * System.currentTimeMillis()) as weekday, date and time in the device's locale.
 */
public class DateHelper {

    public CharSequence dateFormat(String time, Context context) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        long millis;
        try {
            millis = Long.parseLong(time.trim());
        } catch (NumberFormatException e) {
            return time;
        }
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
    }
}
