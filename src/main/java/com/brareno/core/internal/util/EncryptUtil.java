package com.brareno.core.internal.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing of the older API.
 */
public final class EncryptUtil {
    private EncryptUtil() {
    }

    /**
     * The fp header: HMAC-SHA256 of the timestamp (decimal text) keyed with the app secret, as
     * lowercase hex.
     */
    public static String generateTimestampHash(long ts, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Util.toHex(mac.doFinal(Long.toString(ts).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
