/*
 * Shrinks a Bitmap through ImageResizer and encodes it into a byte array. The result is either the
 * first encoding or a quality-limited re-encoding, chosen by size. compress keeps the resized
 * Bitmap in a local so the finally block can recycle it whether encoding succeeds or throws.
 * Failures surface as ImageException with an ErrorCode. isSupportedMimeType only checks membership
 * in a fixed two-entry list.
 */
package com.fendabex.adiscope.core.device

import android.graphics.Bitmap
import com.fendabex.adiscope.core.error.ErrorCode
import com.fendabex.adiscope.core.exception.ImageException
import com.fendabex.adiscope.core.image.ImageResizer
import java.io.FileNotFoundException

/**
 * Bitmap 을 리사이즈한 뒤 인코딩하는 순수 로직 object.
 * - 상태 없음, Context 미주입
 * - JPEG / PNG 지원
 * - 1차 시도 후 output.size >= qualityThreshold 면 quality 옵션으로 재인코딩
 * - maxBytes 초과 시 ImageException(FILE_TOO_LARGE)
 */
object ImageCompressor {

    private val MIME_TYPES = arrayOf("image/jpeg", "image/png")

    @Throws(ImageException::class)
    fun compress(
        bitmap: Bitmap,
        mimeType: String,
        maxSize: Float = 1000f,
        quality: Int = 80,
        qualityThreshold: Long = 3L shl 20, // 3MB
        maxBytes: Long = 5L shl 20          // 5MB
    ): ByteArray {
        var resizedBitmap: Bitmap? = null
        return try {
            resizedBitmap = ImageResizer.resize(bitmap, maxSize)
            var byteArray = ImageResizer.compress(resizedBitmap)
            when {
                // This is checked before the threshold branch, so a 6 MB first encoding with the 5
                // MB default throws instead of being re-encoded.
                byteArray.size > maxBytes ->
                    throw ImageException(errorCode = ErrorCode.FILE_TOO_LARGE)
                // A 4 MB first encoding meets the default threshold of 3,145,728 bytes and is
                // replaced by a re-encoding at quality, which is 80 by default.
                byteArray.size >= qualityThreshold ->
                    byteArray = ImageResizer.compress(resizedBitmap, quality = quality)
                byteArray.isEmpty() ->
                    throw ImageException(errorCode = ErrorCode.CONVERSION_FAILED)
                else -> Unit
            }

            byteArray
        } catch (e: FileNotFoundException) {
            // A FileNotFoundException raised during resizing or encoding is reported as
            // RESIZE_FAILED.
            throw ImageException(errorCode = ErrorCode.RESIZE_FAILED)
        } finally {
            // 리사이즈된 Bitmap 만 해제한다
            try {
                // Errors from recycle are swallowed so they cannot replace the try block's result
                // or exception.
                resizedBitmap?.recycle()
            } catch (e: Exception) {
            }
        }
    }

    fun isSupportedMimeType(mimeType: String): Boolean =
        mimeType in MIME_TYPES
}
