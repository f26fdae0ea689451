/*
 * Answers whether the device reports at least the requested megabytes of available memory,
 * returning true whenever the answer cannot be determined.
 */
package com.fendabex.adiscope.core.device

import android.app.ActivityManager
import android.content.Context

object MemoryUtil {
    @JvmStatic
    fun hasEnoughMemory(context: Context?, requiredMb: Long): Boolean {
        // Zero or negative requests need no check.
        if (requiredMb <= 0L) {
            return true
        }
        return try {
            // A null context makes this cast throw, which the catch below turns into true.
            val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            ActivityManager.MemoryInfo()
                .also { activityManager.getMemoryInfo(it) }
                .let { memoryInfo ->
                    if (memoryInfo.availMem <= 0L || memoryInfo.totalMem <= 0L) {
                        true
                    } else {
                        // Integer division truncates: 1,610,612,736 bytes gives 1536 MB, so a
                        // request of 1536 passes and 1537 fails.
                        val availableMb = memoryInfo.availMem / (1024 * 1024)
                        availableMb >= requiredMb
                    }
                }
        } catch (e: Exception) {
            Logger.e("MemoryUtil.hasEnoughMemory exception: ${e.message}")
            true
        }
    }
}
