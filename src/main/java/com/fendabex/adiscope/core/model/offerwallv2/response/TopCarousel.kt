package com.fendabex.adiscope.core.model.offerwallv2.response

/**
 * The unit's top carousel: its layout type (BASIC, BIG_BANNER), whether it pages by itself (flag)
 * and every how many seconds (count), its title and campaigns.
 */
class TopCarousel(
    val type: String = "",
    val flag: Boolean = false,
    val count: Int = 0,
    val title: String = "",
    val items: List<CampaignItem> = emptyList(),
)
