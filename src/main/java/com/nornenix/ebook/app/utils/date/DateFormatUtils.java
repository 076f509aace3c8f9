package com.nornenix.ebook.app.utils.date;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for news times, shelf times, dialog intervals and the once-a-day hit check.
 */
public class DateFormatUtils {

    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * A time of digits is epoch seconds (10 digits or fewer) or millis; any other text is already
     * a date text and is returned as it is.
     */
    public static String format(String time, String pattern) {
        if (TextUtils.isEmpty(time) || !TextUtils.isDigitsOnly(time)) {
            return time;
        }
        long millis = Long.parseLong(time);
        if (time.length() <= 10) {
            millis *= 1000;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat(DEFAULT_FORMAT, Locale.getDefault()).format(new Date());
    }

    /**
     * Whole days from fromMillis to toMillis (negative when toMillis is earlier).
     */
    public static long daysBetween(long fromMillis, long toMillis) {
        return (toMillis - fromMillis) / DAY_MILLIS;
    }

    public static boolean isToday(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        return now.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
    }
}
