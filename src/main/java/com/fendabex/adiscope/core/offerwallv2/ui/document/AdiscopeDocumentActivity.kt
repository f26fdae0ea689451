/*
 * Opens the unit's help page in a WebView under a toolbar, all built in code. The URL is made from
 * the session's base URL and the UNIT_ID extra. The session's Authorization header is added only
 * when the session has one.
 */
package com.fendabex.adiscope.core.offerwallv2.ui.document

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fendabex.adiscope.core.session.AdiscopeSession
import com.fendabex.adiscope.core.theme.ThemeColors
import com.fendabex.adiscope.sdk.R

/**
 * 오퍼월 도움말 (FAQ): the unit's help page from the ad server (UNIT_ID), under a toolbar in the
 * theme colour. The page is asked for with the session's authorization.
 */
class AdiscopeDocumentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = Toolbar(this).apply {
            setBackgroundColor(ThemeColors.themeColor)
            title = getString(R.string.nps_offerwall_v2_menu_document)
            setTitleTextColor(getColor(R.color.nps_common100))
        }
        // With a WebViewClient set, links the page opens load inside this view instead of leaving
        // for a browser.
        val webView = WebView(this).apply { webViewClient = WebViewClient() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            // A height of 0 with weight 1 lets the page fill all the space under the toolbar.
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // The toolbar becomes the action bar, so its up arrow arrives as android.R.id.home in
        // onOptionsItemSelected.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.nps_selector_ic_chevron_left)

        val session = AdiscopeSession.getInstance()
        val url = session.baseUrl + "/v2/offerwall/" + intent.getStringExtra("UNIT_ID") + "/document"
        // With no authorization the map is empty and the page is requested without extra headers.
        webView.loadUrl(url, session.authorization?.let { mapOf("Authorization" to it) } ?: emptyMap())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
