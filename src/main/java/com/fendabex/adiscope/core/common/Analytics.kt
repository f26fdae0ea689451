package com.fendabex.adiscope.core.common

import android.os.Bundle
import android.os.SystemClock
import com.fendabex.adiscope.core.event.EventTracker

/**
 * 오퍼월 화면의 탭 진입과 사용자 조작(캐러셀 드래그 등) 시간 기록. An ended interaction is sent as
 * the event "offerwall2Interaction" with the tab and its duration in ms.
 */
object Analytics {
    val instance: Analytics get() = this

    /** The tab last entered, or the one whose exit is being reported. */
    var tabName: String = ""

    private val interactions = mutableMapOf<String, Long>()

    fun trackTabEnter(tabName: String) {
        this.tabName = tabName
        EventTracker.getInstance().logEvent("offerwall2TabEnter", Bundle().apply { putString("tab", tabName) })
    }

    fun startInteraction(name: String) {
        interactions[name] = SystemClock.elapsedRealtime()
    }

    fun endInteraction(name: String) {
        val start = interactions.remove(name) ?: return
        EventTracker.getInstance().logEvent("offerwall2Interaction", Bundle().apply {
            putString("name", name)
            putString("tab", tabName)
            putLong("duration", SystemClock.elapsedRealtime() - start)
        })
    }

    fun reset() {
        tabName = ""
        interactions.clear()
    }
}
