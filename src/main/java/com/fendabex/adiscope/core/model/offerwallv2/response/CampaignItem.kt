package com.fendabex.adiscope.core.model.offerwallv2.response

import java.io.Serializable

/**
 * 오퍼월 v2 캠페인 한 건 (탭 리스트, 큐레이션, 상단 캐러셀). The detail screen receives it as the
 * CAMPAIGN_ITEM extra.
 */
class CampaignItem(
    val groupId: Int = 0,
    val campaignKey: String = "",
    val network: String? = null,
    val order: Int = 0,
    val iconUrl: String? = null,
    val mainImgUrl: String? = null,
    val eventDetail: String? = null,
    val title: String = "",
    val rewardText: String? = null,
    val prefixReward: String? = null,
    val rewardAmount: Double = 0.0,
    val rewardUnit: String = "",
    val actionDesc: String = "",
    val adCategory: String? = null,
    val label: Label? = null,
) : Serializable {

    /** 캠페인 라벨 (신규, 선착순, 즉시 지급, 보너스). */
    class Label(
        val isLbNew: Boolean = false,
        val isLbLimit: Boolean = false,
        val isLbImmediate: Boolean = false,
        val isLbBonus: Boolean = false,
    ) : Serializable
}
