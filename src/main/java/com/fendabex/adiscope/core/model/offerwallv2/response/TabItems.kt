package com.fendabex.adiscope.core.model.offerwallv2.response

/**
 * One page of a tab: the tab's curation block and its campaigns in the asked order. Pages after
 * the first carry the campaigns only.
 */
class TabItems(
    val tabCurationResult: Curation = Curation(),
    val tabList: List<CampaignItem> = emptyList(),
) {

    class Curation(
        val title: String = "",
        val items: List<CampaignItem>? = null,
    )
}
