package com.fendabex.adiscope.core.offerwallv2.ui.base

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fendabex.adiscope.core.viewmodel.BaseViewModel

/**
 * 오퍼월 v2 화면 공통. Subclasses inflate their binding after super.onCreate and then call
 * applyTheme themselves.
 */
abstract class BaseActivity<VM : BaseViewModel> : AppCompatActivity() {
    abstract val viewModel: VM

    open fun applyTheme() {
    }

    open fun setupActionBar() {
    }

    /** The status bar takes the theme colour, like the toolbar under it. */
    fun setStatusBarColor(color: Int, toolbar: Toolbar) {
        @Suppress("DEPRECATION")
        window.statusBarColor = color
        toolbar.setBackgroundColor(color)
    }

    fun applyToolbarTheme(color: Int, toolbar: Toolbar) = setStatusBarColor(color, toolbar)
}
