package com.fendabex.adiscope.core.image

/** 이미지 용도별 로드 크기: the view's size times scale, at most maxSize px per side. */
enum class ImageType(val scale: Float, val maxSize: Int) {
    LIST_ICON(1f, 256),
    TOP_BANNER(1f, 1024),
    DETAIL_LARGE(1f, 1024),
    DETAIL_SMALL(1f, 512),
}
