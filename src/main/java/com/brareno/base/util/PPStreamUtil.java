/*
 * Collects a whole stream in memory and decodes it once, so a multibyte UTF-8 character split
 * across two 4096-byte reads still decodes whole.
 */
package com.brareno.base.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PPStreamUtil {
    private PPStreamUtil() {}

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readStreamToString(InputStream in) throws IOException {
        // The try-with-resources closes the caller's stream even when a read fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
