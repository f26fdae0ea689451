/*
 * Hosts the v2 offerwall screen. It reads tab, theme and unit settings from the launching Intent
 * and asks OfferwallViewModel to validate the user and load campaigns. Each LiveData result is
 * turned into a flat item list for OfferwallAdapter: top carousel, tab header, curation, sorting
 * header and campaign rows. Scrolling drives two things: paging, through fetchCampaigns and
 * handleCampaignList, and impression tracking, which stores keys and counters through Utils. Flags
 * (exitTracked, paging, defaultTabPending, resultPending, exposurePending) tie tab enter/exit
 * analytics and impression passes to lifecycle callbacks and to the round trip through the detail
 * screen. readIntentData must run before the observers and requestOfferwallData, because they read
 * the tabCustom, unitId and validation callback it sets.
 */
package com.fendabex.adiscope.core.offerwallv2.ui.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.setFragmentResultListener
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fendabex.adiscope.core.CoreManager
import com.fendabex.adiscope.core.carousel.OfferwallViewModel
import com.fendabex.adiscope.core.session.AdiscopeSession
import com.fendabex.adiscope.core.device.Logger
import com.fendabex.adiscope.core.event.EventTracker
import com.fendabex.adiscope.core.model.adv.OfferwallEntryValidationResult
import com.fendabex.adiscope.core.model.offerwallv2.response.CampaignItem
import com.fendabex.adiscope.core.model.offerwallv2.response.TabCustom
import com.fendabex.adiscope.core.model.offerwallv2.response.TabItems
import com.fendabex.adiscope.core.model.offerwallv2.response.Theme
import com.fendabex.adiscope.core.offerwallv2.ui.base.BaseActivity
import com.fendabex.adiscope.core.offerwallv2.ui.detail.AdiscopeOfferwallDetailActivity
import com.fendabex.adiscope.core.offerwallv2.ui.document.AdiscopeDocumentActivity
import com.fendabex.adiscope.core.result.OfferwallResult
import com.fendabex.adiscope.core.analytics.AnalyticsHelper
import com.fendabex.adiscope.core.common.Analytics
import com.fendabex.adiscope.core.theme.ThemeColors
import com.fendabex.adiscope.core.tracking.EntryRestrictionChecker
import com.fendabex.adiscope.core.type.DialogType
import com.fendabex.adiscope.core.type.ErrorType
import com.fendabex.adiscope.core.uimodel.CarouselType
import com.fendabex.adiscope.core.uimodel.OfferwallItem2
import com.fendabex.adiscope.core.uimodel.SortingOption
import com.fendabex.adiscope.core.uimodel.TabConfig
import com.fendabex.adiscope.core.widget.SortingOptionFragment
import com.fendabex.adiscope.core.widget.ToastHelper
import com.fendabex.adiscope.sdk.R
import com.fendabex.adiscope.sdk.databinding.NpsActivityAdiscopeOfferwallBinding
import com.fendabex.adiscope.util.ResId
import com.fendabex.adiscope.util.Utils

/**
 * 오퍼월 v2 메인 액티비티 구현 클래스
 *
 * RecyclerView Adapter 데이터 세팅 및 이벤트 제어를 위한 로직을 포함한다.
 */
class AdiscopeOfferwallActivity : BaseActivity<OfferwallViewModel>() {
    /** ViewBinding */
    private lateinit var binding: NpsActivityAdiscopeOfferwallBinding

    /** Intent를 통해 전달받은 TabCustom 모델 객체 (탭 구성 정보 포함) */
    private lateinit var tabCustom: TabCustom

    /** Intent를 통해 전달받은 Theme 모델 객체 (타이틀, 배경 색상 등) */
    private lateinit var theme: Theme

    /** 유저 유효성 검사 결과를 처리하는 콜백 */
    private lateinit var userValidationResult: (Boolean, Pair<String, String>?) -> Unit

    /**
     * 다음 페이지 요청이 진행 중인지 여부
     */
    private var loading: Boolean = false

    /**
     * 페이징 실패 토스트메세지 중복 표시 방지 플래그
     */
    private var toastShown: Boolean = false

    /**
     * 기본 탭에서 스크롤로 탭 진입 이벤트를 전송했는지 여부
     */
    private var paging = false
    /**
     * Set when the default tab is entered by a tab click, so the first drag on it does not log a
     * second entry. reportTabExit and onStop clear it when the default tab is the one being left.
     */
    private var defaultTabPending = false

    /** 이전에 Analytics 로거를 통해 exit 이벤트를 전송했는지 저장하는 값 */
    private var exitTracked = false

    /**
     * 화면 진입 시각
     */
    private var startTime = 0L

    /** 정렬 변경 후 노출 위치를 보정해야 하는지 여부 */
    private var exposurePending = false

    /** 상세 화면 결과를 기다리는 중인지 여부 */
    private var resultPending = false

    /**
     * Current sticky tab-header helper. attachStickyHeaderHelper detaches the previous one before
     * replacing it, so at most one is held here.
     */
    private var stickyHeaderHelper: StickyHeaderHelper? = null

    /** ViewModel */
    override val viewModel: OfferwallViewModel by viewModels()

    /**
     * Read from the UNIT_ID extra and sent with every load, page fetch and detail or document
     * launch. Stays empty when the extra is missing.
     */
    private var unitId = ""
    /**
     * -1 means no sponsorship detail was requested. Any other value makes onUserValidated open the
     * detail screen instead of loading the default tab.
     */
    private var sponsorshipId = -1
    private var rewardImageUrl = ""
    /**
     * Name of the tab currently shown. It stays empty until onUserValidated sets the default tab,
     * and it is compared against page results so that a page for an earlier tab is dropped.
     */
    private var tabName = ""
    /**
     * Sort order of the current tab. It is replaced from tabOrderTypes on a tab switch and by
     * applySortingResult.
     */
    private var sortingOption = SortingOption.RECOMMENDED

    /**
     * Sort order remembered per tab name, seeded with RECOMMENDED for every tab in readIntentData,
     * so returning to a tab restores the order last chosen there.
     */
    private val tabOrderTypes: MutableMap<String, SortingOption> = mutableMapOf()
    /**
     * In-memory count of how many passes of trackVisibleImpressions have counted each impression
     * key. Unlike the counters in saveImpressions, it is not persisted.
     */
    private val exposureCounts: MutableMap<String, Int> = mutableMapOf()
    /**
     * Adapter positions counted in the last impression pass. Each pass skips them and then
     * replaces the set with the current visible range, so an item counts again only after leaving
     * the screen and returning. Cleared on tab switch, onStop and onRestart to force a full
     * recount.
     */
    private var exposedPositions: MutableSet<Int> = mutableSetOf()
    /**
     * Created lazily on first use in readIntentData. The callbacks below are the only path from
     * list rows to the detail, sorting and tab-switch logic.
     */
    private val adapter: OfferwallAdapter by lazy {
        OfferwallAdapter(offerwallItemClick = { item, index ->
            when (item) {
                is OfferwallItem2.SortingHeaderItem -> {
                    // Shows the sort picker seeded with the current order. Its result arrives
                    // under the key d, with the chosen SortingOption stored under result.
                    SortingOptionFragment(sortingOption).apply {
                        show(supportFragmentManager, "")
                        setFragmentResultListener("d") { _, bundle ->
                            val result = bundle["result"]
                            // Null or unrecognised results are ignored. Each known option goes to
                            // applySortingResult unchanged.
                            result?.let {
                                when (result) {
                                    SortingOption.RECOMMENDED -> {
                                        applySortingResult(SortingOption.RECOMMENDED)
                                    }

                                    SortingOption.HIGH_REWARD -> {
                                        applySortingResult(SortingOption.HIGH_REWARD)
                                    }

                                    SortingOption.LOW_REWARD -> {
                                        applySortingResult(SortingOption.LOW_REWARD)
                                    }

                                    SortingOption.LATEST -> {
                                        applySortingResult(SortingOption.LATEST)
                                    }
                                }
                            }
                        }
                    }
                }

                is OfferwallItem2.CampaignItemEntry -> {
                    // The detail screen receives index + 1 as rank. The inventory label separates
                    // tab-list clicks from curation and carousel clicks.
                    openDetail(item.campaignItem, "tabList", index)
                }

                else -> {}
            }
        }, tabMenuSelect = {
            if (it.isNotEmpty() && it != tabName) {
                // Reselecting the current tab or an empty name does nothing. Otherwise the old
                // tab's exit is logged before tabName changes, because reportTabExit reads
                // tabName.
                reportTabExit()
                tabName = it
                if (isDefaultTabSelected()) defaultTabPending = true
                // The line above sets defaultTabPending for the default tab, so this branch runs
                // on every switch. The flag then keeps the first drag on the default tab from
                // logging a second entry.
                if (!isDefaultTabSelected() || defaultTabPending) {
                    exitTracked = false
                    Analytics.trackTabEnter(it)
                }

                // 탭 진입 로그
                AnalyticsHelper.logTabPage(this, tabName)
                AnalyticsHelper.logTabEvent(this, tabName)
                // Restores the order last chosen on this tab. Relies on readIntentData having
                // seeded every tab name from tabCustom.
                sortingOption = tabOrderTypes[tabName]!!
                // Positions from the old tab's layout mean nothing for the new list, so every
                // visible row of the new tab is counted afresh.
                exposedPositions.clear()
                viewModel.loadCampaigns(unitId, tabName, sortingOption = sortingOption)
            }
        }, curationItemClick = { item, index ->
            openDetail(item, "tabCuration", index)
        }, topCarouselItemClick = { item, index ->
            openDetail(item, "topCarousel", index)
        }, topCarouselPageSelected = {
            updateSelectedTabs()
        })

    }

    /**
     * Handles the return from the detail screen started by openDetail with request code 109. Other
     * request codes are left to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 109) {
            resultPending = false
            // With an ITEM_KEY extra, the list is cleared and rebuilt with that key passed to
            // loadCampaigns. Without it, a reload with the loading view happens only when there is
            // no data or extras, or when a SPONSORSHIP_ID other than -1 came back.
            if (resultCode == RESULT_OK) {
                val itemInfo: String? = data?.extras?.getString("ITEM_KEY")
                if (itemInfo != null) {
                    adapter.clearItems()
                    viewModel.loadCampaigns(
                        unitId, tabName, sortingOption, data?.extras?.getString("ITEM_KEY")
                    )
                } else {
                    // data 자체가 null 이면 디테일 액티비티가 강제 종료된 것
                    if (data == null || data.extras == null || (data.extras!!.getInt(
                            "SPONSORSHIP_ID", -1
                        ) != -1)
                    ) {
                        viewModel.loadCampaigns(
                            unitId, tabName, sortingOption = sortingOption, showLoading = true
                        )
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // On cancel nothing is reloaded. The visible rows are re-counted with
                // restartActivity set to true.
                val recyclerView = binding.npsOfferwallV2Rcv
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                trackVisibleImpressions(
                    recyclerView, layoutManager, true
                )
            }
            // Back on a non-default tab, the tab entry is logged again and exitTracked is reset so
            // the next stop logs an exit.
            if (!isDefaultTabSelected()) {
                exitTracked = false
                Analytics.trackTabEnter(tabName)
            }
        }
    }

    /**
     * Without a main activity registered in CoreManager, the screen closes before inflating
     * anything.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!CoreManager.getInstance().hasMainActivity()) {
            finish()
            return
        }
        binding = NpsActivityAdiscopeOfferwallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Order matters: readIntentData sets unitId, tabCustom and the validation callback that
        // the observers and viewModel.init then use.
        readIntentData()
        observeViewModel()
        requestOfferwallData()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.nps_menu_document, menu)

        // Swaps in the selector drawable for the document item when the menu defines that item.
        val iconDoc = menu.findItem(R.id.menu_item_document)
        if (iconDoc != null) iconDoc.icon = ContextCompat.getDrawable(this, R.drawable.nps_selector_ic_document)
        return super.onCreateOptionsMenu(menu)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears Analytics state when the screen is destroyed.
        Analytics.reset()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up button, shown as a close icon by applyTheme, just finishes the screen.
            android.R.id.home -> {
                finish()
                true
            }

            // Opens the document screen, which also logs the current tab's exit.
            R.id.menu_item_document -> {
                openDocument()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Auto-scroll stops while paused, and onRestart starts it again.
        adapter.stopAutoScroll()
    }

    override fun onRestart() {
        super.onRestart()
        // Returning after onStop, a non-default tab logs its entry again here. The default tab
        // waits for a click or a drag instead.
        if (!isDefaultTabSelected()) {
            exitTracked = false
            Analytics.trackTabEnter(tabName)
        }

        // While openDetail's result is pending, this recount is skipped, and onActivityResult
        // clears the flag and does its own tracking. Otherwise all visible rows are counted again
        // from an empty set.
        if (!resultPending) {
            exposedPositions.clear()
            val recyclerView = binding.npsOfferwallV2Rcv
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            trackVisibleImpressions(
                recyclerView, layoutManager, true
            )
        }
        adapter.startAutoScroll()
    }

    override fun onStop() {
        super.onStop()
        // Logs the exit once per stay. Both reportTabExit and this block set exitTracked, and only
        // a new tab entry clears it.
        if (!exitTracked) {
            if (isDefaultTabSelected()) defaultTabPending = false
            exitTracked = true
            reportTabExit()

            exposedPositions.clear()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        return super.onSupportNavigateUp()
    }

    /**
     * Pads the list by the navigation bar height so the last rows are not hidden behind it. The
     * insets pass through unchanged.
     */
    private fun applyBottomInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        view.updatePadding(bottom = bottom)
        return insets
    }

    private fun getUserModel(): String {
        val ua = Utils.getUserAgent(this)
        return ua.model
    }

    private fun hideLoading() {
        binding.npsOfferwallV2LoadingView.visibility = View.GONE
    }

    /**
     * 탭 헤더 고정용 StickyHeaderHelper 객체 설정 후 Adapter 와 연결
     */
    private fun attachStickyHeaderHelper() {
        stickyHeaderHelper?.detach()
        stickyHeaderHelper = null
        stickyHeaderHelper = StickyHeaderHelper()
        val recyclerView = binding.npsOfferwallV2Rcv
        stickyHeaderHelper?.attach(adapter, recyclerView, adapter)
    }

    /**
     * Intent 로부터 넘어온 Bundle 데이터를 읽어서 초기화하고 View 에 반영한다.
     */
    private fun readIntentData() {
        // Entry time, set only here. reportTabExit measures every tab's dwell time from it, so the
        // value counts from screen entry rather than from the last tab switch.
        startTime = System.currentTimeMillis()
        // Without extras the screen finishes, and none of the list setup below runs.
        if (intent.extras != null) {
            sponsorshipId = intent.getIntExtra("SHOW_DETAIL_SPONSORSHIP_ID", -1)
            if (intent.getSerializableExtra("TAB_CUSTOM") != null) {
                // Tab info goes to the view model, and every tab starts with the current
                // sortingOption, which is RECOMMENDED at this point.
                tabCustom = (intent.getSerializableExtra("TAB_CUSTOM") as TabCustom?)!!
                viewModel.setTabInfo(tabCustom.tabInfo)
                for (tabInfo in tabCustom.tabInfo) tabOrderTypes[tabInfo.name] = sortingOption
            }
            if (intent.getSerializableExtra("THEME") != null) {
                theme = (intent.getSerializableExtra("THEME") as Theme?)!!
                rewardImageUrl = theme.rewardUnitImgUrl
                // applyTheme runs only when a theme extra exists. openDetail later passes the same
                // theme on to the detail screen.
                applyTheme()
            }
            if (intent.getStringExtra("UNIT_ID") != null) {
                unitId = intent.getStringExtra("UNIT_ID")!!
                // The unit id and the CoreManager user id are saved asynchronously under fixed
                // keys.
                Utils.saveStringAsync(this, "SHARED_OFFERWALL2_UNIT_ID", unitId)
                Utils.saveStringAsync(
                    this, "SHARED_OFFERWALL2_USER_ID", CoreManager.getInstance().userIdWithGaid
                )
            }
            binding.npsOfferwallV2Rcv.layoutManager = LinearLayoutManager(this)
            binding.npsOfferwallV2Rcv.adapter = adapter
            ViewCompat.setOnApplyWindowInsetsListener(binding.npsOfferwallV2Rcv) { view, insets ->
                applyBottomInsets(view, insets)
            }

            adapter.setUnselectedTabColor(resources.getColor(R.color.nps_label_normal))
            // After a full data change, the check waits for the next layout via post so visible
            // positions reflect the new list. If the tab header is at or above the first visible
            // row, the list jumps back to it so the new content starts under the header. Then the
            // new rows are counted.
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    super.onChanged()
                    binding.npsOfferwallV2Rcv.post {
                        val isPast = isPositionScrolledPast(adapter.indexOfTabHeader())
                        if (isPast) binding.npsOfferwallV2Rcv.scrollToPosition(adapter.indexOfTabHeader())
                        val recyclerView = binding.npsOfferwallV2Rcv
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        trackVisibleImpressions(
                            recyclerView, layoutManager, false
                        )
                    }
                }
            })
            binding.npsOfferwallV2Rcv.itemAnimator = null
            binding.npsOfferwallV2Rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // The paging check runs on every scroll state change, not on every scrolled
                    // pixel.
                    val lm = recyclerView.layoutManager as LinearLayoutManager
                    val last = lm.findLastCompletelyVisibleItemPosition()
                    val currentAdapter = recyclerView.adapter
                    if (currentAdapter != null) {
                        // 실제 데이터 개수 (최신 데이터로 체크)
                        val currentItemCount = currentAdapter.itemCount

                        Logger.debug(
                            "popcorn",
                            "rcv.onScrollStateChanged $last, ${!(recyclerView.canScrollVertically(1))}, ${!(viewModel.isDataLoading(
                                tabName, sortingOption
                            ))}, ${adapter.isAppending()}, ${!viewModel.isEnded()}, $loading, ${adapter.countCampaigns()}"
                        )

                        // A page is requested when the last fully visible position equals
                        // itemCount - 6 (for 30 rows, position 24) or the list cannot scroll
                        // further down. It also requires that no load is running for this tab and
                        // order, the adapter is not appending, the view model has not ended, no
                        // request is in flight, and at least one campaign is shown.
                        if ((last == (currentItemCount - 6) || !(recyclerView.canScrollVertically(
                                1
                            ))) && !(viewModel.isDataLoading(tabName, sortingOption)) && !adapter.isAppending() && !viewModel.isEnded() && !loading && adapter.countCampaigns() != 0) {
                            // loading blocks repeat requests until handleCampaignList sees the
                            // result. The loading row is shown through post, after the current
                            // scroll callback.
                            loading = true
                            recyclerView.post { adapter.showLoading() }
                            viewModel.fetchCampaigns(unitId, tabName, sortingOption, true)
                        }
                    }
                    // On the default tab, the first drag logs a tab entry unless a tab click
                    // already did. paging stays true until reportTabExit resets it.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING && !defaultTabPending && !paging && isDefaultTabSelected()) {
                        paging = true
                        exitTracked = false
                        Analytics.trackTabEnter(tabName)
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Calls with no movement, such as after a layout pass, do not trigger a
                    // recount.
                    if (dx == 0 && dy == 0) return

                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager

                    trackVisibleImpressions(
                        recyclerView, layoutManager, false
                    )
                }
            })
            binding.npsOfferwallV2Rcv.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    binding.npsOfferwallV2Rcv.requestLayout()
                }
            })
            // The helper is attached after the adapter and layout manager are set on the list.
            attachStickyHeaderHelper()
            // handleValidationResult calls this lambda, so it must be set before the view model
            // reports validation.
            userValidationResult = { isValid, message ->
                onUserValidated(isValid, message)
            }
        } else {
            finish()
        }
    }

    /**
     * 유저 유효성 검사 결과에 따라 기본 탭 캠페인을 불러오거나 에러 다이얼로그를 띄운다.
     */
    private fun onUserValidated(isValid: Boolean, message: Pair<String, String>?) {
        // A valid user also needs at least one tab. The first tab with isDefaultTab becomes
        // tabName.
        if (isValid && !tabCustom.tabInfo.isNullOrEmpty()) {
            tabName = tabCustom.tabInfo.first { it.isDefaultTab }.name
            if (sponsorshipId != -1) {
                // With a sponsorship id, the detail screen opens after 500 ms and the tab list is
                // not loaded here. openSponsorshipDetail re-checks that the screen is still alive.
                binding.npsOfferwallV2Rcv.postDelayed({ openSponsorshipDetail() }, 500L)
                return
            }
            // The default tab is loaded with the loading view only once the view model reports
            // ready.
            if (viewModel.isReady()) {
                viewModel.loadCampaigns(
                    unitId, tabName, sortingOption = sortingOption, showLoading = true
                )
            }
            return
        }
        // For an invalid user or an empty tab list, the loading view goes away and a dialog whose
        // dismissal finishes the screen is shown. It uses the server's title and message when both
        // are non-empty, and a generic server-error dialog otherwise.
        hideLoading()
        if (message != null && message.first.isNotEmpty() && message.second.isNotEmpty()) {
            ThemeColors.createDialog(
                message.first, message.second, R.drawable.nps_ic_error, { finish() }
            ).show(supportFragmentManager, "")
        } else {
            ThemeColors.createDialog(
                this, DialogType.ERROR, ErrorType.SERVER_ERROR, { finish() }
            ).show(supportFragmentManager, "")
        }
    }

    private fun openSponsorshipDetail() {
        // The delayed call can run after the user has left, so it does nothing once the activity
        // is finishing or destroyed.
        if (!isFinishing && !isDestroyed && viewModel.isReady()) {
            openDetail()
        }
    }

    /**
     * False when no tab is marked default, since null never equals tabName.
     */
    private fun isDefaultTabSelected(): Boolean =
        tabCustom.tabInfo.firstOrNull { it.isDefaultTab }?.name == tabName

    /**
     * The colour built from the theme's r, g and b values is stored on ThemeColors.backgroundColor
     * and applied to the toolbar and status bar. The theme title goes into the custom title view,
     * so the action bar's own title is hidden.
     */
    override fun applyTheme() {
        setSupportActionBar(binding.npsOfferwallV2Toolbar)
        binding.npsOfferwallV2ToolbarTitle.text = theme.title
        ThemeColors.backgroundColor = Color.rgb(
            theme.bgColor.r, theme.bgColor.g, theme.bgColor.b
        )
        binding.npsOfferwallV2Toolbar.setBackgroundColor(ThemeColors.backgroundColor)
        setStatusBarColor(ThemeColors.backgroundColor, binding.npsOfferwallV2Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.nps_selector_ic_xmark)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    private fun openDocument() {
        // Logs the main_faq page and event, then the current tab's exit, before starting the
        // document screen.
        AnalyticsHelper.logTabPage(this, "main_faq")
        AnalyticsHelper.logTabEvent(this, "main_faq")
        val intent = Intent(this, AdiscopeDocumentActivity::class.java)
        intent.putExtra("UNIT_ID", unitId)
        reportTabExit()
        startActivity(intent)
    }

    /**
     * 현재 탭 이탈 시 체류 시간 이벤트 전송
     */
    private fun reportTabExit() {
        // Marking exitTracked and resetting paging here means the next drag on the default tab can
        // log an entry again.
        exitTracked = true
        paging = false
        if (isDefaultTabSelected()) defaultTabPending = false
        // Analytics.tabName is updated to the tab being left before the exit is logged.
        Analytics.tabName = tabName
        AnalyticsHelper.logTabExit(this, Analytics.tabName, System.currentTimeMillis() - startTime)
    }

    /**
     * Used when tab items or a page load fail. The list holds only the tab header, sorted by
     * order, and a network-error empty row, with no carousel.
     */
    private fun showEmptyState() {
        val items = mutableListOf<OfferwallItem2>()

        items.add(
            OfferwallItem2.TabHeaderItem(
                tabCustom.tabInfo.sortedBy { it.order }
            )
        )
        items.add(
            OfferwallItem2.EmptyItem(
                emptyImageResId = R.drawable.nps_img_network_empty,
                isError = true,
                emptyText = resources.getString(R.string.nps_offerwall_v2_empty_campaign_network_error)
            )
        )

        adapter.setItems(items, sortingOption)
    }

    /**
     * 탭 아이템이 받아졌을 때 호출되는 메서드
     * @param tabItems TabItem
     */
    private fun showTabItems(tabItems: TabItems) {
        // Builds the first list for a tab: an optional top carousel, the tab header, then either
        // an empty row or curation plus campaigns. A campaign is identified by
        // groupId-campaignKey-network. Any campaign already shown in the carousel or curation is
        // removed from the plain list.
        val items: MutableList<OfferwallItem2> = mutableListOf()

        val excludedItems: MutableSet<String> = mutableSetOf()
        viewModel.carouselData?.let {
            // The carousel's type, flag and count become the adapter's tab config. showTabList
            // does not set it.
            adapter.setTabConfig(
                (
                        TabConfig(
                            CarouselType.fromValue(it.type), it.flag, it.count
                        )
                        )
            )
            excludedItems.addAll(it.items.map { item -> "${item.groupId}-${item.campaignKey}-${item.network}" })

            items.add(
                OfferwallItem2.TopCarouselItem(
                    it.title, it.items.sortedBy { item -> item.order }
                )
            )
        }

        items.add(
            OfferwallItem2.TabHeaderItem(
                tabCustom.tabInfo.sortedBy { it.order }
            )
        )

        // The empty row appears only when both the curation items and the tab list are null or
        // empty.
        if (tabItems.tabCurationResult.items.isNullOrEmpty() && tabItems.tabList.isNullOrEmpty()) {
            items.add(
                OfferwallItem2.EmptyItem(
                    emptyImageResId = R.drawable.nps_img_campaign_empty,
                    isError = false,
                    emptyText = resources.getString(R.string.nps_offerwall_v2_empty_campaign_sub_title)
                )
            )
            adapter.setItems(items, sortingOption)
            return
        }

        tabItems.tabCurationResult.items?.let {
            if (it.isNotEmpty()) {
                excludedItems.addAll(it.map { item -> "${item.groupId}-${item.campaignKey}-${item.network}" })

                items.add(
                    OfferwallItem2.CurationItem(
                        tabItems.tabCurationResult.title, tabItems.tabCurationResult.items
                    )
                )
            }
        }

        // Example: the carousel holds A, curation holds B, and the tab list is A, B, C, D. The
        // filtered list is then C, D.
        val filteredTabList = tabItems.tabList.filter { item ->
            "${item.groupId}-${item.campaignKey}-${item.network}" !in excludedItems
        }

        // The sorting header appears only for more than two remaining campaigns, so the example
        // above with C, D gets none.
        if (filteredTabList.size > 2) {
            items.add(OfferwallItem2.SortingHeaderItem)
        }

        for (campaignItem in filteredTabList) {
            items.add(OfferwallItem2.CampaignItemEntry(campaignItem))
        }

        adapter.setItems(items, sortingOption)

    }

    /**
     * True when the given row is the first visible one or has scrolled above the top. For a header
     * at 1 and first visible row 3, it is true. NO_POSITION gives false.
     */
    private fun isPositionScrolledPast(position: Int): Boolean {
        if (position == RecyclerView.NO_POSITION) return false
        val layoutManager = binding.npsOfferwallV2Rcv.layoutManager as LinearLayoutManager
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()

        return firstVisiblePosition >= position
    }

    /**
     * 현재 탭의 캠페인 리스트로 화면을 구성하는 메서드
     * @param tabList List<CampaignItem>
     */
    private fun showTabList(tabList: List<CampaignItem>) {
        // Rebuilds the list after a sort or page result, in the same row order as showTabItems.
        // Curation comes from getTabCampaigns and getTabTitle for the current tab, and the
        // adapter's tab config is left unchanged.
        val items: MutableList<OfferwallItem2> = mutableListOf()

        val excludedItems: MutableSet<String> = mutableSetOf()
        viewModel.carouselData?.let {
            excludedItems.addAll(it.items.map { item -> "${item.groupId}-${item.campaignKey}-${item.network}" })

            items.add(
                OfferwallItem2.TopCarouselItem(
                    it.title, it.items.sortedBy { item -> item.order }
                )
            )
        }
        items.add(
            OfferwallItem2.TabHeaderItem(
                tabCustom.tabInfo.sortedBy { it.order }
            )
        )

        val curations = viewModel.getTabCampaigns(tabName)

        // The empty row appears when both the curation and the sorted list are empty.
        if (curations.isEmpty() && tabList.isEmpty()) {
            items.add(
                OfferwallItem2.EmptyItem(
                    emptyImageResId = R.drawable.nps_img_campaign_empty,
                    isError = false,
                    emptyText = resources.getString(R.string.nps_offerwall_v2_empty_campaign_sub_title)
                )
            )
            adapter.setItems(items, sortingOption)
            return
        }

        val title = viewModel.getTabTitle(tabName)

        if (curations.isNotEmpty()) {
            excludedItems.addAll(curations.map { item -> "${item.groupId}-${item.campaignKey}-${item.network}" })
            items.add(
                OfferwallItem2.CurationItem(
                    title, curations
                )
            )
        }

        // Uses the same de-duplication key as showTabItems, so carousel and curation campaigns
        // never repeat in the list below them.
        val filteredTabList = tabList.filter { item ->
            "${item.groupId}-${item.campaignKey}-${item.network}" !in excludedItems
        }

        if (filteredTabList.size > 2) {
            items.add(OfferwallItem2.SortingHeaderItem)
        }

        for (campaignItem in filteredTabList) {
            items.add(OfferwallItem2.CampaignItemEntry(campaignItem))
        }
        adapter.setItems(items, sortingOption)
    }

    /**
     * Adds the keys to the stored offerwall2AdImp set and bumps a stored long counter for each
     * key, each saved asynchronously. An empty set writes nothing.
     */
    private fun saveImpressions(adimp: Set<String>) {
        if (adimp.isNotEmpty()) {
            val pool = Utils.loadStringSet(this@AdiscopeOfferwallActivity, "offerwall2AdImp")!! + adimp
            Utils.saveStringSetAsync(
                this@AdiscopeOfferwallActivity, "offerwall2AdImp", pool
            )

            adimp.forEach {
                // Each key doubles as the preference key of its own counter, which is read and
                // written back incremented by one.
                val count = Utils.loadLong(this@AdiscopeOfferwallActivity, it) + 1
                Utils.saveLongAsync(this@AdiscopeOfferwallActivity, it, count)
            }
        }
    }

    /**
     * Counts impressions for rows that became visible since the last pass. Example: with
     * exposedPositions {0..3} and visible rows 2..6, the new rows are 4, 5 and 6. If the curation
     * row is at 3 and visible, it is added back, giving 3, 4, 5 and 6. After the pass,
     * exposedPositions becomes 2..6. restartActivity is passed through to buildImpressionKey.
     */
    private fun trackVisibleImpressions(
        recyclerview: RecyclerView, layoutManager: LinearLayoutManager, restartActivity: Boolean
    ) {
        // 화면에 보이는 첫 번째와 마지막 아이템의 위치를 구해요.
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()

        // 유효한 위치일 때만 처리해요.
        if (firstVisiblePosition == RecyclerView.NO_POSITION || lastVisiblePosition == RecyclerView.NO_POSITION) {
            return
        }

        // After a sort change, the selected tab header and curation positions are marked as
        // already counted when they are on screen. This happens once.
        if (exposurePending) {
            Logger.debug(
                "tester",
                "$firstVisiblePosition, ${lastVisiblePosition} vs ${adapter.getSelectedTabIndex()}, ${adapter.indexOfCuration()}"
            )
            if (firstVisiblePosition <= adapter.getSelectedTabIndex() && adapter.getSelectedTabIndex() <= lastVisiblePosition) {
                exposedPositions.add(adapter.getSelectedTabIndex())
            }

            if (firstVisiblePosition <= adapter.indexOfCuration() && adapter.indexOfCuration() <= lastVisiblePosition) {
                exposedPositions.add(adapter.indexOfCuration())
            }
            exposurePending = false
        }

        val visiblePositions = (firstVisiblePosition..lastVisiblePosition).toMutableSet()

        // The curation row is counted on every pass while visible, even if it was counted before.
        val currentSelected = if (visiblePositions.contains(adapter.indexOfCuration())) {
            (visiblePositions - exposedPositions) + adapter.indexOfCuration()
        } else {
            visiblePositions - exposedPositions
        }

        val visibleItemAdimp = mutableSetOf<String>()

        for (i in currentSelected) {
            // Rows without a bound view holder are skipped. A key string may hold several
            // comma-separated keys, and each is counted and saved separately.
            recyclerview.findViewHolderForAdapterPosition(i)?.let { holder ->
                val item = adapter.buildImpressionKey(holder, i, tabName, restartActivity)
                if (item.isNotEmpty()) {
                    if (item.contains(",")) {
                        val adimp = item.split(",")
                        for (ad in adimp) {
                            exposureCounts[ad] = exposureCounts[ad]?.plus(1) ?: 1
                            visibleItemAdimp.add(ad)
                        }
                    } else {
                        exposureCounts[item] = exposureCounts[item]?.plus(1)
                            ?: 1
                        visibleItemAdimp.add(item)
                    }
                }
            }
        }

        saveImpressions(visibleItemAdimp)

        // The set is replaced by the whole visible range, not merged, so rows that scrolled away
        // drop out.
        exposedPositions = visiblePositions
    }

    /**
     * 오퍼월 상세화면 클릭 시 호출되는 메서드
     * @param item CampaignItem
     * @param inventory 클릭된 카테고리 구분용 값
     * @param index 클릭된 아이템의 위치
     */
    private fun openDetail(
        item: CampaignItem? = null, inventory: String? = null, index: Int? = null
    ) {
        // The intent carries the theme, unit, tab and sort order. It also carries the campaign
        // item when one was clicked, and otherwise the stored sponsorship id.
        val intent: Intent = Intent(this, AdiscopeOfferwallDetailActivity::class.java)
        intent.putExtra("THEME", theme)
        intent.putExtra("UNIT_ID", unitId)

        item?.let {
            intent.putExtra("CAMPAIGN_ITEM", it)
        } ?: run {
            intent.putExtra("SHOW_DETAIL_SPONSORSHIP_ID", sponsorshipId)
        }

        if (!inventory.isNullOrEmpty()) intent.putExtra("INVENTORY", inventory)
        intent.putExtra("TAB_STATION", tabName)
        intent.putExtra("ORDER_TYPE", sortingOption.name)
        // RANK is one-based, so index 0 becomes 1.
        index?.let { intent.putExtra("RANK", it + 1) }
        // resultPending tells onRestart to leave tracking to onActivityResult, which resets it for
        // request 109.
        resultPending = true
        startActivityForResult(intent, 109)
    }

    private fun reportValidationResult(
        isResult: Boolean,
        validationResult: OfferwallEntryValidationResult? = null,
        errorType: ErrorType? = null
    ) {

        // Builds the bundle for the offerwallView event: version V2 or V1 from the session, the
        // unit, result 1 or 0, and the user id.
        val bundle = Bundle().apply {
            putString(
                "offerwallVersion", if (AdiscopeSession.getInstance().isUseOfferwallV2) "V2" else "V1"
            )
            putString("unitId", unitId)
            putInt("result", if (isResult) 1 else 0)
            putString("userId", CoreManager.getInstance().userIdWithGaid)

            // Failure details come from the server response when present, with null strings sent
            // as empty. Otherwise they come from errorType: SERVER_ERROR and UNKNOWN_ERROR each
            // map to a fixed message plus two localized strings looked up by resource name, and
            // other types send empty strings. A null errorType adds nothing.
            if (!isResult) {
                // 유효성 검사 서버 응답이 있으면 해당 정보 제공.
                validationResult?.let {
                    putInt("code", it.code)
                    putString("message", it.message ?: "")
                    putString("clientTitle", it.clientTitle ?: "")
                    putString("clientMessage", it.clientMessage ?: "")
                } ?: run {
                    // 네트워크 오류 등 서버 API 응답 실패 시 예외 처리
                    errorType?.let {
                        var message = ""
                        var clientTitle = ""
                        var clientMessage = ""
                        when (it) {
                            ErrorType.SERVER_ERROR -> {
                                message = "Network error"
                                clientTitle = this@AdiscopeOfferwallActivity.getString(
                                    ResId.getStringId(
                                        this@AdiscopeOfferwallActivity,
                                        "nps_offerwall_dialog_server_error_text1"
                                    )
                                )
                                clientMessage = this@AdiscopeOfferwallActivity.getString(
                                    ResId.getStringId(
                                        this@AdiscopeOfferwallActivity,
                                        "nps_offerwall_dialog_server_error_text2"
                                    )
                                )
                            }

                            ErrorType.UNKNOWN_ERROR -> {
                                message = "Unknown error"
                                clientTitle = this@AdiscopeOfferwallActivity.getString(
                                    ResId.getStringId(
                                        this@AdiscopeOfferwallActivity,
                                        "nps_offerwall_dialog_unknown_error_text1"
                                    )
                                )
                                clientMessage = this@AdiscopeOfferwallActivity.getString(
                                    ResId.getStringId(
                                        this@AdiscopeOfferwallActivity,
                                        "nps_offerwall_dialog_unknown_error_text2"
                                    )
                                )
                            }

                            else -> {}
                        }
                        putString("message", message)
                        putString("clientTitle", clientTitle)
                        putString("clientMessage", clientMessage)
                    }
                }
            }
        }
        EventTracker.getInstance().logEvent("offerwallView", bundle)
    }

    /**
     * Only updates the adapter; the caller keeps sortingOption and tabOrderTypes.
     */
    private fun setSortingOption(sortingOption: SortingOption) {
        adapter.setSortingOption(sortingOption)
    }


    private fun trackTabOrder(tabName: String, sortingOption: String) {
        // Logged as tabName_OPTION; for example, a tab named A sorted by LATEST gives A_LATEST.
        AnalyticsHelper.logTabOrder(this, "${tabName}_$sortingOption")
    }

    // ============================================================
    // SECTION: OfferwallViewModel 관련 코드
    // ============================================================

    /**
     * viewModel 이 서버로부터 데이터를 불러오기 위해 데이터 호출
     *
     * @see OfferwallViewModel.init
     */
    private fun requestOfferwallData() {
        // Starts the view model with the unit id, the entry-restriction flag, the device model and
        // the installer name. Its results come back through the observers set up in
        // observeViewModel.
        viewModel.init(
            unitId, isEntryRestricted(), getUserModel(), getInstallerName()
        )
    }

    /**
     * 클라이언트 앱 내에서 오퍼월 입장이 제한되었는지 체크
     *
     * @return 종료여부 반환 (true: 입장제한, false: 입장 가능)
     */
    private fun isEntryRestricted(): Boolean {
        val restrictionChecker = EntryRestrictionChecker.getInstance()
        // Entry is restricted if any one of the device, app or policy checks blocks it.
        return restrictionChecker.isBlockedByDevice || restrictionChecker.isBlockedByApp(this) || restrictionChecker.isBlockedByPolicy
    }

    /**
     * 설치된 앱에 대한 정보를 반환하는 메서드
     * @return userAgent.installerName or ""
     */
    private fun getInstallerName(): String {
        val userAgent = Utils.getUserAgent(this)
        // A null installer name is sent as an empty string.
        return if (userAgent.installerName == null) {
            ""
        } else {
            userAgent.installerName
        }
    }

    /**
     * OfferwallViewModel 의 LiveData 들을 관찰(Observe)하는 메서드
     */
    private fun observeViewModel() {
        // Every LiveData is observed with this activity as the lifecycle owner, so updates stop
        // once it is destroyed.
        viewModel.loadingState.observe(this) { showLoadingState(it) } // 로딩 변화시 호출됨. true = loding, false = not loding

        viewModel.validationResult.observe(this) { handleValidationResult(it) } // 유저 유효성 체크 콜백

        viewModel.tabItems.observe(this) { handleTabItems(it) } // 탭 정보가 변경될시 호출

        viewModel.campaignList.observe(this) { handleCampaignList(it) } // 페이징으로 캠페인 리스트 변화 발생시 호출

        viewModel.pagingResult.observe(this) { handlePagingResult(it) } // 탭 캠페인 리스트 조회 결과

        viewModel.refreshTrigger.observe(this) { handleRefresh(it) } // 리스트 새로고침 명령
    }

    /**
     * 로딩 변화시 호출 프로퍼티 (공통)
     *
     * @param isLoading 로딩 여부 (true = loding, false = not loding)
     */
    private fun showLoadingState(isLoading: Boolean) {
        if (isLoading) showLoading() else hideLoading()
    }

    /**
     * 로딩 화면 보여주기
     */
    private fun showLoading() {
        binding.npsOfferwallV2LoadingView.visibility = View.VISIBLE
    }

    /**
     * 페이징 실패 토스트메세지 보여주는 메서드
     */
    private fun showFailedToast() {
        ToastHelper.makeToast(
            this, resources.getString(R.string.nps_toast_alert_failed_to_paging)
        ).show()
    }

    /**
     * 첫 번째 아이템의 캠페인 노출 키를 adimps 저장소에 저장하는 메서드
     */
    private fun updateSelectedTabs() {
        // Called when the top carousel page changes. It saves the impression key of row 0 without
        // touching exposedPositions or exposureCounts, and does nothing when row 0 has no bound
        // holder.
        val initPosition = 0
        binding.npsOfferwallV2Rcv.findViewHolderForAdapterPosition(initPosition)
            ?.let { holder ->
                val item =
                    adapter.buildImpressionKey(holder, initPosition, tabName)
                if (item.isNotEmpty()) {
                    val adimpSet: Set<String> = if (item.contains(",")) {
                        item.split(",").toSet()
                    } else {
                        setOf(item)
                    }
                    saveImpressions(adimpSet)
                }
            }
    }

    /**
     * 정렬 옵션 선택 결과를 반영하고 캠페인을 다시 불러온다.
     *
     * @param option 소팅 옵션 변수
     */
    private fun applySortingResult(option: SortingOption) {
        // The choice is saved for this tab and pushed to the adapter, and the next impression pass
        // is told to skip the header and curation rows. fetchCampaigns gets false here, where the
        // scroll listener passes true.
        sortingOption = option
        tabOrderTypes[tabName] = sortingOption
        setSortingOption(sortingOption)
        exposurePending = true
        viewModel.fetchCampaigns(unitId, tabName, sortingOption, false)
        trackTabOrder(tabName, sortingOption.name)
    }

    /**
     * 페이징과 같은 호출로 캠페인 리스트 변화 발생시 호출 프로퍼티
     *
     * @param result 추가 캠페인 조회 결과 (탭 이름, 캠페인 리스트)
     */
    @Suppress("UNCHECKED_CAST")
    private fun handleCampaignList(result: OfferwallResult<*>) {
        // Handles appended pages only: while the adapter is not appending, results are ignored
        // apart from clearing loading.
        when (result) {
            is OfferwallResult.Loading -> {}

            is OfferwallResult.Failure -> {
                loading = false
                if (!adapter.isAppending()) return

                // The failure toast shows at most once per 3.5 seconds, with the flag reset
                // through a handler on this thread's looper.
                if (!toastShown) {
                    toastShown = true
                    showFailedToast()
                    Looper.myLooper()?.let {
                        Handler(it).postDelayed({ toastShown = false }, 3500L)
                    }
                }
                adapter.appendItems(emptyList())
            }

            is OfferwallResult.Success -> {
                loading = false
                if (!adapter.isAppending()) return
                val (pageTabName, newCampaigns) = result.data as Pair<String, List<CampaignItem>?>
                // A page that arrives after the user switched tabs is dropped.
                if (pageTabName != tabName) return

                val items = mutableListOf<OfferwallItem2>()
                newCampaigns?.forEach {
                    items.add(OfferwallItem2.CampaignItemEntry(it))
                }
                adapter.appendItems(items)
            }
        }
    }

    /**
     * 탭 정보가 변경될시 호출 프로퍼티
     *
     * @param result 탭 아이템 조회 결과
     */
    private fun handleTabItems(result: OfferwallResult<*>) {
        when (result) {
            is OfferwallResult.Loading -> {}
            is OfferwallResult.Success -> {
                // A null TabItems leaves the list as it is, while a failure shows the network
                // empty state.
                val tabItems: TabItems? = result.data as TabItems?
                tabItems?.let {
                    showTabItems(it)
                }
            }

            is OfferwallResult.Failure -> {
                showEmptyState()
            }
        }
    }

    private fun handlePagingResult(result: OfferwallResult<*>) {
        when (result) {
            is OfferwallResult.Loading -> {}

            is OfferwallResult.Success -> {
                // Success carries no list here, so the view model's cache is read for the current
                // tab and order.
                val items = viewModel.getSortedCampaigns(tabName, sortingOption)
                showTabList(items)
            }

            is OfferwallResult.Failure -> {
                showEmptyState()
            }
        }
    }

    private fun handleRefresh(isRefresh: Boolean) {
        // Rebuilds from the view model's sorted cache for the current tab and order.
        showTabList(viewModel.getSortedCampaigns(tabName, sortingOption))
    }

    private fun handleValidationResult(result: OfferwallResult<*>) {
        when (result) {
            is OfferwallResult.Loading -> {}

            is OfferwallResult.Success -> {
                // The user is valid only when isResult is true and code is 1. The event is logged
                // only when the view model marks entry as restricted, while the callback always
                // runs. Null data is reported as a server error and a failed request as an unknown
                // error.
                val value: OfferwallEntryValidationResult? =
                    result.data as OfferwallEntryValidationResult?
                value?.let {
                    if (viewModel.isRestricted) {
                        reportValidationResult(
                            it.isResult && it.code == 1, it
                        )
                    }
                    userValidationResult(
                        it.isResult && it.code == 1, Pair(
                            it.clientTitle, it.clientMessage
                        )
                    )
                } ?: run {
                    if (viewModel.isRestricted) {
                        reportValidationResult(
                            false,
                            null,
                            ErrorType.SERVER_ERROR
                        )
                    }
                    userValidationResult(false, null)
                }
            }

            is OfferwallResult.Failure -> {
                if (viewModel.isRestricted) {
                    reportValidationResult(
                        false,
                        null,
                        ErrorType.UNKNOWN_ERROR
                    )
                }
                userValidationResult(false, null)
            }
        }
    }

    companion object
}
