/*
 * Shows the detail screen for one offerwall or sponsorship campaign and drives the user's join
 * flow from it. onCreate reads the theme and the campaign extras and asks the view model for the
 * detail, then subscribes to six LiveData streams: loading, detail, validate, join, complete and
 * done. A successful detail fills itemDetail and currentJoinState, which the click handler, the
 * done observer and the analytics helper read afterwards, so they rely on the detail having loaded
 * first. The join button branches on ad type and state into sponsorship validation, a join
 * request, an offer completion or reopening a stored URL. finishWithResult hands the caller either
 * the campaign key or the sponsorship id.
 */
package com.fendabex.adiscope.core.offerwallv2.ui.detail

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.fendabex.adiscope.core.CoreManager
import com.fendabex.adiscope.core.analytics.AnalyticsHelper
import com.fendabex.adiscope.core.device.AdCheck
import com.fendabex.adiscope.core.device.Logger
import com.fendabex.adiscope.core.device.PackageChecker
import com.fendabex.adiscope.core.dialog.ErrorDialog
import com.fendabex.adiscope.core.event.EventTracker
import com.fendabex.adiscope.core.image.ImageLoader
import com.fendabex.adiscope.core.image.ImageType
import com.fendabex.adiscope.core.image.ViewUtils
import com.fendabex.adiscope.core.model.SponsorshipValidateItem
import com.fendabex.adiscope.core.model.adv.AdType
import com.fendabex.adiscope.core.model.adv.CompleteOffer
import com.fendabex.adiscope.core.model.adv.OfferwallItem
import com.fendabex.adiscope.core.model.adv.OfferwallLandingInfo
import com.fendabex.adiscope.core.model.offerwallv2.response.CampaignDoneResult
import com.fendabex.adiscope.core.model.offerwallv2.response.CampaignItem
import com.fendabex.adiscope.core.model.offerwallv2.response.OfferwallItemDetail
import com.fendabex.adiscope.core.model.offerwallv2.response.Theme
import com.fendabex.adiscope.core.offerwall2.OfferwallViewModel
import com.fendabex.adiscope.core.offerwallv2.ui.base.BaseActivity
import com.fendabex.adiscope.core.offerwallv2.ui.document.AdiscopeDocumentActivity
import com.fendabex.adiscope.core.offerwallv2.ui.main.AdiscopeOfferwallActivity
import com.fendabex.adiscope.core.result.OfferwallResult
import com.fendabex.adiscope.core.util.RewardFormatter
import com.fendabex.adiscope.core.session.AdiscopeSession
import com.fendabex.adiscope.core.theme.ThemeColors
import com.fendabex.adiscope.core.type.DialogType
import com.fendabex.adiscope.core.type.ErrorType
import com.fendabex.adiscope.core.type.JoinState
import com.fendabex.adiscope.sdk.R
import com.fendabex.adiscope.sdk.databinding.NpsActivityAdiscopeOfferwallDetailBinding
import com.fendabex.adiscope.util.Utils
import java.util.Locale

/**
 * The activity is its own click listener, but onClick only acts on the join button.
 */
class AdiscopeOfferwallDetailActivity :
    BaseActivity<OfferwallViewModel>(),
    View.OnClickListener {

    // region Fields
    private lateinit var binding: NpsActivityAdiscopeOfferwallDetailBinding
    /**
     * Set only when the CAMPAIGN_ITEM extra is present. Its network, groupId and campaignKey are
     * what the detail request is built from on that path.
     */
    private lateinit var campaignItem: CampaignItem
    /**
     * Assigned only in the detail observer's success branch, when the server sent no client title
     * and message. The click handler, the done observer, logEvent and finishWithResult all read
     * it.
     */
    private lateinit var itemDetail: OfferwallItemDetail
    /**
     * Computed by updateJoinState, then forced to COMPLETED by a successful completion or by
     * viewModel.completed. It controls both the button label and the CPCA tags.
     */
    private lateinit var currentJoinState: JoinState
    /**
     * Cached by the scroll view's insets listener so applyScrollMargins can rebuild the margins
     * later. Both values stay 0 until the first insets dispatch.
     */
    private var statusBarTop: Int = 0
    private var navigationBarBottom: Int = 0
    private var theme: Theme? = null
    private var rewardUnitImgUrl: String = ""
    /**
     * These four strings default to empty and are only replaced by non-null extras. Every request
     * and analytics event forwards them, and logEvent leaves out any that are empty.
     */
    private var unitId: String = ""
    private var inventory: String = ""
    /**
     * -1 means "no rank". It is the default when reading the RANK extra, and logEvent skips the
     * field when it is -1.
     */
    private var rank: Int = -1
    private var tabStation: String = ""
    private var orderType: String = ""
    /**
     * Stays -1 unless the screen was opened with SHOW_DETAIL_SPONSORSHIP_ID. In that case
     * finishWithResult may return it as SPONSORSHIP_ID.
     */
    private var sponsorshipId: Int = -1

    /**
     * The view model is scoped to this activity, so flags such as isJoinRequested and completed
     * survive configuration changes.
     */
    override val viewModel: OfferwallViewModel by viewModels()
    // endregion

    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Exits before the binding is inflated when CoreManager reports no main activity. Because
        // finish() is called inside onCreate, Android skips onStart, so submitDoneFromDetail is
        // never sent for this instance.
        if (!CoreManager.getInstance().hasMainActivity()) {
            finish()
            return
        }
        binding = NpsActivityAdiscopeOfferwallDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViews()
        observeViewModel()
    }

    override fun onStart() {
        super.onStart()
        // Runs on first display and again each time the user comes back, for example from the
        // browser opened by Utils.openUrl. The fresh done status then updates the join state and
        // the button.
        viewModel.submitDoneFromDetail(unitId)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.nps_menu_document, menu)
        // Swaps the menu item's icon for the selector drawable so the document icon has pressed
        // states.
        menu.findItem(R.id.menu_item_document)?.setIcon(ContextCompat.getDrawable(this, R.drawable.nps_selector_ic_document))
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow takes the same path as the back gesture, so the caller gets a
            // result either way.
            android.R.id.home -> {
                finishWithResult()
                return true
            }

            R.id.menu_item_document -> {
                openDocument()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
    // endregion

    // region Setup
    private fun setupViews() {
        // Both content areas stay hidden until bindItemDetail shows them, so the empty layout
        // never appears while loading.
        binding.npsOfferwallDetailScroll.visibility = View.INVISIBLE
        binding.npsOfferwallDetailBottomSheet.visibility = View.INVISIBLE
        binding.npsOfferwallDetailBtnJoin.setOnClickListener(this)
        binding.npsOfferwallDetailIvThumbnailImg.setRoundedCorner(20.0f)

        // Theme, extras and the detail request are all handled only when a THEME extra exists.
        // Without one, no request is made and the content stays invisible.
        if (intent.extras != null && intent.getSerializableExtra("THEME") != null) {
            theme = intent.getSerializableExtra("THEME") as Theme?
            theme?.let {
                rewardUnitImgUrl = it.rewardUnitImgUrl
                setupActionBar()
                applyThemeColors()
            }

            if (intent.getStringExtra("UNIT_ID") != null) {
                unitId = intent.getStringExtra("UNIT_ID")!!
            }

            if (intent.getStringExtra("INVENTORY") != null) {
                inventory = intent.getStringExtra("INVENTORY")!!
            }

            // A RANK extra equal to -1 cannot be told apart from a missing one, so both leave rank
            // at -1.
            if (intent.getIntExtra("RANK", -1) != -1) {
                rank = intent.getIntExtra("RANK", -1)
            }

            if (intent.getStringExtra("TAB_STATION") != null) {
                tabStation = intent.getStringExtra("TAB_STATION")!!
            }

            if (intent.getStringExtra("ORDER_TYPE") != null) {
                orderType = intent.getStringExtra("ORDER_TYPE")!!
            }
            // A sponsorship id takes precedence over CAMPAIGN_ITEM. That path loads the
            // sponsorship's detail by its id.
            if (intent.getIntExtra("SHOW_DETAIL_SPONSORSHIP_ID", -1) != -1) {
                val sponsorshipId = intent.getIntExtra("SHOW_DETAIL_SPONSORSHIP_ID", -1)
                if (sponsorshipId != -1) {
                    this.sponsorshipId = sponsorshipId
                    // The sponsorship id is used as both group and key, so id 42 requests groupId
                    // 42 and campaignKey "42", with no network argument.
                    viewModel.loadOfferwallItemDetail(unitId, groupId = sponsorshipId, campaignKey = sponsorshipId.toString())
                } else {
                    if (supportFragmentManager.isDestroyed) return

                    ThemeColors.createDialog(this@AdiscopeOfferwallDetailActivity, DialogType.ERROR, ErrorType.UNKNOWN_ERROR, {
                        finish()
                    }).show(supportFragmentManager, "")
                }
            } else if (intent.getSerializableExtra("CAMPAIGN_ITEM") != null) {
                intent.getSerializableExtra("CAMPAIGN_ITEM")?.let {
                    // The extra is cast straight to CampaignItem and kept. The detail is then
                    // requested with that item's network, groupId and campaignKey.
                    val item = it as CampaignItem
                    campaignItem = item
                    viewModel.loadOfferwallItemDetail(unitId, item.network, item.groupId, item.campaignKey)
                }
            }
        }
        // Registered with this activity as lifecycle owner and enabled from the start, so system
        // back always goes through finishWithResult instead of a plain finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finishWithResult()
            }
        })
    }

    private fun observeViewModel() {
        // Shows or hides the full-screen loading overlay whenever the view model's loading flag
        // changes.
        viewModel.loadingLiveData.observe(this) { isLoading ->
            if (isLoading) {
                showLoading()
            } else {
                hideLoading()
            }
        }
        viewModel.detailLiveDataValue.observe(this) { result ->
            when (result) {
                is OfferwallResult.Success<*> -> {
                    val data = result.value as OfferwallItemDetail
                    // When the server sends both clientTitle and clientMessage, only that message
                    // is shown, and dismissing it closes the screen. The detail is not bound in
                    // that case and itemDetail stays unset.
                    if (!data.clientTitle.isNullOrEmpty() && !data.clientMessage.isNullOrEmpty()) {
                        // A dialog is never shown through a destroyed FragmentManager, because the
                        // fragment transaction would throw an IllegalStateException. Each dialog
                        // in this class is guarded the same way.
                        if (!supportFragmentManager.isDestroyed) {
                            ThemeColors.createDialog(
                                data.clientTitle,
                                data.clientMessage,
                                R.drawable.nps_ic_error,
                                { finishWithResult() }
                            ).show(supportFragmentManager, "")
                        }
                    } else {
                        itemDetail = data
                        bindItemDetail(itemDetail)

                        // The first-click analytics event is logged only when acquireOnce()
                        // returns true.
                        if (viewModel.acquireOnce()) {
                            logEvent("offerwall2AdClk1")
                        }
                    }
                }

                is OfferwallResult.Failure -> {
                    // finishOnDismiss = true: if the detail cannot be loaded, dismissing the dialog
                    // closes the screen.
                    showErrorDialog(result.error, true)
                }

                OfferwallResult.Loading -> {
                    // no-op
                }
            }
        }
        // Sponsorship validation result. isJoinRequested is set before isValid is checked, so even
        // a rejected validation makes finishWithResult return ITEM_KEY.
        viewModel.validateLiveDataValue.observe(this) { result ->
            when (result) {
                is OfferwallResult.Success<*> -> {
                    viewModel.isJoinRequested = true

                    handleSponsorshipValidation(result.value as SponsorshipValidateItem)
                }

                is OfferwallResult.Failure -> {
                    Logger.error("sponsorship failed => " + result.error?.localizedMessage)
                    showErrorDialog(result.error)
                }

                OfferwallResult.Loading -> {
                    // no-op
                }
            }
        }
        // Join result. With isResult true and code 1, the landing URL is opened and the detail is
        // marked pending. Otherwise an error dialog appears, using the server's text only when
        // both title and message are non-empty; in every other case the code-based dialog is used.
        // Refresh data is passed to both builders.
        viewModel.joinLiveDataValue.observe(this) { result ->
            when (result) {
                is OfferwallResult.Success<*> -> {
                    viewModel.isJoinRequested = true
                    val data = result.value as OfferwallLandingInfo
                    if (data.isResult && data.code == 1) {
                        Utils.openUrl(this, data.actionUrl)
                        viewModel.setPendingDetail(true)
                    } else if (!supportFragmentManager.isDestroyed) {
                        val title = data.clientTitle
                        if (!title.isNullOrEmpty()) {
                            val message = data.clientMessage
                            if (!message.isNullOrEmpty()) {
                                buildErrorDialog(
                                    data.code,
                                    data.clientTitle,
                                    data.clientMessage,
                                    data.refreshCampaign,
                                    data.refreshActionUrl
                                ).show(supportFragmentManager, "")
                            } else {
                                buildErrorDialogForCode(data.code, data.refreshCampaign, data.refreshActionUrl)
                                    .show(supportFragmentManager, "")
                            }
                        } else {
                            buildErrorDialogForCode(data.code, data.refreshCampaign, data.refreshActionUrl)
                                .show(supportFragmentManager, "")
                        }
                    }
                }

                is OfferwallResult.Failure -> {
                    Logger.error("failed to requestJoin => " + result.error?.localizedMessage)
                    showErrorDialog(result.error)
                }

                OfferwallResult.Loading -> {
                    // no-op
                }
            }
        }
        // Completion result. On success the state becomes COMPLETED and updateJoinButton disables
        // the button. On rejection the dialog is chosen the same way as for join, but without
        // refresh data.
        viewModel.completeLiveDataValue.observe(this) { result ->
            when (result) {
                is OfferwallResult.Success<*> -> {
                    viewModel.isJoinRequested = true

                    val data = result.value as CompleteOffer
                    if (data.isResult && data.code == 1) {
                        currentJoinState = JoinState.COMPLETED
                        updateJoinButton(currentJoinState, itemDetail.adType)
                    } else if (!supportFragmentManager.isDestroyed) {
                        val title = data.clientTitle
                        if (!title.isNullOrEmpty()) {
                            val message = data.clientMessage
                            if (!message.isNullOrEmpty()) {
                                buildErrorDialog(data.code, data.clientTitle, data.clientMessage).show(supportFragmentManager, "")
                            } else {
                                buildErrorDialogForCode(data.code).show(supportFragmentManager, "")
                            }
                        } else {
                            buildErrorDialogForCode(data.code).show(supportFragmentManager, "")
                        }
                    }
                }

                is OfferwallResult.Failure -> {
                    Logger.error("failed to completeOffer => " + result.error?.localizedMessage)
                    showErrorDialog(result.error)
                }

                OfferwallResult.Loading -> {
                    // no-op
                }
            }
        }
        // Done status, requested from onStart. It recomputes the join state from the server result
        // and rebinds the CPCA section for CPCA types. It reads itemDetail, so it depends on the
        // detail having been bound.
        viewModel.doneLiveDataValue.observe(this) { result ->
            when (result) {
                is OfferwallResult.Success<*> -> {
                    val detail = itemDetail
                    val doneResult = result.value as CampaignDoneResult
                    updateJoinState(doneResult, detail.adType)
                    updateJoinButton(currentJoinState, detail.adType)

                    if (AdType.isSponsorshipCPCA(detail.adType) || AdType.isOfferwallCPCA(detail.adType)) {
                        bindCpcaState(currentJoinState, detail)
                    }
                }

                is OfferwallResult.Failure -> {
                    Logger.error("failed to campaign done => " + result.error?.localizedMessage)
                    showErrorDialog(result.error)
                }

                OfferwallResult.Loading -> {
                    // no-op
                }
            }
        }
    }

    override fun setupActionBar() {
        // The toolbar becomes the support action bar with a custom up icon. The default title is
        // hidden because the title lives in its own TextView, which is cleared here and filled by
        // bindItemDetail.
        setSupportActionBar(binding.npsOfferwallV2Toolbar)
        binding.npsOfferwallDetailTvTitle.text = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.nps_selector_ic_chevron_left)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    private fun applyThemeColors() {
        // Theme Color 값을 적용한다.
        binding.npsOfferwallV2Toolbar.setBackgroundColor(ThemeColors.themeColor)
        applyToolbarTheme(ThemeColors.themeColor, binding.npsOfferwallV2Toolbar)

        // Keeps the scroll area clear of the status bar and navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(binding.npsOfferwallDetailScroll) { view, insets ->
            statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            navigationBarBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            // Worked example: at density 3 with a 72 px status bar, the top margin is 180 + 72 =
            // 252 px. The bottom margin is 100 dp plus the navigation bar inset.
            layoutParams.topMargin = ViewUtils.dpToPx(60f).toInt() + statusBarTop
            layoutParams.bottomMargin = ViewUtils.dpToPx(100f).toInt() + navigationBarBottom
            view.layoutParams = layoutParams
            // Returning the insets unconsumed lets the bottom sheet's listener receive them too.
            insets
        }

        ViewCompat.setOnApplyWindowInsetsListener(binding.npsOfferwallDetailBottomSheet) { view, insets ->
            val bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // Only the bottom padding changes, so the join button sits above the navigation bar
            // while the other paddings stay as laid out.
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomInset)
            insets
        }
        // DrawableCompat.wrap is needed so the tint also applies on API levels without native
        // drawable tinting.
        DrawableCompat.setTint(
            DrawableCompat.wrap(binding.npsOfferwallDetailIvJoinIcon.drawable),
            ThemeColors.themeColor
        )
        DrawableCompat.setTint(
            DrawableCompat.wrap(binding.npsOfferwallDetailIvNoticeIcon.drawable),
            ThemeColors.themeColor
        )
        binding.npsOfferwallDetailTvReward.setTextColor(ThemeColors.themeColor)
        binding.npsOfferwallDetailTvCpcaReward1.setTextColor(ThemeColors.themeColor)
        binding.npsOfferwallDetailTvCpcaReward2.setTextColor(ThemeColors.themeColor)
        val joinBtn = binding.npsOfferwallDetailBtnJoin
        val normalColor = ThemeColors.themeColor
        // The pressed state uses the disabled interaction and label colors, while the normal state
        // uses the theme color with the common100 text color.
        val pressedColor = resources.getColor(R.color.nps_interaction_disable)
        val cornerRadius = 16f
        val normalTextColor = resources.getColor(R.color.nps_common100)
        val pressedTextColor = resources.getColor(R.color.nps_label_disable)
        ViewUtils.applyJoinButtonStyle(
            joinBtn = joinBtn,
            normalColor = normalColor,
            pressedColor = pressedColor,
            cornerRadius = cornerRadius,
            normalTextColor = normalTextColor,
            pressedTextColor = pressedTextColor
        )
    }
    // endregion

    // region User Actions / Navigation
    private fun openDocument() {
        // Logs both a page view and a tab event under the same "detail_faq" name before opening
        // the document screen.
        AnalyticsHelper.logTabPage(this, "detail_faq")
        AnalyticsHelper.logTabEvent(this, "detail_faq")

        val intent = Intent(this, AdiscopeDocumentActivity::class.java).apply {
            // The document screen receives only the unit id.
            putExtra("UNIT_ID", unitId)
        }
        startActivity(intent)
    }
    // endregion

    // region Item Click
    override fun onClick(view: View?) {
        when (view) {
            binding.npsOfferwallDetailBtnJoin -> {
                // The whole click body waits until CoreManager is ready, so the ad id check and
                // the requests run inside that callback.
                CoreManager.getInstance().runWhenReady {
                    // Nothing is requested with an invalid advertising id. Instead, an ADID dialog
                    // appears.
                    if (AdCheck.isAdIdValid(CoreManager.getInstance().gaid)) {
                        val detail = itemDetail
                        // A sponsorship the user can still join is validated first, and the
                        // landing URL opens only after handleSponsorshipValidation sees isValid. A
                        // sponsorship whose doneInfo is null or blocks participation falls through
                        // to the branches below.
                        if (AdType.isSponsorship(detail.adType)) {
                            val sponsorshipInfo = detail.doneInfo
                            if (sponsorshipInfo != null && sponsorshipInfo.isCanParticipate) {
                                viewModel.validateSponsorship(unitId, detail.campaignKey)

                                logEvent("offerwall2AdClk2")
                                return@runWhenReady
                            }
                        }
                        // An ongoing CPI campaign tries completion if the app is installed and
                        // launchable. Otherwise it reopens the stored actionUrl, or requests the
                        // join again if no URL is stored. This branch does not log
                        // offerwall2AdClk2.
                        if (AdType.isOfferwallCPI(detail.adType) && currentJoinState == JoinState.ONGOING) {
                            if (isPackageInstalled(detail.packageName)) {
                                viewModel.requestCompleteOffer(unitId, detail.campaignKey, detail.network, detail.groupId)
                            } else if (viewModel.actionUrl != null) {
                                viewModel.actionUrl?.let {
                                    Utils.openUrl(this, it)
                                    viewModel.setPendingDetail(true)
                                }
                            } else {
                                viewModel.requestJoin(
                                    unitId,
                                    detail.campaignKey,
                                    detail.network,
                                    detail.groupId,
                                    false,
                                    detail.adCategory,
                                    detail.adSubType,
                                    inventory,
                                    rank,
                                    tabStation,
                                    orderType,
                                )
                            }
                            return@runWhenReady
                        }

                        logEvent("offerwall2AdClk2")

                        // First-time path: an installed CPI app goes straight to completion, and
                        // every other case requests a join with the stored inventory, rank, tab
                        // and order values.
                        if (AdType.isOfferwallCPI(detail.adType) && isPackageInstalled(detail.packageName)) {
                            viewModel.requestCompleteOffer(unitId, detail.campaignKey, detail.network, detail.groupId)
                        } else {
                            viewModel.requestJoin(
                                unitId,
                                detail.campaignKey,
                                detail.network,
                                detail.groupId,
                                false,
                                detail.adCategory,
                                detail.adSubType,
                                inventory,
                                rank,
                                tabStation,
                                orderType,
                            )
                        }
                    } else {
                        if (!supportFragmentManager.isDestroyed) {
                            ThemeColors.createDialog(this@AdiscopeOfferwallDetailActivity, DialogType.ADID)
                                .show(supportFragmentManager, "")
                        }
                    }
                }
            }
        }
    }
    // endregion

    // region UI Update / Presentation
    private fun bindItemDetail(
        data: OfferwallItemDetail,
    ) {
        binding.npsOfferwallDetailTvTitle.text = data.title
        val imageType: ImageType
        // Sponsorships show the join-instruction block and load the large image. Everything else
        // hides that block, enlarges the thumbnail to 120 dp and loads the small image.
        if (AdType.isSponsorship(data.adType)) {
            binding.npsOfferwallDetailClJoinWay.visibility = View.VISIBLE
            binding.npsOfferwallDetailTvJoinContent.text = data.instruction
            imageType = ImageType.DETAIL_LARGE
        } else {
            binding.npsOfferwallDetailClJoinWay.visibility = View.GONE
            resizeThumbnail()
            imageType = ImageType.DETAIL_SMALL
        }
        ImageLoader.loadInto(
            binding.npsOfferwallDetailIvThumbnailImg,
            data.iconUrl,
            R.drawable.nps_thumb_null_60,
            imageType
        )
        binding.npsOfferwallDetailTvActionDesc.text = data.actionDesc
        binding.npsOfferwallDetailTvNoticeContent.text = data.desc

        // The server's rewardText wins when non-empty, and otherwise the amount and unit are
        // formatted. A non-empty prefixReward is then prepended, so prefix "Up to " with
        // rewardText "500" shows "Up to 500".
        val rewardText = if (data.rewardText != null && data.rewardText!!.isNotEmpty()) {
            data.rewardText
        } else {
            RewardFormatter.format(data.rewardAmount, data.rewardUnit, false)
        }
        var rewardTextResult = rewardText
        if (data.prefixReward != null && data.prefixReward!!.isNotEmpty()) {
            rewardTextResult = data.prefixReward + rewardTextResult
        }
        binding.npsOfferwallDetailTvReward.text = rewardTextResult

        // The starting state comes from doneInfo as resolved by the view model.
        // viewModel.completed then overrides it to COMPLETED, for example after a completion
        // earlier in the same view model's life.
        val doneResult = viewModel.resolveDoneResult(data.doneInfo)
        updateJoinState(doneResult, data.adType)
        if (viewModel.completed) {
            currentJoinState = JoinState.COMPLETED
        }
        updateJoinButton(currentJoinState, data.adType)

        if (AdType.isSponsorshipCPCA(data.adType) || AdType.isOfferwallCPCA(data.adType)) {
            bindCpcaState(currentJoinState, data)
        }
        // Content is revealed only after every field and the button state are set.
        binding.npsOfferwallDetailScroll.visibility = View.VISIBLE
        binding.npsOfferwallDetailBottomSheet.visibility = View.VISIBLE
    }

    private fun bindCpcaState(
        state: JoinState,
        data: OfferwallItemDetail,
    ) {
        // The bottom margin grows from the 100 dp set by the insets listener to 160 dp, while the
        // top keeps 60 dp plus the status bar.
        applyScrollMargins()
        binding.npsOfferwallDetailClCpca.visibility = View.VISIBLE
        // The first reward line is the click reward. The second is the main reward, using the same
        // rewardText rule as bindItemDetail but without the prefix.
        binding.npsOfferwallDetailTvCpcaReward1.text = RewardFormatter.format(
            data.clickRewardAmount,
            data.rewardUnit,
            false
        )
        binding.npsOfferwallDetailTvCpcaReward2.text = if (data.rewardText != null && data.rewardText!!.isNotEmpty()) {
            data.rewardText
        } else {
            RewardFormatter.format(data.rewardAmount, data.rewardUnit, false)
        }
        // The tags follow progress: BEFORE shows none, ONGOING shows the first and COMPLETED shows
        // both.
        when (state) {
            JoinState.BEFORE -> {
                binding.npsOfferwallDetailTvCpcaTag1.visibility = View.GONE
                binding.npsOfferwallDetailTvCpcaTag2.visibility = View.GONE
            }

            JoinState.ONGOING -> {
                binding.npsOfferwallDetailTvCpcaTag1.visibility = View.VISIBLE
                binding.npsOfferwallDetailTvCpcaTag2.visibility = View.GONE
            }

            JoinState.COMPLETED -> {
                binding.npsOfferwallDetailTvCpcaTag1.visibility = View.VISIBLE
                binding.npsOfferwallDetailTvCpcaTag2.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Cannot participate means COMPLETED. Otherwise, CPCA types become ONGOING only when cpcaInfo
     * exists with clickDoneTime above 0, so a clickDoneTime of 0 or null cpcaInfo gives BEFORE.
     * CPI becomes ONGOING once isClicked is true, and every other type is BEFORE.
     */
    private fun updateJoinState(
        doneInfo: CampaignDoneResult,
        adType: String,
    ) {
        if (doneInfo.isCanParticipate) {
            currentJoinState = if (AdType.isOfferwallCPCA(adType) || AdType.isSponsorshipCPCA(adType)) {
                if (doneInfo.cpcaInfo != null) {
                    if (doneInfo.cpcaInfo!!.clickDoneTime > 0) {
                        JoinState.ONGOING
                    } else {
                        JoinState.BEFORE
                    }
                } else {
                    JoinState.BEFORE
                }
            } else if (AdType.isOfferwallCPI(adType) && doneInfo.isClicked) {
                JoinState.ONGOING
            } else {
                JoinState.BEFORE
            }
        } else {
            currentJoinState = JoinState.COMPLETED
        }
    }

    private fun updateJoinButton(
        state: JoinState,
        adType: String,
    ) {
        val button = binding.npsOfferwallDetailBtnJoin
        val label = when (state) {
            JoinState.BEFORE -> getBeforeButtonText(adType)
            JoinState.ONGOING -> getOngoingButtonText(adType)
            JoinState.COMPLETED -> getCompletedButtonText(adType)
        }
        button.text = label
        // Only COMPLETED disables the button. BEFORE and ONGOING both keep it clickable.
        button.isEnabled = state == JoinState.BEFORE || state == JoinState.ONGOING
    }

    private fun getBeforeButtonText(adType: String): String {
        // Labels are matched on exact ad type strings. The SP_ variants share the label of their
        // base type, CPC has no SP_ form, and an unknown type gets an empty label.
        return when (adType) {
            "CPA", "SP_CPA" -> resources.getString(R.string.nps_offerwall_v2_detail_join_btn_cpa)
            "CPE", "SP_CPE" -> resources.getString(R.string.nps_offerwall_v2_detail_join_btn_cpe)
            "CPI", "SP_CPI" -> resources.getString(R.string.nps_offerwall_v2_detail_join_btn_cpi)
            "CPS", "SP_CPS" -> resources.getString(R.string.nps_offerwall_v2_detail_join_btn_cps)
            "CPCA", "SP_CPCA" -> resources.getString(R.string.nps_offerwall_v2_detail_join_btn_cpca)
            "CPC" -> resources.getString(R.string.nps_offerwall_v2_detail_join_btn_cpc)
            else -> ""
        }
    }

    private fun getOngoingButtonText(adType: String): String {
        // While ongoing, CPCA reuses the CPA label and CPI asks the user to check the install. CPC
        // keeps its label, and any other type keeps its before-join label.
        return when (adType) {
            "CPCA", "SP_CPCA" -> resources.getString(R.string.nps_offerwall_v2_detail_join_btn_cpa)
            "CPC" -> resources.getString(R.string.nps_offerwall_v2_detail_join_btn_cpc)
            "CPI", "SP_CPI" -> resources.getString(R.string.nps_offerwall_v2_detail_join_btn_cpi_check_install)
            else -> getBeforeButtonText(adType)
        }
    }

    private fun getCompletedButtonText(adType: String): String {
        // An empty ad type leaves the button text blank. CPS types get their own completed label,
        // and all other types share the generic one.
        if (adType.isEmpty()) return ""
        return if (adType == "SP_CPS" || adType == "CPS") {
            resources.getString(R.string.nps_offerwall_v2_detail_join_btn_completed_cps)
        } else {
            resources.getString(R.string.nps_offerwall_v2_detail_join_btn_completed)
        }
    }

    private fun resizeThumbnail() {
        // Converts 120 dp to pixels for the current density, so density 2 gives 240 px for both
        // width and height.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, resources.displayMetrics)
            .toInt()
        binding.npsOfferwallDetailIvThumbnail.layoutParams.width = px
        binding.npsOfferwallDetailIvThumbnail.layoutParams.height = px
        binding.npsOfferwallDetailIvThumbnail.requestLayout()
    }

    private fun applyScrollMargins() {
        val layoutParams = binding.npsOfferwallDetailScroll.layoutParams as ViewGroup.MarginLayoutParams
        val topMargin = ViewUtils.dpToPx(60f).toInt() + statusBarTop
        val bottomMargin = ViewUtils.dpToPx(160f).toInt() + navigationBarBottom
        layoutParams.setMargins(0, topMargin, 0, bottomMargin)
        binding.npsOfferwallDetailScroll.layoutParams = layoutParams
    }

    private fun showLoading() {
        binding.npsOfferwallV2LoadingView.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        binding.npsOfferwallV2LoadingView.visibility = View.GONE
    }
    // endregion

    // region Helper Methods
    private fun finishWithResult() {
        // Three outcomes, in this order: after any join-related response, RESULT_OK with ITEM_KEY;
        // else, if opened by sponsorship id, RESULT_OK with SPONSORSHIP_ID; otherwise
        // RESULT_CANCELED.
        if (viewModel.isJoinRequested) {
            val resultIntent = Intent(this, AdiscopeOfferwallActivity::class.java)
            resultIntent.putExtra("ITEM_KEY", itemDetail.campaignKey)
            setResult(RESULT_OK, resultIntent)
        } else if (sponsorshipId != -1) {
            setResult(
                RESULT_OK,
                Intent(
                    this,
                    AdiscopeOfferwallActivity::class.java
                ).putExtra("SPONSORSHIP_ID", sponsorshipId)
            )
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    private fun isPackageInstalled(pkg: String?): Boolean {
        // A null package name counts as not installed. Otherwise the package must be both
        // installed and have a launch intent.
        pkg ?: return false
        return PackageChecker.isInstalled(this, pkg) && PackageChecker.hasLaunchIntent(this, pkg)
    }

    private fun getErrorMessagePair(errorCode: Int): Pair<String, String> {
        val title: String
        val content: String
        // Each listed sponsorship error code picks a title and content resource. Codes 1006 and
        // 1009 have no content line, and any other code gets a formatted title, for example 7
        // gives "Unknown Error(7)".
        when (errorCode) {
            1001 -> {
                title = getString(R.string.nps_sponsorship_error_other_text1)
                content = getString(R.string.nps_sponsorship_error_other_text2)
            }
            1002 -> {
                title = getString(R.string.nps_sponsorship_error_item_inactive_text1)
                content = getString(R.string.nps_sponsorship_error_item_inactive_text2)
            }
            1003 -> {
                title = getString(R.string.nps_sponsorship_error_item_expired_text1)
                content = getString(R.string.nps_sponsorship_error_item_expired_text2)
            }
            1004 -> {
                title = getString(R.string.nps_sponsorship_error_item_depleted_text1)
                content = getString(R.string.nps_sponsorship_error_item_depleted_text2)
            }
            1005 -> {
                title = getString(R.string.nps_sponsorship_error_daily_item_depleted_text1)
                content = getString(R.string.nps_sponsorship_error_daily_item_depleted_text2)
            }
            1006 -> {
                title = getString(R.string.nps_sponsorship_error_already_participated_text1)
                content = ""
            }
            1008 -> {
                title = getString(R.string.nps_offerwall_v2_dialog_sponsorship_create_payload_title)
                content = getString(R.string.nps_offerwall_v2_dialog_sponsorship_create_payload_content)
            }
            1009 -> {
                title = getString(R.string.nps_offerwall_v2_dialog_sponsorship_langind_url_title)
                content = ""
            }
            1010 -> {
                title = getString(R.string.nps_offerwall_v2_dialog_sponsorship_internel_error_title)
                content = getString(R.string.nps_offerwall_v2_dialog_sponsorship_internel_error_content)
            }
            else -> {
                title = String.format(Locale.US, "Unknown Error(%d)", errorCode)
                content = ""
            }
        }
        return Pair(title, content)
    }

    private fun handleSponsorshipValidation(validateItem: SponsorshipValidateItem) {
        // A valid sponsorship opens the landing URL built from the item and the stored analytics
        // values, then marks the detail as pending. The return skips the error path.
        if (validateItem.isValid) {
            val item = itemDetail
            // Requires a campaignKey of the form "a|b" with integer parts: "12|34" gives itemId 12
            // and creativesId 34.
            val keys = item.campaignKey.split("|")
            val itemId = keys[0].toInt()
            val creativesId = keys[1].toInt()

            Utils.openUrl(
                this,
                RewardFormatter.buildJoinUrl(
                    context = this,
                    landingUrl = item.landingUrl,
                    unitId = unitId,
                    itemId = itemId,
                    creativesId = creativesId,
                    theme = if (AdiscopeSession.getInstance().isUseOfferwallV2) "V2" else "V1",
                    adCategory = item.adCategory ?: "",
                    adSubType = item.adSubType ?: "",
                    inventory = inventory,
                    rank = rank,
                    tabStation = tabStation,
                    orderType = orderType,
                )
            )
            viewModel.setPendingDetail(true)
            return
        } else {
            // An invalid result shows the mapped message. Dismissing it closes the screen only for
            // codes 1001 to 1006; other codes, such as 1008 to 1010 or unknown ones, leave the
            // user on the detail.
            val errorPair = getErrorMessagePair(validateItem.errorCode)

            if (supportFragmentManager.isDestroyed) return

            ThemeColors.createDialog(
                errorPair.first,
                errorPair.second,
                R.drawable.nps_ic_error,
                {
                    when (validateItem.errorCode) {
                        1001,
                        1002,
                        1003,
                        1004,
                        1005,
                        1006,
                        -> {
                            finishWithResult()
                        }
                    }
                }
            ).show(supportFragmentManager, "")
        }
    }

    /**
     * The dismiss action, and so finishOnDismiss, is attached only when an exception is present. A
     * null exception shows the unknown-error dialog with no dismiss action.
     */
    private fun showErrorDialog(
        exception: Throwable?,
        finishOnDismiss: Boolean = false,
    ) {
        if (supportFragmentManager.isDestroyed) return

        if (exception != null) {
            ThemeColors.createDialog(
                this@AdiscopeOfferwallDetailActivity,
                DialogType.ERROR,
                ErrorType.SERVER_ERROR,
                { if (finishOnDismiss) finishWithResult() }
            ).show(supportFragmentManager, "")
        } else {
            ThemeColors.createDialog(
                this@AdiscopeOfferwallDetailActivity,
                DialogType.ERROR,
                ErrorType.UNKNOWN_ERROR
            ).show(supportFragmentManager, "")
        }
    }

    private fun buildErrorDialogForCode(
        errorCode: Int,
        refreshCampaign: OfferwallItem? = null,
        refreshUrl: String? = null,
    ): ErrorDialog {
        // The dialog is chosen by code alone. 4000 is the only code here that leaves the screen
        // open after its generic error, 1000 attaches no dismiss action, and every other path
        // finishes with a result on dismiss.
        return when (errorCode) {
            1100,
            4000,
            4100,
            4300,
            6100,
            -> {
                // For these codes, a refresh campaign with a non-empty URL overrides the plain
                // error. The new reward is written into the reward view right away, and the
                // dialog's action opens the refresh URL and marks the detail pending.
                if (refreshCampaign != null && refreshUrl != null && refreshUrl.isNotEmpty()) {
                    val reward = RewardFormatter.format(
                        refreshCampaign.rewardAmount,
                        refreshCampaign.rewardUnit,
                        false
                    )
                    binding.npsOfferwallDetailTvReward.text = reward
                    ThemeColors.createDialog(
                        this@AdiscopeOfferwallDetailActivity,
                        DialogType.REFRESH_REWARD,
                        null,
                        {
                            Utils.openUrl(this, refreshUrl)
                            viewModel.setPendingDetail(true)
                        },
                        null,
                        reward
                    )
                } else {
                    // With no refresh offer, 4100 and 6100 get their specific errors and finish on
                    // dismiss. 1100, 4000 and 4300 share the unknown error.
                    when (errorCode) {
                        4100 -> {
                            ThemeColors.createDialog(
                                this@AdiscopeOfferwallDetailActivity,
                                DialogType.ERROR,
                                ErrorType.NO_JOIN_HISTORY,
                                { finishWithResult() }
                            )
                        }
                        6100 -> {
                            ThemeColors.createDialog(
                                this@AdiscopeOfferwallDetailActivity,
                                DialogType.ERROR,
                                ErrorType.CLOSED_CAMPAIGN,
                                { finishWithResult() }
                            )
                        }
                        else -> {
                            ThemeColors.createDialog(
                                this@AdiscopeOfferwallDetailActivity,
                                DialogType.ERROR,
                                ErrorType.UNKNOWN_ERROR,
                                { if (errorCode != 4000) finishWithResult() }
                            )
                        }
                    }
                }
            }
            3100 -> {
                ThemeColors.createDialog(
                    this@AdiscopeOfferwallDetailActivity,
                    DialogType.ERROR,
                    ErrorType.ALREADY_JOIN,
                    { finishWithResult() }
                )
            }
            3200 -> {
                ThemeColors.createDialog(
                    this@AdiscopeOfferwallDetailActivity,
                    DialogType.ERROR,
                    ErrorType.NO_JOIN_HISTORY,
                    { finishWithResult() }
                )
            }
            4700 -> {
                ThemeColors.createDialog(
                    this@AdiscopeOfferwallDetailActivity,
                    DialogType.ERROR,
                    ErrorType.NOT_ELIGIBLE_PARTICIPATION,
                    { finishWithResult() }
                )
            }
            1000 -> {
                ThemeColors.createDialog(
                    this@AdiscopeOfferwallDetailActivity,
                    DialogType.ERROR,
                    ErrorType.UNKNOWN_ERROR
                )
            }
            else -> {
                ThemeColors.createDialog(
                    this@AdiscopeOfferwallDetailActivity,
                    DialogType.ERROR,
                    ErrorType.UNKNOWN_ERROR,
                    { finishWithResult() }
                )
            }
        }
    }

    private fun buildErrorDialog(
        errorCode: Int,
        title: String,
        message: String,
        refreshCampaign: OfferwallItem? = null,
        refreshUrl: String? = null,
    ): ErrorDialog = when (errorCode) {
        1000 -> {
            ThemeColors.createDialog(
                title,
                message,
                R.drawable.nps_ic_error
            )
        }
        1100,
        4000,
        4100,
        4300,
        6100,
        -> {
            if (refreshCampaign != null && refreshUrl != null && refreshUrl.isNotEmpty()) {
                val reward = RewardFormatter.format(
                    refreshCampaign.rewardAmount,
                    refreshCampaign.rewardUnit,
                    false
                )
                binding.npsOfferwallDetailTvReward.text = reward
                ThemeColors.createDialog(
                    this@AdiscopeOfferwallDetailActivity,
                    DialogType.REFRESH_REWARD,
                    null,
                    {
                        Utils.openUrl(this, refreshUrl)
                        viewModel.setPendingDetail(true)
                    },
                    null,
                    reward
                )
            } else {
                ThemeColors.createDialog(
                    title,
                    message,
                    R.drawable.nps_ic_error,
                    { if (errorCode != 4000) finishWithResult() }
                )
            }
        }
        3100,
        3200,
        4500,
        4600,
        4700,
        -> {
            ThemeColors.createDialog(
                title,
                message,
                R.drawable.nps_ic_error,
                { finishWithResult() }
            )
        }
        else -> {
            ThemeColors.createDialog(
                this@AdiscopeOfferwallDetailActivity,
                DialogType.ERROR,
                ErrorType.UNKNOWN_ERROR,
                { finishWithResult() }
            )
        }
    }

    private fun logEvent(action: String) {
        // Every event carries the offerwall version, the encoded user id, the unit id, the ad
        // type, an optional sub type and the title. Type-specific and optional fields are added
        // below.
        val bundle = Bundle().apply {
            putString("offerwallVersion", if (AdiscopeSession.getInstance().isUseOfferwallV2) "V2" else "V1")
            putString("userId", CoreManager.getInstance().encodedUserId)
            putString("unitId", unitId)
            putString("itemAdType", itemDetail.adType)
            itemDetail.adSubType?.let { putString("adSubType", it) }
            putString("itemTitleKey", itemDetail.title)

            // Offerwall items report network and campaign key. Sponsorships instead split the key,
            // so "12|34" becomes itemId 12 and creativesId 34.
            if (AdType.isOfferwall(itemDetail.adType)) {
                putString("network", itemDetail.network ?: "")
                putString("campaignKey", itemDetail.campaignKey ?: "")
            } else if (AdType.isSponsorship(itemDetail.adType)) {
                val keys = itemDetail.campaignKey.split("|")
                putInt("itemId", keys.first().toInt())
                putInt("creativesId", keys.last().toInt())
            }

            // CPA offerwall items take adCategory from campaignItem rather than from itemDetail.
            if (AdType.isOfferwallCPA(itemDetail.adType)) {
                putString("adCategory", campaignItem.adCategory ?: "")
            }

            if (AdType.isSponsorshipCPCA(itemDetail.adType)) {
                // Sponsorship CPCA reports step 2 while the join is ongoing and step 1 in any
                // other state.
                putInt("step", if (currentJoinState == JoinState.ONGOING) 2 else 1)
            }

            // Optional values are added only when set, so an empty string or a rank of -1 never
            // reaches the event.
            if (inventory.isNotEmpty()) putString("inventory", inventory)
            if (rank != -1) putInt("rank", rank)
            if (tabStation.isNotEmpty()) putString("tabStation", tabStation)
            if (orderType.isNotEmpty()) putString("orderType", orderType)
        }
        EventTracker.getInstance().track(
            action,
            bundle
        )
    }

    // endregion

    companion object
}
