package com.fendabex.adiscope.core.uimodel

import com.fendabex.adiscope.core.model.offerwallv2.response.CampaignItem
import com.fendabex.adiscope.core.model.offerwallv2.response.TabInfo

/** 오퍼월 리스트의 행 하나. */
sealed class OfferwallItem2 {
    data class TopCarouselItem(val title: String, val items: List<CampaignItem>) : OfferwallItem2()

    data class CurationItem(val title: String, val campaigns: List<CampaignItem>) : OfferwallItem2()

    data class TabHeaderItem(val tabs: List<TabInfo>) : OfferwallItem2()

    object SortingHeaderItem : OfferwallItem2()

    data class CampaignItemEntry(val campaignItem: CampaignItem) : OfferwallItem2()

    object LoadingItem : OfferwallItem2()

    /** An error state (network) hides the title and shows only its text. */
    data class EmptyItem(val emptyImageResId: Int, val isError: Boolean, val emptyText: String) : OfferwallItem2()
}
