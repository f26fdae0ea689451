package com.fendabex.adiscope.core.image

import android.graphics.Bitmap
import android.util.LruCache

/**
 * 다운로드한 이미지의 메모리 캐시 (an eighth of the app's heap). A key is the url, the use and the
 * size rounded up to 64 px; getFallback gives the url's image at any other size while the right
 * one loads.
 */
object BitmapCache {
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun cacheKey(url: String, type: ImageType, width: Int, height: Int): String =
        "$url|${type.name}|${alignSize(width)}x${alignSize(height)}"

    fun get(key: String): Bitmap? = cache.get(key)

    fun getFallback(url: String): Bitmap? =
        cache.snapshot().entries.firstOrNull { it.key.startsWith("$url|") }?.value

    fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }

    /** Frees half of the cache (after an out-of-memory decode). */
    fun trim() {
        cache.trimToSize(cache.size() / 2)
    }
}
