/*
 * Lazily sets up one process-wide LRU bitmap cache, sized in KiB.
 */
package com.brareno.core.internal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory cache of the older core's images (an eighth of the heap).
 */
public final class PPImageCache {
    private static LruCache<String, Bitmap> memory;

    private PPImageCache() {
    }

    public static synchronized void init(Context ctx) {
        if (memory == null) {
            // The limit and sizeOf both count KiB; e.g. a 256 MiB heap gives 262144 / 8 = 32768
            // KiB.
            memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }
}
