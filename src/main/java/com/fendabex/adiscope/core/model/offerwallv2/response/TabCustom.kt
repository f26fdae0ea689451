package com.fendabex.adiscope.core.model.offerwallv2.response

import java.io.Serializable

/** 유닛의 탭 구성 (the TAB_CUSTOM extra of the offerwall screen). */
class TabCustom(
    val tabInfo: List<TabInfo> = emptyList(),
) : Serializable
