package com.fendabex.adiscope.core.carousel

/**
 * 가시성 평가 대상 idx 범위를 순회하며 직전 상태와 비교하고
 * 새로 visible 된 idx 목록을 반환한다. states map은 in-place 업데이트된다.
 *
 * @param itemCount 아이템 개수
 * @param visibleNowByIdx 현재 시점의 idx별 가시 여부
 * @param states 직전 상태 map (in-place 업데이트됨)
 * @param reportRepeats true면 직전에도 visible 이었던 (true→true) idx도 반환
 */
internal fun collectNewlyVisible(
    itemCount: Int,
    visibleNowByIdx: Map<Int, Boolean>,
    states: MutableMap<Int, Boolean>,
    reportRepeats: Boolean,
): List<Int> {
    val newly = ArrayList<Int>()
    var idx = 0
    while (idx < itemCount) {
        val nowVisible = visibleNowByIdx[idx] ?: false
        val wasVisible = states[idx] ?: false
        // A missing entry counts as not visible. With reportRepeats, an idx visible on consecutive
        // calls is returned every time, not only on false→true.
        val isNewVisible = nowVisible && (!wasVisible || reportRepeats)
        if (isNewVisible) {
            newly += idx
        }
        states[idx] = nowVisible
        idx++
    }
    return newly
}

/** The impression check of the carousels, under the names its callers use. */
internal object VisibleItemTracker {
    fun collectNewlyVisible(
        totalItems: Int,
        currentVisibilityByIndex: Map<Int, Boolean>,
        previousVisibilityByIndex: MutableMap<Int, Boolean>,
        force: Boolean,
    ): List<Int> = com.fendabex.adiscope.core.carousel.collectNewlyVisible(
        totalItems, currentVisibilityByIndex, previousVisibilityByIndex, force
    )
}
