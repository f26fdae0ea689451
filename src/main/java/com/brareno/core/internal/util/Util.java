/*
 * Static helpers shared by the older core. Hashes go through toHex, so MD5 results and the fp
 * signature come out as lowercase hex, and the Gson instance is made once and reused.
 */
package com.brareno.core.internal.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.brareno.core.internal.model.LocalCd;
import com.brareno.network.util.PPUriUtil;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the older core.
 */
public final class Util {
    private static final Pattern PATH_PARAM = Pattern.compile("\\{([^}/]+)\\}");
    private static Gson gson;

    private Util() {
    }

    /** The older API's JSON is snake_case; fields are camelCase. */
    public static synchronized Gson getGson() {
        // Created on first use under the class lock; later calls return the same instance.
        if (gson == null) {
            gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        }
        return gson;
    }

    /** A mutable map of the given key, value pairs in order. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> newMap(Object... kv) {
        Map<K, V> map = new LinkedHashMap<K, V>();
        // The bound i + 1 < length drops a trailing key that has no value: ("a", 1, "b") gives
        // {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put((K) kv[i], (V) kv[i + 1]);
        }
        return map;
    }

    public static Map<String, Object> copyMap(Map<String, Object> map) {
        // A new LinkedHashMap with the source's entries in its iteration order; changes to it
        // leave the source alone.
        return new LinkedHashMap<String, Object>(map);
    }

    /**
     * Fills each {name} of the url with the URL-encoded param of that name; with removeUsed the
     * params used in the path are taken out of the map.
     */
    public static String applyPathParam(String url, Map<String, ?> params, boolean removeUsed) {
        if (params == null) {
            return url;
        }
        @SuppressWarnings("unchecked")
        String filled = PPUriUtil.applyPathParams(url, (Map<String, Object>) params);
        // Names are taken from the unfilled url after filling, so the fill still sees them; the
        // map must accept remove.
        if (removeUsed) {
            Matcher m = PATH_PARAM.matcher(url);
            while (m.find()) {
                params.remove(m.group(1));
            }
        }
        return filled;
    }

    public static LocalCd getLocaleCode() {
        String lang = Locale.getDefault().getLanguage();
        if ("ko".equals(lang)) {
            return LocalCd.KOR;
        } else if ("ja".equals(lang)) {
            return LocalCd.JPN;
        } else if ("zh".equals(lang)) {
            return LocalCd.ZHO;
        }
        // Any other language, including an empty one, maps to ENG.
        return LocalCd.ENG;
    }

    /** Param names whose values are never logged. */
    public static boolean isSecureAttribute(String key) {
        // Case-insensitive substring match, so "accessToken" or "user_sign" count, while "ci" and
        // "fp" must match whole; a null key throws.
        String k = key.toLowerCase(Locale.ROOT);
        return k.contains("password") || k.contains("secret") || k.contains("token") || k.contains("sign")
                || k.equals("ci") || k.equals("fp");
    }

    public static String getMd5(String text) {
        try {
            // The checked exceptions of getInstance are rethrown unchecked, so callers need not
            // handle them.
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's secure id (ANDROID_ID) hashed together with the app's package name. */
    public static String getSaltSecureId(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID joins as the text "null", so the hash then depends only on the package
        // name.
        return getMd5(ctx.getPackageName() + ":" + androidId);
    }

    public static boolean isRootedDevice() {
        // Builds signed with test keys count as rooted, as does any of the listed su paths
        // existing.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** True on an emulator. */
    public static boolean isVM() {
        // A single match on fingerprint, model, hardware or product is enough to mark an emulator.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || Build.PRODUCT.startsWith("sdk");
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                // A null is skipped, and failures while closing are swallowed.
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x on a byte yields its unsigned value, so -1 becomes "ff"; MD5's 16 bytes give 32
            // characters.
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }
}
