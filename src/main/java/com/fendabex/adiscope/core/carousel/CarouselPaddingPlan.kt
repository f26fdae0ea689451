package com.fendabex.adiscope.core.carousel

/**
 * RecyclerView(outer)와 item view(inner)의 padding.
 */
internal data class CarouselPaddingPlan(
    val outer: CarouselPadding,
    val inner: CarouselPadding,
)
