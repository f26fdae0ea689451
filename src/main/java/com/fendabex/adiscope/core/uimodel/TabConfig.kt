package com.fendabex.adiscope.core.uimodel

/** 상단 캐러셀 설정: layout type, auto paging and its interval in seconds (null or <= 0: 5 s). */
data class TabConfig(
    val type: CarouselType,
    val isAutoScroll: Boolean,
    val autoScrollSeconds: Int?,
)
