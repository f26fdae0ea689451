package com.fendabex.adiscope.core.carousel

/** Padding in px, the same on left and right, and on top and bottom. */
internal data class CarouselPadding(
    val left: Int,
    val top: Int,
)
