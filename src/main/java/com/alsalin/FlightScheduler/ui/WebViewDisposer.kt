package com.alsalin.FlightScheduler.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

/**
 * 一个简单的类，用于在组合离开时销毁 WebView。
 * @param webView 需要被销毁的 WebView 实例。
 */
private class WebViewDisposer(private val webView: WebView) : DisposableEffectResult {
    /**
     * Called when the composition leaves; the WebView cannot be reused afterwards.
     */
    override fun dispose() {
        webView.destroy()
    }
}
