/*
 * Creates a MediaDrm instance for WIDEVINE_UUID and reads its deviceUniqueId and securityLevel
 * properties. They are returned in a WidevineInfo whose fields stay null for any step that fails.
 */
package com.fendabex.adiscope.core.device

import android.media.MediaDrm
import android.util.Base64
import java.util.UUID

object WidevineUtil {

    private val WIDEVINE_UUID: UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    class WidevineInfo(
        @JvmField val deviceUniqueId: String?,
        @JvmField val securityLevel: String?
    )

    @JvmStatic
    fun getWidevineInfo(): WidevineInfo {
        var deviceUniqueId: String? = null
        var securityLevel: String? = null
        var drm: MediaDrm? = null
        try {
            drm = MediaDrm(WIDEVINE_UUID)
            // Each property read is wrapped separately, so one failing does not stop the other.
            try {
                val byteArray = drm.getPropertyByteArray("deviceUniqueId")
                // The raw ID bytes are Base64-encoded with NO_WRAP so the result is a single line
                // of text.
                deviceUniqueId = Base64.encodeToString(byteArray, Base64.NO_WRAP)
            } catch (e: Exception) {
                Logger.e("WidevineUtil", "deviceUniqueId fail : $e")
            }
            try {
                securityLevel = drm.getPropertyString("securityLevel")
            } catch (e: Exception) {
                Logger.e("WidevineUtil", "securityLevel fail : $e")
            }
        } catch (e: Exception) {
            // If the constructor throws, drm stays null and both fields are returned null.
            Logger.e("WidevineUtil", "MediaDrm init fail : $e")
        } finally {
            try {
                // Releasing in finally frees the MediaDrm whether or not the reads succeeded; a
                // release error is only logged.
                drm?.release()
            } catch (e: Exception) {
                Logger.e("WidevineUtil", "release fail : $e")
            }
        }
        return WidevineInfo(deviceUniqueId, securityLevel)
    }
}
