/*
 * A single static helper that builds a new Mac on every call, so concurrent callers share no
 * state.
 */
package com.fendabex.adiscope.core.device;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request with the media secret: Base64 of HMAC-SHA256(secret, data).
 */
public final class SignatureUtil {
    private SignatureUtil() {
    }

    public static String generate(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // NO_WRAP keeps the Base64 text on one line with no trailing newline.
        return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
