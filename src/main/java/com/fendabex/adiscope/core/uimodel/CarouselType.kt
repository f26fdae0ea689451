package com.fendabex.adiscope.core.uimodel

/** 상단 캐러셀 레이아웃: 기본 카드 또는 양옆이 보이는 큰 배너. */
enum class CarouselType {
    BASIC,
    BIG_BANNER;

    companion object {
        /** The server's type name; an unknown or missing one gives BASIC. */
        fun fromValue(value: String?): CarouselType = entries.firstOrNull { it.name == value } ?: BASIC
    }
}
