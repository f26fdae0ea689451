/*
 * Binds campaign items into a carousel whose cards use one of two layouts, chosen once per adapter
 * by the CarouselType passed in. With two or more items the adapter reports an effectively endless
 * count and maps each adapter position back to an item with modulo, so positions past the end wrap
 * to the start of the list. onCreateViewHolder builds a BasicViewHolder or BigBannerViewHolder
 * from that type, and onBindViewHolder hands the wrapped item to its bind. bind fills the image,
 * texts, reward, tags and click callback. Both holders are inner classes, so they read the
 * adapter's items and itemClick directly.
 */
package com.fendabex.adiscope.core.carousel

import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fendabex.adiscope.core.util.RewardFormatter
import com.fendabex.adiscope.core.image.ImageType
import com.fendabex.adiscope.core.image.loadInto
import com.fendabex.adiscope.core.image.setBackgroundWithRadius
import com.fendabex.adiscope.core.adapter.BaseCarouselAdapter
import com.fendabex.adiscope.core.model.offerwallv2.response.CampaignItem
import com.fendabex.adiscope.core.uimodel.CarouselType
import com.fendabex.adiscope.core.theme.ThemeColors
import com.fendabex.adiscope.sdk.R
import com.fendabex.adiscope.sdk.databinding.NpsTopCarouselItem2Binding
import com.fendabex.adiscope.sdk.databinding.NpsTopCarouselItemBinding

internal class CarouselAdapter(
    val items: List<CampaignItem>,
    private val type: CarouselType,
    private val itemClick: (CampaignItem) -> Unit,
) : BaseCarouselAdapter() {

    override fun getItemCount(): Int {
        // With 3 items this returns Int.MAX_VALUE, and position 7 binds items[7 % 3] = items[1].
        // With 0 or 1 items the real size is returned, so a single card is not repeated.
        return if (items.size > 1) Int.MAX_VALUE else items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BasicViewHolder -> {
                holder.bind(items[position % items.size])
            }
            is BigBannerViewHolder -> {
                holder.bind(items[position % items.size])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is ignored, so every holder one adapter creates matches its type, and
        // onBindViewHolder's when only ever meets one holder kind per adapter.
        return when(type) {
            CarouselType.BASIC -> {
                BasicViewHolder(binding = NpsTopCarouselItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                ))
            }
            CarouselType.BIG_BANNER -> {
                BigBannerViewHolder(binding = NpsTopCarouselItem2Binding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                ))
            }
        }
    }

    inner class BasicViewHolder(private val binding: NpsTopCarouselItemBinding)
        : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CampaignItem) {
            binding.apply {
                npsTopCarouselIvCampaignImg.loadInto(item.iconUrl, R.drawable.nps_thumb_null_60, ImageType.LIST_ICON)
                npsTopCarouselTvCampaignTitle.text = item.title
                // Uses rewardText when it has content and otherwise formats rewardAmount with
                // rewardUnit. A non-empty prefixReward is put in front, so prefix "+" and text
                // "100" give "+100".
                npsTopCarouselTvCampaignReward.text = (
                    if(item.rewardText.isNullOrEmpty())
                        RewardFormatter.format(item.rewardAmount, item.rewardUnit, false)
                    else
                        item.rewardText
                    )?.let {
                    val prefix = item.prefixReward
                    if(prefix?.isNotEmpty() == true) "$prefix$it"
                    else it
                }
                // Spaces become non-breaking spaces, so the description is never wrapped at a
                // space.
                npsTopCarouselTvCampaignActionDesc
                    .text = item.actionDesc.replace(" ", "\u00a0")
                npsTopCarouselTvCampaignReward.apply {
                    setTextColor(ThemeColors.primaryColor())
                    // Tints the reward icon next to the text with the same primary color as the
                    // reward text. wrap gives a drawable that DrawableCompat can tint.
                    DrawableCompat.setTint(
                        DrawableCompat.wrap(npsTopCarouselIvCampaignRewardIcon.drawable),
                        ThemeColors.primaryColor()
                    )
                }
                npsTopCarouselTvCampaignActionDesc.requestLayout()
                // Both branches set visibility because holders are recycled. Without the else
                // branch, a card with no label would keep the tags of the item bound before it.
                // When label is null, only the container and the new badge are hidden. The other
                // tags keep their old state inside the hidden container.
                item.label?.let { label ->
                    npsTopCarouselLlTags.visibility = View.VISIBLE
                    npsTopCarouselIvBadgeNew.setVisibility(if(label.isLbNew) View.VISIBLE else View.GONE)
                    npsTopCarouselTvTagFirstCome.setVisibility(if(label.isLbLimit) View.VISIBLE else View.GONE)
                    npsTopCarouselTvTagImmediately.setVisibility(if(label.isLbImmediate) View.VISIBLE else View.GONE)
                    npsTopCarouselTvTagBonus.setVisibility(if(label.isLbBonus) View.VISIBLE else View.GONE)
                }
                    ?:
                    run {
                        npsTopCarouselLlTags.visibility = View.GONE
                        npsTopCarouselIvBadgeNew.visibility = View.GONE
                    }
                // The listener is reassigned on every bind, so a recycled view reports the item it
                // now shows.
                root.setOnClickListener {
                    itemClick(item)
                }
            }
        }
    }

    inner class BigBannerViewHolder(private val binding: NpsTopCarouselItem2Binding)
        : RecyclerView.ViewHolder(binding.root) {
        init {
            // Runs once per holder, because the corner radius does not depend on the bound item.
            binding.npsTopCarouselIvCampaignImg.setRoundedCorner(16f)
        }

        fun bind(item: CampaignItem) {
            binding.apply {
                npsTopCarouselIvCampaignImg.loadInto(item.mainImgUrl, R.drawable.nps_thumb_null_60, ImageType.TOP_BANNER)
                npsTopCarouselTvCampaignTitle.text = item.title
                npsTopCarouselTvCampaignEventDetail.text = item.eventDetail

                // No page counter is shown when there are 0 or 1 items.
                if(items.size <= 1) {
                    npsTopCarouselTvPagination.visibility = View.GONE
                } else {
                    npsTopCarouselTvPagination.visibility = View.VISIBLE
                    // This is the 1-based page within the real list: with 3 items, adapter
                    // position 4 shows page 4 % 3 + 1 = 2 of 3.
                    val currentPagination =
                        bindingAdapterPosition % items.size + 1
                    val paginationText =
                        root.context.getString(
                            R.string.nps_offerwall_v2_top_carousel_pagination_text,
                            currentPagination,
                            items.size
                        )
                    // The span runs from the length of the page number's text to the end of the
                    // string. For page 12 of 15, characters from index 2 onward get the
                    // nps_label_alternative color, and the first two keep the view's own color.
                    npsTopCarouselTvPagination
                        .text = RewardFormatter.applyColorSpan(
                            paginationText,
                            currentPagination.toString().length,
                            paginationText.length,
                            npsTopCarouselTvPagination.context.getColor(R.color.nps_label_alternative)
                        )
                }

                // Same rule as the basic card: non-empty rewardText wins over the formatted
                // amount, and a non-empty prefixReward is prepended.
                val reward = ((item.rewardText
                    .takeIf { it.isNullOrEmpty() == false }) ?:
                        RewardFormatter.format(item.rewardAmount, item.rewardUnit, false)
                    )
                    .let {
                        val prefix = item.prefixReward
                        if(prefix?.isNotEmpty() == true) "$prefix$it"
                        else it
                    }

                npsTopCarouselTvCampaignActionDesc
                    .text = item.actionDesc.replace(" ", "\u00a0")

                npsTopCarouselTvCampaignReward.text = reward
                // The primary color is read on every bind, not once in init, so the action area's
                // rounded background follows the current ThemeColors value.
                npsTopCarouselClAction.setBackgroundWithRadius(8f, ThemeColors.primaryColor())
                npsTopCarouselTvCampaignActionDesc.requestLayout()

                // Same tag rules and the same recycling reason as the basic card: each branch must
                // reset visibility for the item being bound.
                item.label?.let { label ->
                    npsTopCarouselLlTags.visibility = View.VISIBLE
                    npsTopCarouselIvBadgeNew.setVisibility(if(label.isLbNew) View.VISIBLE else View.GONE)
                    npsTopCarouselTvTagFirstCome.setVisibility(if(label.isLbLimit) View.VISIBLE else View.GONE)
                    npsTopCarouselTvTagImmediately.setVisibility(if(label.isLbImmediate) View.VISIBLE else View.GONE)
                    npsTopCarouselTvTagBonus.setVisibility(if(label.isLbBonus) View.VISIBLE else View.GONE)
                }
                    ?:
                run {
                    npsTopCarouselLlTags.visibility = View.GONE
                    npsTopCarouselIvBadgeNew.visibility = View.GONE
                }
                root.setOnClickListener {
                    itemClick(item)
                }
            }
        }
    }
}
