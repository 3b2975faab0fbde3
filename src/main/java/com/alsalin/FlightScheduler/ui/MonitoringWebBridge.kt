/*
 * Receives calls from page JavaScript in the WebView and turns them into Compose state changes
 * that switch between the login form, the WebView and the scraped-flight preview. Parsed flights
 * replace the shared list and all start selected. Login results and login-required notices flip
 * the visibility flags. Captcha URLs and captured request bodies are stored for other code to
 * read. Toasts and most state updates are posted to the WebView's UI thread, because JavaScript
 * interface methods are called on a background thread.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * WebView JavaScript 接口：接收页面脚本回传的请求体、航班数据、验证码地址与登录结果。
 */
class MonitoringWebBridge(
    private val context: Context,
    private val capturedPayload: MutableState<String?>,
    private val scrapedFlights: SnapshotStateList<ScrapedFlight>,
    private val selectedFlightIds: MutableState<Set<String>>,
    private val isLoadingData: MutableState<Boolean>,
    private val showScrapedDataUI: MutableState<Boolean>,
    private val showWebView: MutableState<Boolean>,
    private val sessionData: MutableState<String?>,
    private val capturedToken: MutableState<String?>,
    private val captchaImageUrl: MutableState<String?>,
    private val loginErrorMessage: MutableState<String?>,
    private val showCustomLoginUI: MutableState<Boolean>,
    private val isLoggingIn: MutableState<Boolean>,
    private val webView: WebView
) {
    /** 页面脚本回传拦截到的请求体。 */
    @JavascriptInterface
    fun capturePayload(jsonBody: String) {
        capturedPayload.value = jsonBody
    }

    /** 页面脚本回传航班数据、会话数据与 token；在 UI 线程中更新列表并默认全选。 */
    @JavascriptInterface
    fun sendMonitoringData(flightJson: String, sessionJson: String?, token: String?) {
        // Parsing runs on the calling bridge thread before posting, so the UI thread only swaps in
        // the ready list.
        val flights = parseFlightScheduleJson(flightJson)
        webView.post {
            isLoadingData.value = false
            showScrapedDataUI.value = true
            showWebView.value = false
            // Clearing and then adding replaces the whole list rather than merging it, so flights
            // from an earlier load do not linger.
            scrapedFlights.clear()
            scrapedFlights.addAll(flights)
            sessionData.value = sessionJson
            capturedToken.value = token
            if (flights.isNotEmpty()) {
                // Every loaded flight starts selected, and duplicate ids collapse into one set
                // entry.
                selectedFlightIds.value = flights.map { it.id }.toSet()
                Toast.makeText(context, "已加载 ${flights.size} 条预览数据", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "页面加载完成，但未识别到数据", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 页面脚本回传验证码图片地址。 */
    @JavascriptInterface
    fun sendCaptchaSrc(src: String) {
        captchaImageUrl.value = src
    }

    /** 页面脚本回传登录结果：成功时切回 WebView，失败时保留登录界面并显示错误。 */
    @JavascriptInterface
    fun sendLoginResult(isSuccess: Boolean, errorMessage: String?) {
        if (isSuccess) {
            loginErrorMessage.value = null
            showCustomLoginUI.value = false
            showWebView.value = true
            isLoggingIn.value = false
            // The toast is shown through post because it must run on a thread with a Looper.
            webView.post {
                Toast.makeText(context, "登录成功！请进行筛选查询。", Toast.LENGTH_SHORT).show()
            }
        } else {
            loginErrorMessage.value = errorMessage
            showCustomLoginUI.value = true
            isLoggingIn.value = false
            webView.post {
                // A null errorMessage falls back to a fixed default text in the long toast.
                Toast.makeText(context, "登录失败: ${errorMessage ?: "未知错误"}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** 页面脚本通知需要登录：显示登录界面并隐藏 WebView。 */
    @JavascriptInterface
    fun notifyLoginRequired() {
        webView.post {
            showCustomLoginUI.value = true
            showWebView.value = false
            isLoadingData.value = false
        }
    }

    /** 页面脚本报告数据不完整时，以长提示显示其消息。 */
    @JavascriptInterface
    fun reportIncompleteData(message: String) {
        webView.post {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /** 页面脚本调用 logFromJs(message) 写入 logcat，用于调试。 */
    @JavascriptInterface
    fun logFromJs(message: String) {
        Log.d("WebViewJS", message)
    }
}
