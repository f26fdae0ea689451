package com.fendabex.adiscope.core.offerwallv2.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fendabex.adiscope.core.offerwallv2.ui.main.header.HeaderPositionProvider

/**
 * Keeps the tab header reachable: once the list has scrolled past the tab header row, a copy of
 * that row (made and bound by the adapter) is shown pinned over the top of the list, so tabs can be
 * switched from anywhere. The list's parent must be a FrameLayout.
 */
internal class StickyHeaderHelper {
    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    private var provider: HeaderPositionProvider? = null
    private var pinned: RecyclerView.ViewHolder? = null

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = update()
    }

    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            pinned?.let { holder -> headerPosition().takeIf { it >= 0 }?.let { adapter?.bindViewHolder(holder, it) } }
            recyclerView?.post { update() }
        }
    }

    fun attach(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, recyclerView: RecyclerView, provider: HeaderPositionProvider) {
        this.adapter = adapter
        this.recyclerView = recyclerView
        this.provider = provider
        recyclerView.addOnScrollListener(scrollListener)
        adapter.registerAdapterDataObserver(dataObserver)
    }

    fun detach() {
        recyclerView?.removeOnScrollListener(scrollListener)
        adapter?.unregisterAdapterDataObserver(dataObserver)
        pinned?.itemView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        pinned = null
        recyclerView = null
        adapter = null
        provider = null
    }

    private fun headerPosition(): Int {
        val count = adapter?.itemCount ?: 0
        return (0 until count).firstOrNull { provider?.isTabHeaderPosition(it) == true } ?: RecyclerView.NO_POSITION
    }

    /** Shows the copy while the header row's top is above the list's top. */
    private fun update() {
        val rv = recyclerView ?: return
        val position = headerPosition()
        val first = (rv.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: return
        val row = rv.layoutManager?.findViewByPosition(position)
        val past = position != RecyclerView.NO_POSITION && (first > position || (row != null && row.top < 0))
        if (past && pinned == null) {
            val adapter = adapter ?: return
            val holder = adapter.createViewHolder(rv, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            val parent = rv.parent as ViewGroup
            parent.addView(
                holder.itemView, parent.indexOfChild(rv) + 1,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            pinned = holder
        }
        pinned?.itemView?.visibility = if (past) View.VISIBLE else View.GONE
    }
}
