package com.fendabex.adiscope.core.device

import android.content.Context
import android.content.pm.PackageManager

/** 설치 여부 확인 (CPI). The manifest's queries make launchable apps visible. */
object PackageChecker {
    fun isInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun hasLaunchIntent(context: Context, packageName: String): Boolean =
        context.packageManager.getLaunchIntentForPackage(packageName) != null
}
