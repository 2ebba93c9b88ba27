package com.garmeren.android.utils;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time helpers. All times are epoch milliseconds.
 */
public class DateUtil {
    private static final String TAG = "DateUtil";

    private DateUtil() {
    }

    /**
     * True when the time falls on today's date (local time zone).
     */
    public static boolean isCreatToday(Long createTime) {
        if (createTime == null) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        Calendar created = Calendar.getInstance();
        created.setTimeInMillis(createTime);
        return now.get(Calendar.YEAR) == created.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == created.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Parses a server date, written in UTC, into epoch ms; 0 when it cannot be parsed.
     */
    public static Long getTimeZoneMillis(String date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(date).getTime();
        } catch (Exception e) {
            CLog.e(TAG, "bad date " + date);
            return 0L;
        }
    }

    /**
     * Parses a local date into epoch ms. A text holding only the time part of the format (such as
     * "07:30:00" for "yyyy-MM-dd HH:mm:ss") is taken as that time today. 0 when it cannot be parsed.
     */
    public static long getStringToDate(String date, String format) {
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        try {
            return sdf.parse(date).getTime();
        } catch (ParseException e) {
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            try {
                return sdf.parse(today + " " + date).getTime();
            } catch (ParseException e2) {
                CLog.e(TAG, "bad date " + date);
                return 0;
            }
        }
    }

    /**
     * Splits a span of milliseconds into {days, hours, minutes, seconds}.
     */
    public static long[] getTimeDifference(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        return new long[]{days, hours, minutes, seconds % 60};
    }

    public static String formatTime(Long time, String format) {
        if (time == null) {
            return "";
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
    }

    /**
     * A duration in seconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String getDurationTime(int seconds) {
        int s = Math.max(0, seconds);
        int hours = s / 3600;
        int minutes = s % 3600 / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, s % 60);
    }

    /**
     * How long ago the time was, as a number and a unit followed by a space ("5 minutes "); the
     * caller appends the word for "ago".
     */
    public static String getDateTimeAgo(Context context, Long time) {
        long diff = time == null ? 0 : Math.max(0, System.currentTimeMillis() - time) / 1000;
        long value;
        String unit;
        if (diff < 60) {
            value = diff;
            unit = "second";
        } else if (diff < 3600) {
            value = diff / 60;
            unit = "minute";
        } else if (diff < 86400) {
            value = diff / 3600;
            unit = "hour";
        } else if (diff < 86400L * 30) {
            value = diff / 86400;
            unit = "day";
        } else if (diff < 86400L * 365) {
            value = diff / (86400L * 30);
            unit = "month";
        } else {
            value = diff / (86400L * 365);
            unit = "year";
        }
        return value + " " + unit + (value == 1 ? "" : "s") + " ";
    }

    /**
     * Whole years from a start year ("2015", "2015-06" ...) to now; -1 when no year is found.
     */
    public static int durationYear(String start) {
        if (start == null) {
            return -1;
        }
        String text = start.trim();
        if (text.length() < 4) {
            return -1;
        }
        try {
            int year = Integer.parseInt(text.substring(0, 4));
            return Calendar.getInstance().get(Calendar.YEAR) - year;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
