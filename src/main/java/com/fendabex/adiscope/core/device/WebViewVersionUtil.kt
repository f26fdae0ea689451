/*
 * Gathers the Chrome version from the default user agent, plus the current WebView provider's
 * package name and version. This happens once per process, and the values are exposed as volatile
 * static properties. collectOnce guards with the initialized flag and routes collection onto the
 * main looper. collect fills the properties and then sets isCollected, which readers can check
 * before relying on the values.
 */
package com.fendabex.adiscope.core.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebSettings
import androidx.webkit.WebViewCompat

/**
 * WebView 버전 정보를 메인 스레드에서 1회 수집한다.
 * - chromeVersion: WebSettings.getDefaultUserAgent의 Chrome/x.x.x.x 토큰
 * - WebViewPackage: WebViewCompat.getCurrentWebViewPackage().packageName
 */
object WebViewVersionUtil {

    private val CHROME_VERSION_PATTERN = Regex("Chrome/([\\d.]+)")

    /**
     * This flag is set before any collection work starts, so a later call returns at once even
     * while a posted collection is still pending.
     */
    @Volatile
    private var initialized = false
    @Volatile
    @JvmStatic
    var isCollected = false
        private set
    @Volatile
    @JvmStatic
    var chromeVersion: String? = null
        private set
    @Volatile
    @JvmStatic
    var webViewPackageName: String? = null
        private set
    @Volatile
    @JvmStatic
    var webViewVersionName: String? = null
        private set

    @JvmStatic
    fun collectOnce(context: Context?) {
        if (initialized) {
            return
        }
        initialized = true
        val appContext = context?.applicationContext
        // With no context there is nothing to query, so collect runs inline and only marks the
        // attempt as done. Callers off the main thread post the work to the main looper instead of
        // running it themselves.
        if (appContext == null || Looper.myLooper() == Looper.getMainLooper()) {
            collect(appContext)
        } else {
            Logger.w("WebViewVersionUtil", "collectOnce called off the main thread, deferring to main looper")
            Handler(Looper.getMainLooper()).post {
                collectOnMainThread(appContext)
            }
        }
    }

    private fun collectOnMainThread(context: Context) {
        collect(context)
    }

    private fun collect(context: Context?) {
        val start = SystemClock.elapsedRealtime()
        if (context != null) {
            try {
                val ua = WebSettings.getDefaultUserAgent(context)
                val parsed = ua?.let { CHROME_VERSION_PATTERN.find(it)?.groupValues?.getOrNull(1) }
                if (parsed != null) {
                    chromeVersion = parsed
                } else {
                    Logger.w("WebViewVersionUtil", "no Chrome token in ua : $ua")
                }
            } catch (t: Throwable) {
                Logger.e("WebViewVersionUtil", "getDefaultUserAgent fail : $t")
            }

            // Each lookup has its own catch, so a failed user agent read still lets the provider
            // package be read.
            try {
                val pkg = WebViewCompat.getCurrentWebViewPackage(context)
                if (pkg != null) {
                    webViewPackageName = pkg.packageName
                    webViewVersionName = pkg.versionName
                }
            } catch (t: Throwable) {
                Logger.e("WebViewVersionUtil", "getCurrentWebViewPackage fail : $t")
            }
        }

        // This is set even when the context was null or both lookups failed, so it means the
        // attempt finished, not that any values are present.
        isCollected = true
        val elapsed = SystemClock.elapsedRealtime() - start
        Logger.i(
            "WebViewVersionUtil",
            "collected in ${elapsed}ms, chromium=$chromeVersion, provider=$webViewPackageName, providerVersion=$webViewVersionName"
        )
    }
}
