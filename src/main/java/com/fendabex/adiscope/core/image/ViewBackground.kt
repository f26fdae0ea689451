package com.fendabex.adiscope.core.image

import android.graphics.drawable.GradientDrawable
import android.view.View

/** A solid background with rounded corners; radius in dp. */
fun View.setBackgroundWithRadius(radius: Float, color: Int) {
    background = GradientDrawable().apply {
        cornerRadius = radius * resources.displayMetrics.density
        setColor(color)
    }
}
