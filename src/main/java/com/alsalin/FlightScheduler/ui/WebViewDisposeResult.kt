/*
 * Destroys the wrapped WebView when the owning DisposableEffect is disposed, so the WebView must
 * not be used afterwards.
 */
package com.alsalin.FlightScheduler.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

// 结果回调包装类 — 用于清理 WebView
class WebViewDisposeResult(
    private val webView: WebView
) : DisposableEffectResult {
    override fun dispose() {
        webView.destroy()
    }
}
