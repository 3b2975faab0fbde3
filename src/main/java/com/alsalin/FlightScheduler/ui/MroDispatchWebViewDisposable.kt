/*
 * Returns a DisposableEffect result that destroys the given WebView when the effect is disposed,
 * such as on leaving composition.
 */
package com.alsalin.FlightScheduler.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

/**
 * MroDispatchWebViewDisposable - DisposableEffect result for MroDispatch composable
 */
fun MroDispatchWebViewDisposable(
    webView: WebView,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        webView.destroy()
    }
}
