package com.fendabex.adiscope.core.uimodel

/** 캠페인 정렬 옵션: key goes to the server and into impression keys, displayName on the button. */
enum class SortingOption(val key: String, val displayName: String) {
    RECOMMENDED("recommend", "Recommended"),
    HIGH_REWARD("highReward", "Highest reward"),
    LOW_REWARD("lowReward", "Lowest reward"),
    LATEST("latest", "Latest"),
}
