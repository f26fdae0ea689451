/*
 * Displays reward history as a RecyclerView list built from a sealed RewardHistoryItem list.
 * setItems replaces the whole list. getItemViewType maps Header and DoneItem to their own view
 * types and every other item to the empty type. onCreateViewHolder inflates the matching binding
 * for each view type. onBindViewHolder then casts the item according to the holder's class, so the
 * view type and the item subclass at a position must agree. The only outward callback is btnClick,
 * fired from the empty-state button.
 */
package com.fendabex.adiscope.core.rewardhistory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.fendabex.adiscope.core.format.RewardFormatter
import com.fendabex.adiscope.core.model.RewardHistoryItem
import com.fendabex.adiscope.core.theme.ThemeColors
import com.fendabex.adiscope.sdk.databinding.NpsDescriptionBoxBinding
import com.fendabex.adiscope.sdk.databinding.NpsEmptyCampaignBinding
import com.fendabex.adiscope.sdk.databinding.NpsListItemRewardHistoryBinding

/**
 * 리워드 내역 리스트 어댑터
 *
 * 뷰 타입:
 * - VIEW_TYPE_HEADER: 공지사항 헤더 (아이콘 + 제목 + 텍스트2줄)
 * - VIEW_TYPE_DONE: 완료 아이템 (날짜 / 시간 / 제목 / 보상 텍스트)
 * - VIEW_TYPE_EMPTY: 빈 뷰 (이미지 + 텍스트 + 버튼)
 *
 * @property btnClick 빈 화면의 버튼 클릭 콜백
 */
class RewardHistoryAdapter(
    private val btnClick: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These ids link getItemViewType to onCreateViewHolder; the empty type also serves as the
     * fallback in both.
     */
    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_DONE = 1
        private const val VIEW_TYPE_EMPTY = 2
    }

    /**
     * The adapter owns this list; setItems copies elements into it, so later changes to the
     * caller's list are not seen.
     */
    private val items = mutableListOf<RewardHistoryItem>()

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // The else branch sends any item that is not a Header or a DoneItem to the empty layout.
        return when (items[position]) {
            is RewardHistoryItem.Header -> VIEW_TYPE_HEADER
            is RewardHistoryItem.DoneItem -> VIEW_TYPE_DONE
            else -> VIEW_TYPE_EMPTY
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than header or done inflates the empty-state layout.
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val binding = NpsDescriptionBoxBinding.inflate(inflater, parent, false)
                HeaderViewHolder(binding)
            }
            VIEW_TYPE_DONE -> {
                val binding = NpsListItemRewardHistoryBinding.inflate(inflater, parent, false)
                DoneViewHolder(binding)
            }
            else -> {
                val binding = NpsEmptyCampaignBinding.inflate(inflater, parent, false)
                EmptyViewHolder(binding)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast follows the holder class, which came from getItemViewType, so the item at this
        // position must still be the same subclass it was when the holder's type was chosen.
        when (holder) {
            is HeaderViewHolder -> holder.bind(items[position] as RewardHistoryItem.Header)
            is DoneViewHolder -> holder.bind(items[position] as RewardHistoryItem.DoneItem)
            is EmptyViewHolder -> holder.bind(items[position] as RewardHistoryItem.EmptyView)
        }
    }

    /**
     * 리스트 데이터 업데이트
     *
     * @param itemList 새로운 리스트 아이템 목록
     */
    fun setItems(itemList: List<RewardHistoryItem>) {
        // Passing an empty list leaves the adapter with zero rows; no EmptyView item is added
        // automatically.
        items.clear()
        items.addAll(itemList)
        // With no diffing, every visible row is rebound and no item animations run.
        notifyDataSetChanged()
    }

    /**
     * 헤더 ViewHolder - 공지사항 컨테이너
     */
    inner class HeaderViewHolder(
        private val binding: NpsDescriptionBoxBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(header: RewardHistoryItem.Header) {
            // 아이콘 설정 및 틴트 적용
            binding.npsDocumentInquiryIvNoticeIcon.setImageResource(header.iconRes)
            // The tint is applied to the drawable that setImageResource just set, so this call
            // must come after it.
            DrawableCompat.setTint(
                DrawableCompat.wrap(binding.npsDocumentInquiryIvNoticeIcon.drawable),
                ThemeColors.getColor()
            )

            // 제목 및 텍스트 설정
            binding.npsDocumentInquiryTvNoticeTitle.text = header.title
            // The header needs at least two texts. Index 0 and index 1 fill the two content lines,
            // any further texts are ignored, and fewer than two throws IndexOutOfBoundsException.
            binding.npsDocumentRewardHistoryTvNoticeContent1.text = header.texts[0]
            binding.npsDocumentRewardHistoryTvNoticeContent2.text = header.texts[1]
        }
    }

    /**
     * 빈 상태 ViewHolder
     */
    inner class EmptyViewHolder(
        private val binding: NpsEmptyCampaignBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: RewardHistoryItem.EmptyView) {
            binding.npsOfferwallEmptyListIv.setImageResource(item.imageRes)
            // This empty state always hides the title and shows only the image, the subtitle and
            // the optional button.
            binding.npsOfferwallEmptyListTitle.visibility = View.GONE

            // The button is hidden again when isButtonHidden is true, so a recycled holder does
            // not keep the button of an earlier item.
            if (!item.isButtonHidden) {
                binding.npsOfferwallEmptyListBtn.visibility = View.VISIBLE
                // The listener is replaced on each bind, and it calls the adapter's btnClick.
                binding.npsOfferwallEmptyListBtn.setOnClickListener {
                    btnClick()
                }
            } else {
                binding.npsOfferwallEmptyListBtn.visibility = View.GONE
            }

            binding.npsOfferwallEmptyListSubTitle.text = item.subtitle
        }
    }

    /**
     * 완료 아이템 ViewHolder
     */
    inner class DoneViewHolder(
        private val binding: NpsListItemRewardHistoryBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: RewardHistoryItem.DoneItem) {
            // 날짜가 표시되어야 하면 VISIBLE, 숨겨질 곳이면 INVISIBLE(레이아웃 유지)
            binding.itemTvRewardHistoryDate.visibility =
                if (item.isDateVisible == true) View.VISIBLE else View.INVISIBLE

            // The date string must hold a date and a time separated by a space. For example, "A B"
            // gives the date "A" and the time "B". Any parts after the second are dropped, and a
            // string with no space throws at index 1.
            val dateTimeParts = item.date.split(" ")
            binding.itemTvRewardHistoryDate.text = dateTimeParts[0]
            binding.itemTvRewardHistoryTime.text = dateTimeParts[1]

            // 제목 설정
            binding.itemTvRewardHistoryTitle.text = item.title.trim()

            // 보상 텍스트 색상 적용
            binding.itemTvRewardHistoryRewardText.setTextColor(ThemeColors.getColor())

            // 보상 텍스트
            val rewardText = RewardFormatter.format(
                item.rewardAmount,
                item.rewardUnit,
                false
            )
            binding.itemTvRewardHistoryRewardText.text = rewardText
        }
    }
}
