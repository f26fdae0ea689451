package com.fendabex.adiscope.core.carousel

import kotlin.math.abs

/** 확장형(BIG_BANNER) 캐러셀의 여백과 스와이프 방향 계산. */
internal object ScrollMath {
    /** The pager keeps the vertical padding; its inner list gets the side edge, so neighbours peek. */
    fun paddingPlan(edge: Int, verticalPadding: Int): CarouselPaddingPlan =
        CarouselPaddingPlan(outer = CarouselPadding(0, verticalPadding), inner = CarouselPadding(edge, 0))

    /** The side space that centres an item of itemWidth in availableWidth (never negative). */
    fun edgeOffset(availableWidth: Int, itemWidth: Int): Int = maxOf(0, (availableWidth - itemWidth) / 2)

    /** Horizontal when dx passes the slop and dy stays under dx times ratio. */
    fun isHorizontalSwipe(dx: Float, dy: Float, slop: Int, ratio: Float): Boolean =
        abs(dx) > slop && abs(dy) < abs(dx) * ratio
}
