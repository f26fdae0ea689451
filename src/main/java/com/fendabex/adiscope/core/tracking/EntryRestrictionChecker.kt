package com.fendabex.adiscope.core.tracking

import android.content.Context
import com.fendabex.adiscope.core.CoreManager
import com.fendabex.adiscope.core.device.InstallSourceUtil
import com.fendabex.adiscope.core.session.AdiscopeSession
import java.io.File

/**
 * 오퍼월 입장 제한 조건. A restricted entry is told to the server with the entry check, which
 * decides, and its result is reported as an event.
 */
class EntryRestrictionChecker private constructor() {

    /** 루팅된 기기: an su binary is present. */
    val isBlockedByDevice: Boolean
        get() = SU_PATHS.any { File(it).exists() }

    /** The app was not installed by a store (sideloaded). */
    fun isBlockedByApp(context: Context): Boolean =
        InstallSourceUtil.getInstallSource(context).initiatingPackage == null

    /** The media follows the family policy and the user is not known to be an adult. */
    val isBlockedByPolicy: Boolean
        get() = AdiscopeSession.getInstance().isFamilyPolicyRequired && "NO" != CoreManager.getInstance().childYN

    companion object {
        private val SU_PATHS = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su")
        private val INSTANCE = EntryRestrictionChecker()

        @JvmStatic
        fun getInstance(): EntryRestrictionChecker = INSTANCE
    }
}
