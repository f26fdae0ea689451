package com.brareno.base.util;

import android.content.Context;

import com.brareno.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates for HTTP headers (RFC 7231 form).
 */
public class PPDateUtil {
    private static final String RFC_7231 = "EEE, dd MMM yyyy HH:mm:ss zzz";

    private PPDateUtil() {}

    public static String generateRfc7231GmtDate() {
        SimpleDateFormat format = new SimpleDateFormat(RFC_7231, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    public static String generateRfc7231Date() {
        return new SimpleDateFormat(RFC_7231, Locale.US).format(new Date());
    }

    /**
     * The start (local midnight) of the day n days after today, in ms since the epoch: n = 1 is
     * tomorrow 00:00.
     */
    public static long getNextNDay(long n) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, (int) n);
        return calendar.getTimeInMillis();
    }

    /**
     * The day of that time (ms since the epoch) in the SDK's date pattern, e.g. "2024년 5월 3일".
     */
    public static String getDateKor(Context context, long time) {
        return new SimpleDateFormat(context.getString(R.string.pp_date_pattern), Locale.KOREA).format(new Date(time));
    }
}
