/*
 * A FrameLayout that hosts a ViewPager2 and manages its horizontal swipes and paddings. While
 * touches pass through onInterceptTouchEvent, handleTouch records where the gesture started and,
 * once the finger moves past the touch slop, tells the parent whether it may intercept, based on
 * ScrollMath.isHorizontalSwipe. During onMeasure, it computes paddings for the pager and for the
 * pager's inner RecyclerView from the available width and the sizes given to setItemSize. The host
 * always returns the superclass's interception result, so it never consumes touches itself.
 */
package com.fendabex.adiscope.core.offerwallv2.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fendabex.adiscope.core.carousel.ScrollMath
import kotlin.math.abs

/**
 * ViewPager2 + RecyclerView 중첩 스크롤 충돌 해결
 *
 * 터치 방향 감지 후 수평 스크롤 시 부모에 requestDisallowInterceptTouchEvent(true) 호출
 */
class NestedScrollableHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * While this stays at 0 (before setItemSize), updatePadding returns early and no padding is
     * applied.
     */
    private var itemWidthPx = 0
    private var verticalPaddingPx = 0

    /**
     * 직계 자식 중 첫 번째 ViewPager2 탐색
     */
    private val childViewPager: ViewPager2?
        get() {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child is ViewPager2) return child
            }
            return null
        }

    // 내부 충돌 해결용 변수
    private var touchStartX = 0f
    private var touchStartY = 0f

    /**
     * This is a device-scaled distance in pixels that a finger must travel before the move counts
     * as a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * This only stores the sizes, which are read on the next onMeasure; it does not request a
     * layout itself.
     */
    fun setItemSize(itemWidthPx: Int, verticalPaddingPx: Int) {
        this.itemWidthPx = itemWidthPx
        this.verticalPaddingPx = verticalPaddingPx
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // handleTouch only changes the parent's disallow-intercept flag; whether this host
        // intercepts is still decided by the superclass.
        handleTouch(event)
        return super.onInterceptTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        // The padding is updated before super.onMeasure so the children are measured with the new
        // padding.
        updatePadding(availableWidth)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun updatePadding(availableWidth: Int) {
        if (itemWidthPx <= 0 || availableWidth <= 0) return

        val vp = childViewPager ?: return
        // This relies on ViewPager2 keeping its RecyclerView as child 0; if it does not, the cast
        // yields null and no padding is set.
        val rv = vp.getChildAt(0) as? RecyclerView ?: return

        val plan = ScrollMath.paddingPlan(
            ScrollMath.edgeOffset(availableWidth, itemWidthPx),
            verticalPaddingPx
        )

        // Only left and top are compared, because the same values are also written to right and
        // bottom; when they already match, the scroll and padding calls are skipped on that
        // measure pass.
        if (rv.paddingLeft != plan.inner.left || rv.paddingTop != plan.inner.top) {
            // The current item is scrolled to before the padding changes, so the pager stays on
            // the same page when its insets shift.
            rv.scrollToPosition(vp.currentItem)
            vp.setPadding(plan.outer.left, plan.outer.top, plan.outer.left, plan.outer.top)
            rv.setPadding(plan.inner.left, plan.inner.top, plan.inner.left, plan.inner.top)
        }
    }

    private fun handleTouch(event: MotionEvent) {
        if (childViewPager == null) return

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = event.x
                touchStartY = event.y
                // The parent is blocked at once on DOWN, so it cannot take the gesture before the
                // direction is known.
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - touchStartX
                val dy = event.y - touchStartY
                // Moves that stay within the slop on both axes leave the flag set on DOWN
                // unchanged.
                if (abs(dx) > touchSlop || abs(dy) > touchSlop) {
                    if (ScrollMath.isHorizontalSwipe(dx, dy, touchSlop, 0.5f)) {
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else {
                        // For non-horizontal drags, control returns to the parent so it can
                        // intercept, for example a vertical scroll.
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The flag is released when the gesture ends, so it does not carry over into the
                // next touch.
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
    }
}
