/*
 * Image view whose drawing is clipped to a rounded rectangle through its outline, with a corner
 * radius given in dp and converted to pixels.
 */
package com.fendabex.adiscope.core.offerwall.adv.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView

/** 모서리가 둥근 이미지뷰 (8dp unless setRoundedCorner gives another radius in dp). */
class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {
    /**
     * Converted to pixels once at construction; at density 2.0 this gives 16 px.
     */
    private var radiusPx = 8 * resources.displayMetrics.density

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Reads the current size on every call, so the outline follows each resize.
                outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
            }
        }
        // Without this, the outline would only shape the shadow and would not clip the image.
        clipToOutline = true
    }

    fun setRoundedCorner(radius: Float) {
        radiusPx = radius * resources.displayMetrics.density
        // Asks the provider for the outline again so the new radius shows.
        invalidateOutline()
    }
}
