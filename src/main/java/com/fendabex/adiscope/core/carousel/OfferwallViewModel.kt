package com.fendabex.adiscope.core.carousel

import androidx.lifecycle.LiveData
import com.fendabex.adiscope.core.CoreManager
import com.fendabex.adiscope.core.model.adv.OfferwallEntryValidationResult
import com.fendabex.adiscope.core.model.offerwallv2.response.CampaignItem
import com.fendabex.adiscope.core.model.offerwallv2.response.TabInfo
import com.fendabex.adiscope.core.model.offerwallv2.response.TabItems
import com.fendabex.adiscope.core.model.offerwallv2.response.TopCarousel
import com.fendabex.adiscope.core.result.OfferwallResult
import com.fendabex.adiscope.core.session.AdiscopeSession
import com.fendabex.adiscope.core.uimodel.SortingOption
import com.fendabex.adiscope.core.viewmodel.BaseViewModel
import com.fendabex.adiscope.core.viewmodel.SingleLiveEvent
import com.fendabex.adiscope.util.nrest.Callback
import com.fendabex.adiscope.util.nrest.Executor
import com.fendabex.adiscope.util.nrest.Response
import java.io.IOException

/**
 * 오퍼월 리스트 ViewModel: 입장 검증, 상단 캐러셀, 탭별 큐레이션과 캠페인 페이지.
 *
 * Campaigns are kept per tab and sort order, page by page (PAGE_SIZE each); a page shorter than
 * that ends the list. loadCampaigns reloads a tab from its first page (tabItems); fetchCampaigns
 * shows another sort order (pagingResult, or refreshTrigger when that order is already loaded) or
 * appends the next page of the list shown (campaignList).
 */
class OfferwallViewModel : BaseViewModel() {
    val loadingState: LiveData<Boolean> get() = loadingLiveData

    private val _validationResult = SingleLiveEvent<OfferwallResult<OfferwallEntryValidationResult?>>()
    val validationResult: LiveData<OfferwallResult<OfferwallEntryValidationResult?>> get() = _validationResult
    private val _tabItems = SingleLiveEvent<OfferwallResult<TabItems?>>()
    val tabItems: LiveData<OfferwallResult<TabItems?>> get() = _tabItems
    private val _campaignList = SingleLiveEvent<OfferwallResult<Pair<String, List<CampaignItem>?>>>()
    val campaignList: LiveData<OfferwallResult<Pair<String, List<CampaignItem>?>>> get() = _campaignList
    private val _pagingResult = SingleLiveEvent<OfferwallResult<String>>()
    val pagingResult: LiveData<OfferwallResult<String>> get() = _pagingResult
    private val _refreshTrigger = SingleLiveEvent<Boolean>()
    val refreshTrigger: LiveData<Boolean> get() = _refreshTrigger

    /** Entry was asked for a restricted device, app or user (see EntryRestrictionChecker). */
    var isRestricted = false
        private set

    var carouselData: TopCarousel? = null
        private set

    private var ready = false
    private var tabs: List<TabInfo> = emptyList()
    private val curations = mutableMapOf<String, TabItems.Curation>()
    private val lists = mutableMapOf<String, CampaignList>()
    private val requests = mutableSetOf<String>()

    /** The tab and sort order whose list is shown. */
    private var current = ""

    private class CampaignList {
        val items = mutableListOf<CampaignItem>()
        var nextPage = 0
        var ended = false
    }

    fun setTabInfo(tabInfo: List<TabInfo>) {
        tabs = tabInfo
    }

    /**
     * Checks the entry with the server; an allowed entry then loads the top carousel (none if it
     * fails) before validationResult is sent, so the screen is ready when it hears of it.
     */
    fun init(unitId: String, restricted: Boolean, model: String, installer: String) {
        isRestricted = restricted
        ready = false
        showProgress()
        val service = AdiscopeSession.createService()
        request(service.postOfferwallV2EntryValidation(unitId, userId(unitId), restricted, model, installer)) { result ->
            val body = (result as? OfferwallResult.Success)?.data
            if (body == null || !body.isResult || body.code != 1) {
                hideProgress()
                _validationResult.value = result
                return@request
            }
            request(service.getOfferwallV2TopCarousel(unitId, userId(unitId))) { carousel ->
                carouselData = (carousel as? OfferwallResult.Success)?.data?.takeIf { it.items.isNotEmpty() }
                ready = true
                hideProgress()
                _validationResult.value = result
            }
        }
    }

    fun loadCampaigns(
        unitId: String,
        tabName: String,
        sortingOption: SortingOption,
        itemKey: String? = null,
        showLoading: Boolean = false,
    ) {
        val key = key(tabName, sortingOption)
        current = key
        // Every sort order of the tab is loaded again from its first page.
        lists.keys.removeAll { it.startsWith("$tabName|") }
        requests += key
        if (showLoading) showProgress()
        request(tabPage(unitId, tabName, sortingOption, 0, itemKey)) { result ->
            requests -= key
            if (showLoading) hideProgress()
            (result as? OfferwallResult.Success)?.data?.let { store(tabName, key, 0, it) }
            _tabItems.value = if (result is OfferwallResult.Success && result.data == null) OfferwallResult.Failure(null) else result
        }
    }

    fun fetchCampaigns(unitId: String, tabName: String, sortingOption: SortingOption, append: Boolean) {
        val key = key(tabName, sortingOption)
        current = key
        val list = lists[key]
        if (!append && list != null) {
            _refreshTrigger.value = true
            return
        }
        if (key in requests) return
        val page = if (append) list?.nextPage ?: 0 else 0
        requests += key
        request(tabPage(unitId, tabName, sortingOption, page, null)) { result ->
            requests -= key
            val body = (result as? OfferwallResult.Success)?.data
            if (body == null) {
                val failure = OfferwallResult.Failure((result as? OfferwallResult.Failure)?.error)
                if (append) _campaignList.value = failure else _pagingResult.value = failure
                return@request
            }
            store(tabName, key, page, body)
            if (append) {
                _campaignList.value = OfferwallResult.Success(Pair(tabName, body.tabList))
            } else {
                _pagingResult.value = OfferwallResult.Success(tabName)
            }
        }
    }

    fun isDataLoading(tabName: String, sortingOption: SortingOption): Boolean = key(tabName, sortingOption) in requests

    /** The list shown has no more pages (or none was loaded yet). */
    fun isEnded(): Boolean = lists[current]?.ended ?: true

    fun isReady(): Boolean = ready

    fun getTabCampaigns(tabName: String): List<CampaignItem> = curations[tabName]?.items.orEmpty()

    /** The curation block's title, else the tab's own title. */
    fun getTabTitle(tabName: String): String =
        curations[tabName]?.title?.takeIf { it.isNotEmpty() } ?: tabs.firstOrNull { it.name == tabName }?.title.orEmpty()

    /** Every campaign loaded so far for the tab in that order, as the server ordered them. */
    fun getSortedCampaigns(tabName: String, sortingOption: SortingOption): List<CampaignItem> =
        lists[key(tabName, sortingOption)]?.items?.toList().orEmpty()

    private fun store(tabName: String, key: String, page: Int, body: TabItems) {
        if (page == 0) curations[tabName] = body.tabCurationResult
        val list = lists.getOrPut(key) { CampaignList() }
        if (page == 0) list.items.clear()
        list.items += body.tabList
        list.nextPage = page + 1
        list.ended = body.tabList.size < PAGE_SIZE
    }

    private fun tabPage(unitId: String, tabName: String, sortingOption: SortingOption, page: Int, itemKey: String?) =
        AdiscopeSession.createService().getOfferwallV2TabItems(unitId, tabName, sortingOption.key, page, PAGE_SIZE, userId(unitId), itemKey)

    private fun key(tabName: String, sortingOption: SortingOption) = "$tabName|${sortingOption.key}"

    private fun userId(unitId: String): String = CoreManager.getInstance().getEncodedFullUserIdWith(unitId)

    /** Runs the call through the session; a non-2xx answer is a Failure. */
    private fun <T> request(call: Executor<T>, done: (OfferwallResult<T?>) -> Unit) {
        AdiscopeSession.getInstance().execute(call, object : Callback<T> {
            override fun onResponse(executor: Executor<T>?, response: Response<T>?) {
                done(
                    if (response != null && response.isSuccessful) OfferwallResult.Success(response.body())
                    else OfferwallResult.Failure(IOException("HTTP ${response?.code()}"))
                )
            }

            override fun onFailure(executor: Executor<T>?, t: Throwable?) {
                done(OfferwallResult.Failure(t))
            }
        })
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
