/*
 * Reports which package started this app's installation and, on newer API levels, how the package
 * arrived, as two nullable strings. getInstallSource queries PackageManager for the app's own
 * package and fills fields according to API level. describePackageSource turns the platform's
 * integer constant into a readable label.
 */
package com.fendabex.adiscope.core.device

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build

object InstallSourceUtil {

    class InstallSource(
        @JvmField val initiatingPackage: String?,
        @JvmField val packageSource: String?
    )

    @JvmStatic
    fun getInstallSource(context: Context): InstallSource {
        /**
         * getInstallSourceInfo exists only from API 30, so older devices get both fields null.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return InstallSource(null, null)
        }
        var initiatingPackage: String? = null
        var packageSource: String? = null
        try {
            val info = context.packageManager.getInstallSourceInfo(context.packageName)
            initiatingPackage = info.initiatingPackageName
            // packageSource is read only on API 33 and above; below that it stays null while
            // initiatingPackage may be set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageSource = describePackageSource(info.packageSource)
            }
        } catch (e: Exception) {
            // Any exception from the lookup is logged, not rethrown, and fields not yet assigned
            // stay null.
            Logger.e("InstallSourceUtil", "getInstallSourceInfo fail : $e")
        }
        return InstallSource(initiatingPackage, packageSource)
    }

    private fun describePackageSource(source: Int): String {
        // Values outside the five listed constants fall back to the number's decimal text.
        return when (source) {
            PackageInstaller.PACKAGE_SOURCE_STORE -> "STORE"
            PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE -> "DOWNLOADED_FILE"
            PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE -> "LOCAL_FILE"
            PackageInstaller.PACKAGE_SOURCE_OTHER -> "OTHER"
            PackageInstaller.PACKAGE_SOURCE_UNSPECIFIED -> "UNSPECIFIED"
            else -> source.toString()
        }
    }
}
