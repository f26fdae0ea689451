/*
 * Drives one RecyclerView list for the offerwall screen that mixes a top carousel, a curation
 * section, a tab header, a sorting header, campaign rows, a loading row and an empty-state row,
 * choosing a view holder for each OfferwallItem2 subtype. The host fills the list with setItems,
 * appendItems, showLoading and clearItems, and calls setTabConfig to choose both the carousel
 * layout and whether it auto-scrolls. Both carousel holders share adapter-level state
 * (carouselPosition, currentPage, pageChangeCallback, userScrolling), so the page survives
 * rebinding. Attach, detach and recycle callbacks start and stop the auto-scroll timer on
 * whichever carousel is on screen. User actions leave through the five constructor callbacks, and
 * buildImpressionKey turns visible rows into pipe-separated keys for impression logging.
 */
package com.fendabex.adiscope.core.offerwallv2.ui.main

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.fendabex.adiscope.core.carousel.CarouselAdapter
import com.fendabex.adiscope.core.carousel.VisibleItemTracker
import com.fendabex.adiscope.core.analytics.AnalyticsHelper
import com.fendabex.adiscope.core.util.RewardFormatter
import com.fendabex.adiscope.core.image.ImageLoader
import com.fendabex.adiscope.core.image.ImageType
import com.fendabex.adiscope.core.model.offerwallv2.response.CampaignItem
import com.fendabex.adiscope.core.model.offerwallv2.response.TabInfo
import com.fendabex.adiscope.core.offerwallv2.ui.main.header.HeaderPositionProvider
import com.fendabex.adiscope.core.uimodel.CarouselType
import com.fendabex.adiscope.core.uimodel.LoadState
import com.fendabex.adiscope.core.uimodel.OfferwallItem2
import com.fendabex.adiscope.core.uimodel.SortingOption
import com.fendabex.adiscope.core.uimodel.TabConfig
import com.fendabex.adiscope.core.common.Analytics
import com.fendabex.adiscope.core.theme.ThemeColors
import com.fendabex.adiscope.sdk.R
import com.fendabex.adiscope.sdk.databinding.NpsCampaignItemBinding
import com.fendabex.adiscope.sdk.databinding.NpsCampaignItemPagingBinding
import com.fendabex.adiscope.sdk.databinding.NpsCurationSectionBinding
import com.fendabex.adiscope.sdk.databinding.NpsEmptyCampaignBinding
import com.fendabex.adiscope.sdk.databinding.NpsListItemOfferwallV2TabBinding
import com.fendabex.adiscope.sdk.databinding.NpsSortingOptionHeaderBinding
import com.fendabex.adiscope.sdk.databinding.NpsTopCarouselPager2Binding
import com.fendabex.adiscope.sdk.databinding.NpsTopCarouselPagerBinding

/**
 * Campaign rows reach offerwallItemClick with their index among campaign rows, and sorting header
 * taps reach it with -1. tabMenuSelect receives the selected tab's tag string. The carousel and
 * curation callbacks get the tapped CampaignItem with the current page index or the 0-based index
 * within the section. topCarouselPageSelected gets the real 0-based page on every selection and on
 * every nonzero carousel scroll.
 */
internal class OfferwallAdapter(
    private val offerwallItemClick: (OfferwallItem2, Int) -> Unit,
    private val tabMenuSelect: (String) -> Unit,
    private val topCarouselItemClick: (CampaignItem, Int) -> Unit,
    private val curationItemClick: (CampaignItem, Int) -> Unit,
    private val topCarouselPageSelected: (Int) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), HeaderPositionProvider {

    /**
     * 사용자가 수동으로 페이지를 넘겼는지 (Carousel 용)
     */
    private var userScrolling = false

    /**
     * 현재 로딩 상태
     */
    private var loadState: LoadState = LoadState.Idle

    /**
     * 정렬옵션
     */
    private var sortingOption = SortingOption.RECOMMENDED

    /**
     * 어댑터 아이템 리스트 데이터
     */
    private val items = mutableListOf<OfferwallItem2>()

    /**
     * 선택된 탭 인덱스
     * 초기에는 selectedTabIndex = tabList.indexOfFirst { it.isDefaultTab }
     */
    private var selectedTabIndex = DISABLE_TAB_INDEX

    /**
     * 선택되지 않은 탭의 텍스트 색상
     */
    private var unselectedTabColor = -1

    /**
     * Assigned only in onBindViewHolder when a tab header row is bound, so it holds the most
     * recently bound tab header holder; getTabHeaderBinding reads it.
     */
    private lateinit var tabHeaderViewHolder: TabHeaderViewHolder

    /**
     * Null until setTabConfig is called. While null, carousels use CarouselType.BASIC and the
     * basic layout, the delay falls back to 5 seconds, and auto-scroll never starts because every
     * check compares isAutoScroll with true.
     */
    private var tabConfig: TabConfig? = null

    /**
     * The carousel holder most recently attached to the window. The adapter-level startAutoScroll
     * and stopAutoScroll act only on it, and it is cleared when that holder detaches or is
     * recycled.
     */
    private var activeCarousel: CarouselViewHolder? = null

    /**
     * Raw ViewPager2 position from the last onPageSelected, still in the large looped range and
     * not reduced modulo the item count.
     */
    var selectedCarouselPosition = 0

    /** 캐러셀 ViewPager 의 현재 위치. */
    var carouselPosition = 0

    /** 현재 캐러셀 페이지 (0-based). */
    private var currentPage = 0

    /**
     * Public access to currentPage, the real item index (position modulo item count).
     * onPageSelected writes it; indicators, click callbacks and topCarouselPageSelected read it.
     */
    var currentPageIndex: Int
        get() = currentPage
        set(value) { currentPage = value }

    /**
     * Holds the single callback registered on the carousel pager, so the next bind can unregister
     * it before registering a new one. registerPageChangeCallback writes it.
     */
    var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    /**
     * Basic top-carousel row: a titled ViewPager2 with up to five dot indicators, used whenever
     * the tab's carousel type is not BIG_BANNER.
     */
    inner class TopCarouselViewHolder(
        private val binding: NpsTopCarouselPagerBinding,
    ) : CarouselViewHolder(binding.root) {

        override val viewPager: ViewPager2
            get() = binding.npsTopCarouselVp

        /**
         * Exactly five dots. updateIndicatorVisibility shows at most five, and updateIndicators
         * can highlight only page indices 0 to 4.
         */
        private val indicators = listOf(
            binding.npsCustomIndicator.indicator1,
            binding.npsCustomIndicator.indicator2,
            binding.npsCustomIndicator.indicator3,
            binding.npsCustomIndicator.indicator4,
            binding.npsCustomIndicator.indicator5,
        )

        /**
         * Rebinds the whole carousel: a new CarouselAdapter, the page callback swapped, scroll
         * tracking attached, then a jump to the saved or middle position. Impression memory is
         * cleared first, so a rebound carousel reports its visible pages again.
         */
        fun bind(item: OfferwallItem2) {
            val typedItem = item as OfferwallItem2.TopCarouselItem
            clearVisibleImpressions()

            binding.npsTopCarouselTitle.setText(typedItem.title)

            // 레이아웃용 어댑터 부착
            val adapter = CarouselAdapter(
                items = typedItem.items,
                type = tabConfig?.type ?: CarouselType.BASIC,
                itemClick = ::onCampaignClicked,
            )

            binding.npsTopCarouselVp.adapter = adapter

            // Unregisters the callback left by the previous bind. Without this step, every rebind
            // would register another callback on the same pager and each page event would be
            // handled several times.
            pageChangeCallback?.let {
                binding.npsTopCarouselVp.unregisterOnPageChangeCallback(it)
                pageChangeCallback = null
            }

            // registerPageChangeCallback stores the new callback in pageChangeCallback and returns
            // it, so the next bind can unregister it.
            binding.npsTopCarouselVp.registerOnPageChangeCallback(
                registerPageChangeCallback(vp = binding.npsTopCarouselVp, itemList = typedItem.items)
            )

            // Child 0 of a ViewPager2 is its internal RecyclerView. Turning off overscroll there
            // removes the edge glow.
            binding.npsTopCarouselVp.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
            
            // 가시성 추적을 위한 스크롤 리스너 추가
            attachScrollListener { onCarouselPageSelected() }

            // Must run after the adapter and callback are in place, so the jump fires
            // onPageSelected and the indicators and host receive the starting page.
            scrollToInitialPosition(typedItem.items.size)
        }

        private fun onCampaignClicked(
            item: CampaignItem,
        ) {
            topCarouselItemClick(item, currentPageIndex)
        }

        /**
         * Starts at the middle of the Int range, rounded down to a multiple of size so that
         * position % size is 0 and item 0 shows. For size 4: 1073741823 % 4 = 3, so the pager
         * starts at 1073741820, page 0. A nonzero carouselPosition, written by onPageScrolled, is
         * reused, which restores the last page after a rebind.
         */
        private fun scrollToInitialPosition(size: Int) {
            // 저장된 위치가 없으면 캐러셀 루프 가운데 오프셋부터 시작한다.
            if (carouselPosition == 0) carouselPosition = Int.MAX_VALUE / 2 - (Int.MAX_VALUE / 2) % size

            updateIndicatorVisibility(size)

            updateIndicators()

            binding.npsTopCarouselVp.setCurrentItem(carouselPosition, false)
        }

        /**
         * Tints the dot at currentPageIndex with the theme accent colour and clears the tint on
         * the other dots. Because it reads the adapter-level page, it has to run after
         * onPageSelected has updated currentPageIndex.
         */
        override fun updateIndicators() {
            indicators.forEachIndexed { index, imageView ->
                if (index == currentPageIndex) {
                    imageView.setColorFilter(ThemeColors.instance.accentColor)
                } else {
                    imageView.clearColorFilter()
                }
            }
        }

        /**
         * With one item all five dots are INVISIBLE and keep their space. Otherwise dot i is
         * VISIBLE when size >= i + 1 and GONE beyond that; for size 3, dots 0 to 2 show and dots 3
         * and 4 are gone.
         */
        private fun updateIndicatorVisibility(size: Int) {
            for (i in 0..4) {
                when {
                    size == 1 -> indicators[i].visibility = View.INVISIBLE
                    size >= i + 1 -> indicators[i].visibility = View.VISIBLE
                    else -> indicators[i].visibility = View.GONE
                }
            }
        }

        /**
         * Called by the scroll listener on every nonzero scroll, so the host receives the current
         * page index many times during a swipe, not only once per page.
         */
        private fun onCarouselPageSelected() {
            topCarouselPageSelected(this@OfferwallAdapter.currentPageIndex)
        }
    }

    /**
     * BIG_BANNER carousel row: a ViewPager2 whose neighbouring pages are drawn beside the current
     * one, with no title and no indicators.
     */
    inner class TopCarouselPager2ViewHolder(
        private val binding: NpsTopCarouselPager2Binding,
    ) : CarouselViewHolder(binding.root) {

        override val viewPager: ViewPager2
            get() = binding.npsTopCarouselVp

        /**
         * Follows the basic carousel's bind sequence and adds applyCarouselStyle before the
         * overscroll, scroll-listener and initial-jump steps.
         */
        fun bind(item: OfferwallItem2) {
            val typedItem = item as OfferwallItem2.TopCarouselItem
            clearVisibleImpressions()

            val adapter = CarouselAdapter(
                items = typedItem.items,
                type = tabConfig?.type ?: CarouselType.BASIC,
                itemClick = ::onCampaignClicked,
            )

            binding.npsTopCarouselVp.adapter = adapter

            pageChangeCallback?.let {
                binding.npsTopCarouselVp.unregisterOnPageChangeCallback(it)
                pageChangeCallback = null
            }

            binding.npsTopCarouselVp.registerOnPageChangeCallback(
                registerPageChangeCallback(vp = binding.npsTopCarouselVp, itemList = typedItem.items)
            )

            applyCarouselStyle()

            (binding.npsTopCarouselVp.getChildAt(0) as RecyclerView).apply {
                overScrollMode = View.OVER_SCROLL_NEVER
            }

            attachScrollListener { onCarouselPageSelected() }

            scrollToInitialPosition(typedItem.items.size)
        }

        /**
         * Widths and gaps come from dimension resources. Turning off clipping on the pager and its
         * inner RecyclerView lets pages outside the current one draw into the padding.
         * offscreenPageLimit 3 keeps three pages on each side laid out so those neighbours exist,
         * and MarginPageTransformer puts typeGap pixels between pages. The method runs on every
         * bind and sets a new transformer each time.
         */
        private fun applyCarouselStyle() {
            val resources = binding.npsTopCarouselVp.context.resources

            val typeWidth = resources.getDimensionPixelOffset(R.dimen.nps_top_carousel_extended_type_width)
            val typeGap = resources.getDimensionPixelOffset(R.dimen.nps_top_carousel_extended_type_gap)
            val vpVerticalPadding = resources.getDimensionPixelOffset(R.dimen.nps_top_carousel_extended_type_vertical_padding)

            val innerRecyclerView = binding.npsTopCarouselVp.getChildAt(0) as RecyclerView

            // ViewPager2 클리핑 해제
            binding.npsTopCarouselVp.apply {
                offscreenPageLimit = 3
                clipChildren = false
                clipToPadding = false
            }
            innerRecyclerView.clipToPadding = false
            
            // 페이지 간 간격 적용
            binding.npsTopCarouselVp.setPageTransformer(
                CompositePageTransformer().apply {
                    addTransformer(MarginPageTransformer(typeGap))
                }
            )

            // 확장형 타입 크기를 호스트에 적용
            binding.npsTopCarouselHost.setItemSize(
                itemWidthPx = typeWidth,
                verticalPaddingPx = vpVerticalPadding,
            )
        }

        private fun onCampaignClicked(item: CampaignItem) {
            topCarouselItemClick(item, currentPageIndex)
        }

        private fun onCarouselPageSelected() {
            topCarouselPageSelected(this@OfferwallAdapter.currentPageIndex)
        }

        /**
         * Same start-offset arithmetic as the basic carousel, for example size 3 gives 1073741823,
         * because 1073741823 is already a multiple of 3. updateIndicators does nothing for this
         * type.
         */
        private fun scrollToInitialPosition(size: Int) {
            // 저장된 위치가 없으면 캐러셀 루프 가운데 오프셋부터 시작한다.
            if (carouselPosition == 0) carouselPosition = Int.MAX_VALUE / 2 - (Int.MAX_VALUE / 2) % size

            updateIndicators()

            binding.npsTopCarouselVp.setCurrentItem(carouselPosition, false)
        }

        // 이 타입은 인디케이터가 없다.
        override fun updateIndicators() {
        }
    }

    /**
     * Behaviour shared by both carousel rows: an auto-scroll timer on the main-thread Handler, a
     * page callback that turns the endless position into a real index and logs manual, automatic
     * and looping scrolls, and visibility tracking for impression keys. Subclasses supply the
     * pager and the indicator drawing.
     */
    abstract inner class CarouselViewHolder(
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Main-looper Handler, so the runnable changes the ViewPager2 on the UI thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Set just before a timer-driven page advance and cleared in onPageSelected once that
         * change is logged. This flag is how onPageSelected tells timer advances apart from
         * swipes.
         */
        private var autoScrolling = false
        /**
         * Set when a drag starts while auto-scroll is configured and cleared at the next IDLE.
         * While it is set, onPageSelected logs no auto-scroll.
         */
        private var pausedByUser = false
        /**
         * Kept so that attachScrollListener can remove the previous listener before adding a new
         * one.
         */
        private var scrollListener: RecyclerView.OnScrollListener? = null

        /**
         * Advances one page with animation unless a drag is in progress, then reposts itself every
         * time. A skipped tick during a drag does not end the chain; only removeCallbacks in
         * stopAutoScroll or startAutoScroll does.
         */
        private val autoScrollRunnable = object : Runnable {

            override fun run() {
                if (userScrolling.not()) {
                    autoScrolling = true
                    viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                }
                handler.postDelayed(this, computeAutoScrollDelay())
            }
        }

        /**
         * Maps each real item index to its last known visibility. It is passed to
         * VisibleItemTracker as the previous state and emptied on every bind.
         */
        private val visibleImpressions = mutableMapOf<Int, Boolean>()

        /**
         * Uses tabConfig.autoScrollSeconds when it is positive and 5 otherwise. For example, 3
         * gives 3000 ms, while 0, a negative value or no config gives 5000 ms.
         */
        private fun computeAutoScrollDelay(): Long {
            val seconds = tabConfig?.autoScrollSeconds?.takeIf { it > 0 } ?: 5
            return seconds * 1000L
        }

        abstract val viewPager: ViewPager2

        abstract fun updateIndicators()

        /**
         * Removes any pending run first, so repeated calls never create two timer chains. The
         * first advance comes one full delay after the call.
         */
        fun startAutoScroll() {
            handler.removeCallbacks(autoScrollRunnable)
            handler.postDelayed(autoScrollRunnable, computeAutoScrollDelay())
        }

        fun stopAutoScroll() {
            handler.removeCallbacks(autoScrollRunnable)
        }

        /**
         * Builds the callback, stores it in the adapter's pageChangeCallback for later
         * unregistering, and returns it for the caller to register. itemList is captured, so the
         * modulo and loop math use the list from this bind.
         */
        fun registerPageChangeCallback(vp: ViewPager2, itemList: List<CampaignItem>): ViewPager2.OnPageChangeCallback {
            pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                // DRAGGING opens a manual swipe only once per gesture because of the userScrolling
                // guard: it stops the timer and starts a 'topCarousel' interaction. IDLE closes
                // the swipe, logs the manual scroll and restarts the timer when auto-scroll is on.
                // Timer-driven scrolls reach IDLE with userScrolling false and log nothing here,
                // and SETTLING is ignored.
                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                    when (state) {
                        ViewPager2.SCROLL_STATE_IDLE -> {
                            if (pausedByUser) {
                                pausedByUser = false
                            }

                            if (userScrolling) {
                                Analytics.instance.endInteraction("topCarousel")
                                AnalyticsHelper.trackCarouselManualScroll(itemView.context)

                                if (tabConfig?.isAutoScroll == true) {
                                    startAutoScroll()
                                }

                                userScrolling = false
                            }
                        }

                        ViewPager2.SCROLL_STATE_DRAGGING -> {
                            if (userScrolling.not()) {
                                stopAutoScroll()

                                userScrolling = true

                                Analytics.instance.startInteraction("topCarousel")

                                if (tabConfig?.isAutoScroll == true) {
                                    pausedByUser = true
                                }
                            }
                        }
                    }
                }

                // Records the raw position so a rebind can restore it. With more than one item,
                // reaching the adapter's last position jumps without animation back to the aligned
                // middle offset, which shows item 0. With a single item, or with no adapter (the
                // comparison is then against null), no jump is made.
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)

                    carouselPosition = position
                    // 마지막 페이지인 경우 루프 가운데의 첫 아이템 위치로 이동
                    if (itemList.size > 1 && position == vp.adapter?.let { it.itemCount - 1 }) {
                        val adjustedPosition = (Int.MAX_VALUE / 2) - ((Int.MAX_VALUE / 2) % itemList.size)
                        vp.setCurrentItem(adjustedPosition, false)
                        return
                    }
                }

                // Reduces the raw position to a real index; with 4 items, 1073741821 % 4 = 1.
                // Auto-scroll logging runs only when the tab enables auto-scroll and this change
                // came from the timer without a user pause. The index is then stored, the
                // indicators are redrawn and the host is notified.
                override fun onPageSelected(position: Int) {
                    selectedCarouselPosition = position

                    tabConfig?.let {
                        if (it.isAutoScroll) {
                            // 이전 페이지 백업
                            val prevPage = currentPageIndex
                            // 현재 페이지
                            val currentPage = position % itemList.size

                            if (!pausedByUser && autoScrolling) {
                                // 마지막 -> 첫 페이지로 이동한 경우
                                if (currentPage == 0 && prevPage == itemList.size - 1) {
                                    AnalyticsHelper.trackCarouselLoop(itemView.context)
                                }

                                AnalyticsHelper.trackCarouselAutoScroll(itemView.context)

                                autoScrolling = false
                            }
                        }
                    }

                    currentPageIndex = position % itemList.size

                    updateIndicators()
                    topCarouselPageSelected(currentPageIndex)
                }
            }

            return pageChangeCallback!!
        }

        fun clearVisibleImpressions() {
            visibleImpressions.clear()
        }

        /**
         * Replaces any earlier listener on the inner RecyclerView so that rebinding does not pile
         * up listeners. Zero-delta callbacks, which RecyclerView sends after layout, are ignored.
         * The method returns silently if child 0 is not a RecyclerView.
         */
        fun attachScrollListener(
            onVisibilityChanged: () -> Unit,
        ) {
            val carouselRv = viewPager.getChildAt(0) as? RecyclerView ?: return

            scrollListener?.let(carouselRv::removeOnScrollListener)

            scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dx == 0 && dy == 0) return
                    onVisibilityChanged()
                }
            }
            carouselRv.addOnScrollListener(scrollListener!!)
        }

        /**
         * Walks the pager's laid-out children and maps each adapter position to a real index.
         * Visibility is ORed per index because several looped positions can hit the same item;
         * with 3 items, positions 9 and 12 both count for index 0. VisibleItemTracker picks the
         * indices to report from the previous map and force, and each becomes
         * 'top|tab|sort|rank|groupId|campaignKey' with a 1-based rank.
         */
        fun collectVisibleKeys(
            itemList: List<CampaignItem>,
            tabName: String,
            force: Boolean,
        ): Set<String> {
            val totalSize = itemList.size
            // Returning early on an empty list also keeps the modulo below from dividing by zero.
            if (totalSize == 0) return emptySet()

            val carouselRv = viewPager.getChildAt(0) as? RecyclerView ?: return emptySet()
            val currentVisibility = mutableMapOf<Int, Boolean>()

            for (index in 0 until carouselRv.childCount) {
                val child = carouselRv.getChildAt(index)
                val adapterPosition = carouselRv.getChildAdapterPosition(child)
                // Children that are being removed or not yet bound have no adapter position and
                // are skipped.
                if (adapterPosition == RecyclerView.NO_POSITION) continue
                
                val realIndex = adapterPosition % totalSize
                // getGlobalVisibleRect is true when any part of the child is on screen, so partly
                // shown pages count as visible.
                val currentlyVisible = child.getGlobalVisibleRect(Rect())

                val alreadyVisible = currentVisibility[realIndex] == true
                currentVisibility[realIndex] = alreadyVisible || currentlyVisible
            }

            val newlyVisibleIndices = VisibleItemTracker.collectNewlyVisible(
                totalItems = totalSize,
                currentVisibilityByIndex = currentVisibility,
                previousVisibilityByIndex = visibleImpressions,
                force = force,
            )

            return newlyVisibleIndices.map { index ->
                val item = itemList[index]
                "top|$tabName|${sortingOption.key}|${index + 1}|${item.groupId}|${item.campaignKey}"
            }.toSet()
        }
    }

    inner class CampaignViewHolder(
        private val binding: NpsCampaignItemBinding,

        private val itemClick: (OfferwallItem2, position: Int) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Binds one campaign row. The reward is rewardText when it is non-empty, otherwise it is
         * formatted from amount and unit. Spaces in actionDesc become non-breaking spaces, so the
         * line breaker does not split the description at them.
         */
        fun bind(item: OfferwallItem2) {
            val typedItem = item as OfferwallItem2.CampaignItemEntry

            // 캠페인 섬네일
            ImageLoader.loadInto(
                binding.npsOfferwallV2IvCampaignImg,
                typedItem.campaignItem.iconUrl,
                R.drawable.nps_thumb_null_60,
                ImageType.LIST_ICON,
            )

            // 캠페인 제목
            binding.npsOfferwallV2TvCampaignTitle.text = typedItem.campaignItem.title

            // 캠페인 보상
            val reward = typedItem.campaignItem.rewardText.takeUnless { it.isNullOrEmpty() }
                ?: RewardFormatter.format(
                    amount = typedItem.campaignItem.rewardAmount,
                    unit = typedItem.campaignItem.rewardUnit,
                    alwaysDecimal = false,
                )
            // A non-empty prefix is joined with no separator; for example, prefix "Up to " and
            // reward "500" give "Up to 500". A null or empty prefix leaves the reward unchanged.
            val prefixReward = typedItem.campaignItem.prefixReward?.let {
                if (it.isNotEmpty()) it + reward else reward
            } ?: reward
            binding.npsOfferwallV2TvCampaignActionDesc.text = typedItem.campaignItem.actionDesc.replace(" ", "\u00A0")

            binding.npsOfferwallV2TvCampaignReward.text = prefixReward
            binding.npsOfferwallV2TvCampaignReward.setTextColor(ThemeColors.instance.accentColor)
            DrawableCompat.setTint(
                DrawableCompat.wrap(binding.npsOfferwallV2IvCampaignRewardIcon.drawable),
                ThemeColors.instance.accentColor,
            )

            binding.npsOfferwallV2TvCampaignActionDesc.requestLayout() // 레이아웃 갱신

            // 캠페인 테그 검증
            val tag = typedItem.campaignItem.label
            // With a label, every tag view's visibility is set explicitly, because a reused holder
            // may still show the previous row's tags.
            if (tag == null) {
                binding.npsOfferwallV2LlTags.visibility = View.GONE
                binding.npsOfferwallV2IvBadgeNew.visibility = View.GONE
            } else {
                binding.npsOfferwallV2LlTags.visibility = View.VISIBLE
                binding.npsOfferwallV2IvBadgeNew.visibility = if (tag.isLbNew) View.VISIBLE else View.GONE
                binding.npsOfferwallV2TvTagFirstCome.visibility = if (tag.isLbLimit) View.VISIBLE else View.GONE

                binding.npsOfferwallV2TvTagImmediately.visibility = if (tag.isLbImmediate) View.VISIBLE else View.GONE
                binding.npsOfferwallV2TvTagBonus.visibility = if (tag.isLbBonus) View.VISIBLE else View.GONE
            }

            // The listener is set again on each bind so it captures this row's item, not one from
            // an earlier use of the holder.
            binding.root.setOnClickListener { onItemClicked(item = item) }
        }

        /**
         * Gives the position among campaign rows only, skipping headers, carousel, curation and
         * loading rows; for items [TabHeader, SortingHeader, A, B], B gets 1. indexOf compares
         * with equals, so a missing item gives -1 and equal duplicates give the first match.
         */
        fun indexOfCampaign(item: OfferwallItem2): Int {
            val campaignList = items.filterIsInstance<OfferwallItem2.CampaignItemEntry>()
            return campaignList.indexOf(item)
        }

        private fun onItemClicked(item: OfferwallItem2) {
            itemClick(item, indexOfCampaign(item))
        }
    }

    inner class EmptyViewHolder(
        private val binding: NpsEmptyCampaignBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Both branches set the title's visibility because the holder may be reused across error
         * and non-error empty states. In the error case only the title is hidden.
         */
        fun bind(item: OfferwallItem2.EmptyItem) {
            binding.npsOfferwallEmptyListIv.setImageResource(item.emptyImageResId)

            if (item.isError) {
                binding.npsOfferwallEmptyListTitle.visibility = View.GONE
            } else {
                binding.npsOfferwallEmptyListTitle.visibility = View.VISIBLE
            }

            binding.npsOfferwallEmptyListSubTitle.text = item.emptyText
        }
    }

    /**
     * Has no bind step; onBindViewHolder has no branch for it, so the loading layout shows as
     * inflated.
     */
    inner class PagingViewHolder(binding: NpsCampaignItemPagingBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Shows the current sort option's display name. A tap forwards the header item to
     * offerwallItemClick with position -1 instead of a campaign index.
     */
    inner class SortingHeaderViewHolder(
        private val binding: NpsSortingOptionHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: OfferwallItem2, currentTabSortingOptionName: String) {
            binding.npsBtnSortingOption.text = currentTabSortingOptionName
            binding.npsBtnSortingOption.setOnClickListener { onSortingClicked(item = item) }
        }

        private fun onSortingClicked(item: OfferwallItem2) {
            offerwallItemClick(item, DEFAULT_ITEM_POSITION)
        }
    }


    /**
     * Curation section that keeps the root's first child and rebuilds every child after it from
     * the bound campaigns. It also remembers the visibility of each row view to build impression
     * keys.
     */
    inner class CurationViewHolder(
        private val binding: NpsCurationSectionBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        // 노출 키별 노출 횟수 카운터
        private val impressionCounts = mutableMapOf<String, Int>()
        
        // 각 캠페인 뷰의 가시성 상태를 저장 (View별 가시성 상태)
        private val visibilityStates = mutableMapOf<View, Boolean>()

        /**
         * Reports a row when it becomes visible after being not visible, or reports every row when
         * force is true. Keys are 'tabC|tab|sort|' followed by the row tag
         * 'rank|groupId|campaignKey' set in bind. A reported row is marked visible, so it is not
         * reported again until it has been seen off screen. Rows rebuilt by bind are new View
         * objects and start as not visible.
         */
        fun collectVisibleKeys(
            tabName: String,
            force: Boolean,
        ): Set<String> {
            val result = mutableSetOf<String>()

            for (index in 1 until binding.root.childCount) {
                val child = binding.root.getChildAt(index)
                val wasVisible = visibilityStates[child] ?: false
                val isVisible = child.getGlobalVisibleRect(Rect())

                if ((isVisible && !wasVisible) || force) {
                    val key = "tabC|$tabName|${sortingOption.key}|${child.tag}"
                    result += key
                    
                    val current = impressionCounts[key] ?: 0
                    impressionCounts[key] = current + 1
                    
                    visibilityStates[child] = true
                } else {
                    visibilityStates[child] = isVisible
                }

            }

            return result
        }

        /**
         * Removes every row after the first child before inflating one row per campaign, so
         * rebinding never duplicates rows. BIG_BANNER tabs hide the section title. The divider is
         * hidden under the last row only, and a tap sends the campaign and its 0-based index to
         * curationItemClick.
         */
        fun bind(item: OfferwallItem2) {
            val typed = item as OfferwallItem2.CurationItem

            // With only the first child present, this removes zero views.
            binding.root.removeViews(1, binding.root.childCount - 1)

            if (tabConfig?.type == CarouselType.BIG_BANNER) {
                binding.npsCurationTvTitle.visibility = View.GONE
            } else {
                binding.npsCurationTvTitle.visibility = View.VISIBLE
                binding.npsCurationTvTitle.text = typed.title
            }

            typed.campaigns.forEachIndexed { index, campaign ->
                val viewBinding = NpsCampaignItemBinding.inflate(
                    LayoutInflater.from(itemView.context),
                    null,
                    false
                )
                val lpParent = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                // Row tag carrying the 1-based rank used by impression keys; index 0 with groupId
                // g and campaignKey k gives "1|g|k".
                viewBinding.root.tag = "${index + 1}|${campaign.groupId}|${campaign.campaignKey}"

                binding.root.addView(viewBinding.root, lpParent)

                // 캠페인 섬네일
                ImageLoader.loadInto(
                    viewBinding.npsOfferwallV2IvCampaignImg,
                    campaign.iconUrl,
                    R.drawable.nps_thumb_null_60,
                    ImageType.LIST_ICON,
                )

                // 캠페인 제목
                viewBinding.npsOfferwallV2TvCampaignTitle.text = campaign.title

                // 보상 텍스트
                val reward = campaign.rewardText.takeUnless { it.isNullOrEmpty() }
                    ?: RewardFormatter.format(
                        amount = campaign.rewardAmount,
                        unit = campaign.rewardUnit,
                        alwaysDecimal = false,
                    )
                val prefixReward = campaign.prefixReward?.let { if (it.isNotEmpty()) it + reward else reward } ?: reward
                viewBinding.npsOfferwallV2TvCampaignActionDesc.text = campaign.actionDesc.replace(" ", "\u00A0")

                viewBinding.npsOfferwallV2TvCampaignReward.text = prefixReward
                viewBinding.npsOfferwallV2TvCampaignReward.setTextColor(ThemeColors.instance.accentColor)
                DrawableCompat.setTint(
                    DrawableCompat.wrap(viewBinding.npsOfferwallV2IvCampaignRewardIcon.drawable),
                    ThemeColors.instance.accentColor,
                )

                viewBinding.npsOfferwallV2TvCampaignActionDesc.requestLayout()

                // 뱃지
                val tag = campaign.label
                if (tag == null) {
                    viewBinding.npsOfferwallV2LlTags.visibility = View.GONE
                    viewBinding.npsOfferwallV2IvBadgeNew.visibility = View.GONE
                } else {
                    viewBinding.npsOfferwallV2LlTags.visibility = View.VISIBLE
                    viewBinding.npsOfferwallV2IvBadgeNew.visibility = if (tag.isLbNew) View.VISIBLE else View.GONE
                    viewBinding.npsOfferwallV2TvTagFirstCome.visibility = if (tag.isLbLimit) View.VISIBLE else View.GONE
                    viewBinding.npsOfferwallV2TvTagImmediately.visibility = if (tag.isLbImmediate) View.VISIBLE else View.GONE
                    viewBinding.npsOfferwallV2TvTagBonus.visibility = if (tag.isLbBonus) View.VISIBLE else View.GONE
                }

                // 디바이더
                viewBinding.npsOfferwallV2Divider.visibility = if (typed.campaigns.lastIndex == index) View.GONE else View.VISIBLE

                // 클릭 -> curationItemClick 으로 전달
                viewBinding.root.setOnClickListener {
                    onItemClicked(campaign, index)
                }
            }
        }

        private fun onItemClicked(item: CampaignItem, index: Int) {
            curationItemClick(item, index)
        }
    }

    inner class TabHeaderViewHolder(
        val binding: NpsListItemOfferwallV2TabBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Builds the tabs only while the TabLayout is empty, so the listener is added once per
         * holder. Later binds only reselect selectedTabIndex and ignore the tab list passed in. On
         * the first build, the initial tab is selected before the listener is added, so that
         * selection does not reach tabMenuSelect.
         */
        fun bindTabs(tabList: List<TabInfo>): Unit = with(binding) {
            // 초기 탭 바인드 ( 여기서만 탭을 초기 셋팅함 )
            if (npsOfferwallV2TabHeader.tabCount == 0) {
                // 초기에는 탭의 선택 index 가 isDefaultTab 플래그 값으로 통제함
                val defaultTabPosition = tabList.indexOfFirst { it.isDefaultTab }

                // 1) 탭 바인드
                tabList.forEach { tabItem ->
                    val newTab = npsOfferwallV2TabHeader.newTab()
                    val customTabView = LayoutInflater.from(binding.root.context)
                        .inflate(R.layout.nps_tab_text_offerwall_v2, null)
                    customTabView.findViewById<TextView>(R.id.tab_text).text = tabItem.title

                    // The tag holds the tab's name; onTabSelected passes it to tabMenuSelect as a
                    // string.
                    newTab.tag = tabItem.name
                    newTab.customView = customTabView
                    npsOfferwallV2TabHeader.addTab(newTab)
                }

                // 2) 초기 탭 화면 셋팅

                if (selectedTabIndex == DISABLE_TAB_INDEX && defaultTabPosition != DISABLE_TAB_INDEX) {
                    // 최초 1회성
                    selectedTabIndex = defaultTabPosition
                }

                // getTabAt returns null for -1 or an out-of-range index. With no default tab and
                // nothing selected yet, no tab is selected or styled here.
                npsOfferwallV2TabHeader.getTabAt(selectedTabIndex)?.let {
                    it.select()
                    applySelectedStyle(it)
                }

                // 3) 탭 이벤트 리스너
                npsOfferwallV2TabHeader.setSelectedTabIndicatorColor(ThemeColors.instance.accentColor)
                npsOfferwallV2TabHeader.addOnTabSelectedListener(
                    object : TabLayout.OnTabSelectedListener {
                        // Stores the position for getSelectedTabIndex and for the reselect on
                        // later binds, then notifies the host and recolours the tab text.
                        override fun onTabSelected(tab: TabLayout.Tab?) {
                            tab?.let {
                                selectedTabIndex = tab.position
                                tabMenuSelect("${tab.tag}")

                                applySelectedStyle(tab)
                            }
                        }

                        override fun onTabUnselected(tab: TabLayout.Tab?) {
                            applyUnselectedStyle(tab)
                        }

                        override fun onTabReselected(tab: TabLayout.Tab?) {
                        }
                    },
                )
            } else {
                // 두 번 이상 바인드한 경우 -> 현재 내 화면 탭에 집중 시킴
                npsOfferwallV2TabHeader.getTabAt(selectedTabIndex)?.select()
            }
        }

        fun applyUnselectedStyle(tab: TabLayout.Tab?) {
            tab?.customView?.findViewById<TextView>(R.id.tab_text)
                ?.setTextColor(unselectedTabColor)
        }

        fun applySelectedStyle(tab: TabLayout.Tab?) {
            tab?.customView?.findViewById<TextView>(R.id.tab_text)
                ?.setTextColor(ThemeColors.instance.accentColor)
        }
    }

    /**
     * The view type of a TopCarouselItem depends on tabConfig. That is why setTabConfig notifies
     * that row when the carousel type changes: RecyclerView queries the type again and creates a
     * holder of the other class.
     */
    override fun getItemViewType(
        position: Int,
    ): Int {
        if (items.isEmpty()) return -1
        return when (items[position]) {
            is OfferwallItem2.TopCarouselItem -> {
                if (tabConfig?.type == CarouselType.BIG_BANNER) OFFERWALL_TOP_CAROUSEL_PAGER2_VIEW
                else OFFERWALL_TOP_CAROUSEL_VIEW
            }

            is OfferwallItem2.CurationItem -> OFFERWALL_CURATION_VIEW
            is OfferwallItem2.TabHeaderItem -> OFFERWALL_TAB_HEADER_VIEW
            is OfferwallItem2.SortingHeaderItem -> OFFERWALL_SORTING_HEADER_VIEW
            is OfferwallItem2.CampaignItemEntry -> OFFERWALL_CAMPAIGN_VIEW
            is OfferwallItem2.LoadingItem -> OFFERWALL_PAGING_VIEW
            is OfferwallItem2.EmptyItem -> OFFERWALL_EMPTY_VIEW
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Any view type not listed, including -1, falls through to the empty-state holder.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            OFFERWALL_TOP_CAROUSEL_VIEW -> TopCarouselViewHolder(
                binding = NpsTopCarouselPagerBinding.inflate(
                    /* inflater = */ LayoutInflater.from(parent.context),
                    /* parent = */ parent,
                    /* attachToParent = */ false,
                ),
            )

            OFFERWALL_TOP_CAROUSEL_PAGER2_VIEW -> TopCarouselPager2ViewHolder(
                binding = NpsTopCarouselPager2Binding.inflate(
                    /* inflater = */ LayoutInflater.from(parent.context),
                    /* parent = */ parent,
                    /* attachToParent = */ false,
                ),
            )

            OFFERWALL_CURATION_VIEW -> CurationViewHolder(
                binding = NpsCurationSectionBinding.inflate(
                    /* inflater = */ LayoutInflater.from(parent.context),
                    /* parent = */ parent,
                    /* attachToParent = */ false,
                )
            )

            OFFERWALL_TAB_HEADER_VIEW -> TabHeaderViewHolder(
                binding = NpsListItemOfferwallV2TabBinding.inflate(
                    /* inflater = */ LayoutInflater.from(parent.context),
                    /* parent = */ parent,
                    /* attachToParent = */ false,
                ),
            )

            OFFERWALL_SORTING_HEADER_VIEW -> SortingHeaderViewHolder(
                binding = NpsSortingOptionHeaderBinding.inflate(
                    /* inflater = */ LayoutInflater.from(parent.context),
                    /* parent = */ parent,
                    /* attachToParent = */ false,
                )
            )

            OFFERWALL_CAMPAIGN_VIEW -> CampaignViewHolder(
                binding = NpsCampaignItemBinding.inflate(
                    /* inflater = */ LayoutInflater.from(parent.context),
                    /* parent = */ parent,
                    /* attachToParent = */ false,
                ),
                itemClick = offerwallItemClick,
            )

            OFFERWALL_PAGING_VIEW -> PagingViewHolder(
                binding = NpsCampaignItemPagingBinding.inflate(
                    /* inflater = */ LayoutInflater.from(parent.context),
                    /* parent = */ parent,
                    /* attachToParent = */ false,
                ),
            )

            else -> EmptyViewHolder(
                binding = NpsEmptyCampaignBinding.inflate(
                    /* inflater = */ LayoutInflater.from(parent.context),
                    /* parent = */ parent,
                    /* attachToParent = */ false,
                ),
            )
        }
    }

    /**
     * The loading row has no branch because it has nothing to bind. Binding the tab header also
     * records its holder, so getTabHeaderBinding can return its views.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        when (holder) {
            is TopCarouselViewHolder -> holder.bind(item = items[position])

            is TopCarouselPager2ViewHolder -> holder.bind(item = items[position])

            is CurationViewHolder -> holder.bind(item = items[position])

            is TabHeaderViewHolder -> {
                tabHeaderViewHolder = holder
                val tabs = (items[position] as OfferwallItem2.TabHeaderItem).tabs
                holder.bindTabs(tabs)
            }

            is SortingHeaderViewHolder -> holder.bind(item = items[position], currentTabSortingOptionName = sortingOption.displayName)

            is CampaignViewHolder -> holder.bind(item = items[position])

            is EmptyViewHolder -> holder.bind(item = items[position] as OfferwallItem2.EmptyItem)
        }
    }

    /**
     * Attaching a carousel makes it the active one and, when auto-scroll is enabled, starts its
     * timer. The detach and recycle callbacks stop the timer, so it runs only while a carousel is
     * attached.
     */
    override fun onViewAttachedToWindow(
        holder: RecyclerView.ViewHolder,
    ) {
        super.onViewAttachedToWindow(holder)
        if (holder is CarouselViewHolder) {
            activeCarousel = holder

            if (tabConfig?.isAutoScroll == true) {
                holder.startAutoScroll()
            }
        }
    }

    override fun onViewDetachedFromWindow(
        holder: RecyclerView.ViewHolder,
    ) {
        super.onViewDetachedFromWindow(holder)
        if (holder is CarouselViewHolder) {
            holder.stopAutoScroll()
            if (activeCarousel == holder) {
                activeCarousel = null
            }
        }
    }

    /**
     * Stops the timer again on recycling and clears activeCarousel if it pointed at this holder.
     */
    override fun onViewRecycled(
        holder: RecyclerView.ViewHolder,
    ) {
        super.onViewRecycled(holder)
        if (holder is CarouselViewHolder) {
            holder.stopAutoScroll()
            if (activeCarousel == holder) {
                activeCarousel = null
            }
        }
    }

    /**
     * Acts only on the attached carousel, and only when the tab enables auto-scroll;
     * stopAutoScroll below has no such check.
     */
    fun startAutoScroll() {
        if (tabConfig?.isAutoScroll == true) {
            activeCarousel?.startAutoScroll()
        }
    }

    fun stopAutoScroll() {
        activeCarousel?.stopAutoScroll()
    }

    fun hasSortingOption(): Boolean {
        return items.any { it is OfferwallItem2.SortingHeaderItem }
    }

    fun indexOfSortingHeader(): Int {
        return items.indexOfFirst { it is OfferwallItem2.SortingHeaderItem }
    }

    /**
     * Like the other index helpers, returns -1, which equals RecyclerView.NO_POSITION, when the
     * row is absent.
     */
    fun indexOfTabHeader(): Int = items.indexOfFirst { it is OfferwallItem2.TabHeaderItem }

    /**
     * Returns null when the list has no tab header row; otherwise returns the binding of the most
     * recently bound tab header holder.
     */
    fun getTabHeaderBinding(): NpsListItemOfferwallV2TabBinding? {
        return if (indexOfTabHeader() == RecyclerView.NO_POSITION) null
        else tabHeaderViewHolder.binding
    }

    fun indexOfTopCarousel(): Int = items.indexOfFirst { it is OfferwallItem2.TopCarouselItem }

    fun indexOfCuration(): Int = items.indexOfFirst { it is OfferwallItem2.CurationItem }

    /**
     * Counts campaign rows only; campaigns inside the carousel or curation section are not
     * included.
     */
    fun countCampaigns(): Int {
        var sum = 0

        for (item in items) {
            if (item is OfferwallItem2.CampaignItemEntry) {
                sum++
            }
        }

        return sum
    }

    /**
     * True from showLoading until the next setItems or appendItems sets Loaded, or clearItems sets
     * Cleared.
     */
    fun isAppending(): Boolean = loadState == LoadState.Appending

    fun setUnselectedTabColor(color: Int) {
        this.unselectedTabColor = color
    }

    /**
     * Redraws only the sorting header so its label shows the new name. Impression keys built
     * afterwards also use the new option's key.
     */
    fun setSortingOption(sortingOption: SortingOption) {
        this.sortingOption = sortingOption

        if (hasSortingOption()) {
            notifyItemChanged(indexOfSortingHeader())
        }
    }

    /**
     * Turning auto-scroll off stops the active carousel at once. Turning it on does not start the
     * timer here; it starts on the next attach or on a call to the adapter's startAutoScroll.
     */
    fun setTabConfig(config: TabConfig) {
        val prevType = tabConfig?.type
        tabConfig = config

        // type이 바뀌면 Top Carousel 홀더를 새 타입으로 재바인딩해야 해서 notifyItemChanged를 호출
        if (prevType != config.type) {
            val idx = indexOfTopCarousel()
            if (idx != RecyclerView.NO_POSITION) {
                notifyItemChanged(idx)
            }
        }

        if (config.isAutoScroll.not()) {
            stopAutoScroll()
        }
    }

    /**
     * Resetting carouselPosition makes the next carousel bind start again from the middle offset.
     * currentPage is reset only together with a nonzero carouselPosition.
     */
    fun clearItems() {
        loadState = LoadState.Cleared

        items.clear()

        // 캐러셀 위치를 초기화한다.
        if (carouselPosition != 0) {
            carouselPosition = 0
            currentPage = 0
        }

        notifyDataSetChanged()
    }

    /**
     * Replaces the whole list. The sorting option is stored before notifyDataSetChanged, so the
     * rebound sorting header and later impression keys use it.
     */
    fun setItems(itemList: List<OfferwallItem2>, sortingOption: SortingOption) {
        loadState = LoadState.Loaded

        this.sortingOption = sortingOption
        
        this.items.clear()
        this.items.addAll(itemList)

        // 캐러셀 위치를 초기화한다.
        if (carouselPosition != 0) {
            carouselPosition = 0
            currentPage = 0
        }

        notifyDataSetChanged()
    }

    /**
     * Removes whatever row is last, which after showLoading is the loading row, then inserts the
     * new page after the remaining rows. With 10 rows and the loading row at index 9: index 9 is
     * removed and 5 new items go to positions 9 to 13. An empty itemList only removes the last
     * row.
     */
    fun appendItems(itemList: List<OfferwallItem2>) {
        loadState = LoadState.Loaded

        val loadingIndex = if (this.items.isNotEmpty()) this.items.size - 1 else RecyclerView.NO_POSITION

        if (loadingIndex != RecyclerView.NO_POSITION) {
            this.items.removeAt(loadingIndex)

            notifyItemRemoved(loadingIndex) // 로딩 아이템 삭제
        }

        if (itemList.isNotEmpty()) {
            val startIndex = this.items.size
            this.items.addAll(itemList)

            notifyItemRangeInserted(startIndex, itemList.size) // 추가된 아이템 반영
        }
    }

    /**
     * Appends one loading row at the end and marks the adapter as appending. The next appendItems
     * removes that row.
     */
    fun showLoading() {
        loadState = LoadState.Appending

        items.add(OfferwallItem2.LoadingItem)
        notifyItemInserted(items.size - 1) // 로딩 아이템 추가
    }

    /**
     * Dispatches on the holder class. Carousel and curation holders can yield several keys, joined
     * with commas, or an empty string when nothing is newly visible. A campaign row always yields
     * one 'tabL|tab|sort|rank|groupId|campaignKey' key, where the third campaign row gets rank 3.
     * position must be the holder's own position, because items[position] is cast to the matching
     * type.
     */
    fun buildImpressionKey(
        holder: RecyclerView.ViewHolder,
        position: Int,
        tabName: String,
        force: Boolean = false,
    ): String {
        return when (holder) {
            is OfferwallAdapter.CarouselViewHolder -> {
                val item = items[position] as OfferwallItem2.TopCarouselItem
                holder.collectVisibleKeys(
                    itemList = item.items,
                    tabName = tabName,
                    force = force,
                ).joinToString(",")
            }

            is OfferwallAdapter.CurationViewHolder -> {
                holder.collectVisibleKeys(
                    tabName = tabName,
                    force = force,
                ).joinToString(",")
            }

            is OfferwallAdapter.CampaignViewHolder -> {
                val item = items[position] as OfferwallItem2.CampaignItemEntry
                val index = holder.indexOfCampaign(item = item)
                "tabL|$tabName|${sortingOption.key}|${index + 1}|${item.campaignItem.groupId}|${item.campaignItem.campaignKey}"
            }

            else -> ""
        }
    }

    /**
     * Bounds-checked, so a negative position, an empty list or a position past the end returns
     * false instead of throwing.
     */
    override fun isTabHeaderPosition(position: Int): Boolean {
        if (position < 0 || items.isEmpty() || items.lastIndex < position) {
            return false
        }

        return items[position] is OfferwallItem2.TabHeaderItem
    }

    /**
     * Stays -1 until bindTabs finds a default tab or the user selects a tab.
     */
    override fun getSelectedTabIndex(): Int = selectedTabIndex

    /**
     * DEFAULT_ITEM_POSITION is the position sent with sorting header taps. DISABLE_TAB_INDEX
     * equals the -1 that indexOfFirst returns when nothing matches, so a tab list without a
     * default tab leaves the selection unset. The view-type constants 0 to 7 are used only in
     * getItemViewType and onCreateViewHolder.
     */
    companion object {
        private const val DEFAULT_ITEM_POSITION = -1
        private const val DISABLE_TAB_INDEX = -1

        private const val OFFERWALL_TOP_CAROUSEL_VIEW = 0
        private const val OFFERWALL_TOP_CAROUSEL_PAGER2_VIEW = 1
        private const val OFFERWALL_CURATION_VIEW = 2
        private const val OFFERWALL_TAB_HEADER_VIEW = 3
        private const val OFFERWALL_SORTING_HEADER_VIEW = 4
        private const val OFFERWALL_CAMPAIGN_VIEW = 5
        private const val OFFERWALL_PAGING_VIEW = 6
        private const val OFFERWALL_EMPTY_VIEW = 7
    }
}
