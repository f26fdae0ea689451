/*
 * Runs the offerwall network requests (item detail, join, complete, sponsorship validation and
 * campaign /done) through the session executor and posts each outcome as an OfferwallResult
 * Success or Failure on its own LiveData. Detail results go to a plain MutableLiveData so the
 * latest value can be read back later. The other results go to SingleLiveEvent instances. A
 * typical flow loads the detail first, then calls setPendingDetail(true) and submitDoneFromDetail,
 * which reuses that detail's network, group and campaign key for /done. The /done body is cached
 * and preferred by resolveDoneResult, join keeps its action url, and complete flips the completed
 * flag.
 */
package com.fendabex.adiscope.core.offerwall2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fendabex.adiscope.core.CoreManager
import com.fendabex.adiscope.core.viewmodel.BaseViewModel
import com.fendabex.adiscope.core.viewmodel.SingleLiveEvent
import com.fendabex.adiscope.core.result.OfferwallResult
import com.fendabex.adiscope.core.model.SponsorshipValidateItem
import com.fendabex.adiscope.core.model.adv.CompleteOffer
import com.fendabex.adiscope.core.model.adv.OfferwallLandingInfo
import com.fendabex.adiscope.core.model.offerwallv2.response.CampaignDoneResult
import com.fendabex.adiscope.core.model.offerwallv2.response.OfferwallItemDetail
import com.fendabex.adiscope.core.session.AdiscopeSession
import com.fendabex.adiscope.util.nrest.Callback
import com.fendabex.adiscope.util.nrest.Executor
import com.fendabex.adiscope.util.nrest.Response
import kotlinx.coroutines.launch

/**
 * 오퍼월 상세 조회, 참여, 완료, 후원 검증, /done 요청의 결과를 LiveData 로 노출한다.
 */
class OfferwallViewModel : BaseViewModel() {

    /**
     * Detail is the only result kept in a plain MutableLiveData, because submitDoneFromDetail
     * reads its current value back after it has been delivered.
     */
    private val detailLiveData = MutableLiveData<OfferwallResult<*>>()
    private val joinLiveData = SingleLiveEvent<OfferwallResult<*>>()
    private val completeLiveData = SingleLiveEvent<OfferwallResult<*>>()
    private val validateLiveData = SingleLiveEvent<OfferwallResult<*>>()
    /**
     * Observers only get read-only LiveData views, so results can be posted only from inside this
     * class.
     */
    val detailLiveDataValue: LiveData<OfferwallResult<*>> get() = detailLiveData
    val joinLiveDataValue: LiveData<OfferwallResult<*>> get() = joinLiveData
    val completeLiveDataValue: LiveData<OfferwallResult<*>> get() = completeLiveData
    val validateLiveDataValue: LiveData<OfferwallResult<*>> get() = validateLiveData

    private val doneLiveData = SingleLiveEvent<OfferwallResult<*>>()
    val doneLiveDataValue: LiveData<OfferwallResult<*>> get() = doneLiveData

    /** join 응답의 action url. */
    var actionUrl: String? = null
        private set

    /** /done 응답 결과. */
    private var doneResult: CampaignDoneResult? = null

    /**
     * Becomes true only in requestCompleteOffer, when the body reports isResult() true and code 1.
     * Nothing in this class sets it back to false.
     */
    var completed = false
        private set

    var isJoinRequested = false

    /** true 이면 submitDoneFromDetail 이 /done 을 한 번 요청한다. */
    private var pendingDetail = false

    /** acquireOnce 가 최초 1회만 true 를 반환하도록 한다. */
    private var initialized = false

    /**
     * Guards loadOfferwallItemDetail against overlapping requests. It is cleared on failure or an
     * empty body, but not after a body arrives, so after one successful load every later call
     * returns at once.
     */
    private var loading = false

    /**
     * The first call returns true and every later call returns false, which lets a caller run its
     * one-time setup only once for the life of this ViewModel.
     */
    fun acquireOnce(): Boolean {
        if (initialized) return false
        initialized = true
        return true
    }

    fun loadOfferwallItemDetail(unitId: String, network: String? = null, groupId: Int, campaignKey: String) {
        // If a load is in flight or has already succeeded, nothing happens and no progress is
        // shown.
        if (loading) return
        loading = true
        showProgress()

        viewModelScope.launch {
            val call = AdiscopeSession.createService().postOfferwallV2ItemDetail(
                groupId,
                campaignKey,
                CoreManager.getInstance().getEncodedFullUserIdWith(unitId),
                network
            )
            AdiscopeSession.getInstance().execute(call!!, object : Callback<OfferwallItemDetail> {
                override fun onFailure(executor: Executor<OfferwallItemDetail>?, t: Throwable?) {
                    hideProgress()
                    loading = false
                    detailLiveData.value = OfferwallResult.Failure(t)
                }

                override fun onResponse(executor: Executor<OfferwallItemDetail>?, response: Response<OfferwallItemDetail>?) {
                    hideProgress()
                    // On a body, loading stays true, so the detail for this ViewModel is fetched
                    // at most once successfully.
                    if (response?.body() != null) {
                        detailLiveData.value = OfferwallResult.Success(response.body())
                    } else {
                        loading = false
                        detailLiveData.value = OfferwallResult.Failure(null)
                    }
                }
            })
        }
    }

    /**
     * /done 응답이 있으면 그 값을, 없으면 detailDoneInfo 를 반환한다.
     */
    fun resolveDoneResult(detailDoneInfo: CampaignDoneResult): CampaignDoneResult =
        doneResult ?: detailDoneInfo

    /** submitDoneFromDetail 이 참조하는 플래그를 설정한다. */
    fun setPendingDetail(pending: Boolean) {
        pendingDetail = pending
    }

    /**
     * pendingDetail 이 설정되어 있고 상세 조회 결과가 있으면, 그 정보로 /done 을 한 번 요청한다.
     */
    fun submitDoneFromDetail(unitId: String) {
        if (!pendingDetail) return
        if (unitId.isEmpty()) return
        // If the detail is missing or is a Failure, the method returns without clearing
        // pendingDetail. A later call made after the detail arrives can then still send /done.
        val detail = detailLiveDataValue.value as? OfferwallResult.Success<*> ?: return
        val item = detail.data as OfferwallItemDetail? ?: return

        // The flag is cleared before the request is sent, so repeated calls on the same detail
        // produce only one /done request.
        pendingDetail = false

        val network = item.getNetwork()
        val groupId = item.getGroupId()
        val campaignKey = item.getCampaignKey()
        requestCampaignDone(unitId, network, groupId, campaignKey)
    }

    fun validateSponsorship(unitId: String, campaignKey: String) {
        showProgress()
        // The campaign key is expected as "group|category". For example, "12|3" gives groupId 12
        // and itemCategory 3. A key without a "|" throws IndexOutOfBoundsException, and a
        // non-numeric part throws NumberFormatException, before any request is made.
        val campaignKeys = campaignKey.split("|")
        val groupId = campaignKeys[0].toInt()
        val itemCategory = campaignKeys[1].toInt()
        val call = AdiscopeSession.createService().sponsorshipValidateItemV2(
            groupId,
            itemCategory,
            CoreManager.getInstance().getEncodedFullUserIdWith(unitId)
        )
        viewModelScope.launch {
            AdiscopeSession.getInstance().execute(call!!, object : Callback<SponsorshipValidateItem> {
                override fun onFailure(executor: Executor<SponsorshipValidateItem>?, t: Throwable?) {
                    hideProgress()
                    validateLiveData.value = OfferwallResult.Failure(t)
                }

                override fun onResponse(executor: Executor<SponsorshipValidateItem>?, response: Response<SponsorshipValidateItem>?) {
                    hideProgress()
                    // An empty body is reported as Failure(null), so observers must handle a null
                    // throwable.
                    if (response?.body() != null) {
                        validateLiveData.value = OfferwallResult.Success(response.body())
                    } else {
                        validateLiveData.value = OfferwallResult.Failure(null)
                    }
                }
            })
        }
    }

    fun requestCompleteOffer(unitId: String, campaignKey: String, network: String, type: Int) {
        showProgress()
        val call = AdiscopeSession.createService().requestComplete(
            CoreManager.getInstance().getEncodedFullUserIdWith(unitId),
            network,
            campaignKey,
            type
        )
        viewModelScope.launch {
            AdiscopeSession.getInstance().execute(call!!, object : Callback<CompleteOffer> {
                override fun onFailure(executor: Executor<CompleteOffer>?, t: Throwable?) {
                    hideProgress()
                    completeLiveData.value = OfferwallResult.Failure(t)
                }

                override fun onResponse(executor: Executor<CompleteOffer>?, response: Response<CompleteOffer>?) {
                    hideProgress()
                    if (response?.body() != null) {
                        val result = response.body()
                        if (result != null) {
                            // The body is posted as Success even when these checks fail. Only the
                            // completed flag depends on isResult() being true together with code
                            // 1.
                            if (result.isResult() && result.getCode() == 1) {
                                completed = true
                            }
                        }
                        completeLiveData.value = OfferwallResult.Success(response.body())
                    } else {
                        completeLiveData.value = OfferwallResult.Failure(null)
                    }
                }
            })
        }
    }

    fun requestJoin(
        unitId: String,
        campaignKey: String,
        network: String?,
        groupId: Int,
        autoComplete: Boolean = false,
        sub1Key: String?,
        sub2Key: String?,
        sub3Key: String?,
        sub4Key: Int,
        sub5Key: String?,
        sub6Key: String?
    ) {
        showProgress()
        // The request carries the encoded user id and the rewarded check parameter from
        // CoreManager, along with the caller's six sub keys.
        val call = AdiscopeSession.createService().getRequestJoin(
            CoreManager.getInstance().getEncodedFullUserIdWith(unitId),
            campaignKey,
            network,
            groupId,
            autoComplete,
            CoreManager.getInstance().getRewardedCheckParam(),
            if (AdiscopeSession.getInstance().isUseOfferwallV2) "V2" else "V1",
            sub1Key,
            sub2Key,
            sub3Key,
            sub4Key,
            sub5Key,
            sub6Key
        )
        viewModelScope.launch {
            AdiscopeSession.getInstance().execute(call!!, object : Callback<OfferwallLandingInfo> {
                override fun onFailure(executor: Executor<OfferwallLandingInfo>?, t: Throwable?) {
                    hideProgress()
                    joinLiveData.value = OfferwallResult.Failure(t)
                }

                override fun onResponse(executor: Executor<OfferwallLandingInfo>?, response: Response<OfferwallLandingInfo>?) {
                    hideProgress()
                    if (response?.body() != null) {
                        // The action url is stored before the event is posted, so an observer
                        // reacting to this Success can already read actionUrl. On failure it keeps
                        // any value from an earlier join.
                        actionUrl = response.body().actionUrl
                        joinLiveData.value = OfferwallResult.Success(response.body())
                    } else {
                        joinLiveData.value = OfferwallResult.Failure(null)
                    }
                }
            })
        }
    }

    fun requestCampaignDone(
        unitId: String,
        network: String?,
        groupId: Int,
        campaignKey: String
    ) {
        // Unlike the other requests, /done never calls showProgress or hideProgress, so it runs
        // without a visible progress state.
        val call = AdiscopeSession.createService().postCampaignDoneResult(
            groupId,
            campaignKey,
            CoreManager.getInstance().getEncodedFullUserIdWith(unitId),
            network
        )
        viewModelScope.launch {
            AdiscopeSession.getInstance().execute(call!!, object : Callback<CampaignDoneResult> {
                override fun onFailure(executor: Executor<CampaignDoneResult>?, t: Throwable?) {
                    doneLiveData.value = OfferwallResult.Failure(t)
                }

                override fun onResponse(executor: Executor<CampaignDoneResult>?, response: Response<CampaignDoneResult>?) {
                    if (response?.body() != null) {
                        // The body is cached before posting, so resolveDoneResult returns this
                        // server result instead of the detail's fallback from then on.
                        doneResult = response.body()
                        doneLiveData.value = OfferwallResult.Success(response.body())
                    } else {
                        doneLiveData.value = OfferwallResult.Failure(null)
                    }
                }
            })
        }
    }
}
