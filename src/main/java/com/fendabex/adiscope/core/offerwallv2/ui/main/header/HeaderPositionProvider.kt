package com.fendabex.adiscope.core.offerwallv2.ui.main.header

/** Where the list's tab header row is, so it can stay pinned at the top. */
interface HeaderPositionProvider {
    fun isTabHeaderPosition(position: Int): Boolean

    fun getSelectedTabIndex(): Int
}
