/*
 * Holds a width and a height and compares them by value, as a Kotlin data class.
 */
package com.fendabex.adiscope.core.image

data class ImageSize(val width: Int, val height: Int)
