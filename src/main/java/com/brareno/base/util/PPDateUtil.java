package com.brareno.base.util;

import java.text.SimpleDateFormat;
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
}
