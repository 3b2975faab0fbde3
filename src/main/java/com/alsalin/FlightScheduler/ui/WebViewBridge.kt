/*
 * Receives callbacks from JavaScript running in the WebView and writes their results into Compose
 * state owned by the caller. Scraped schedule JSON is parsed, and then the flight list, the
 * loading and data-view flags and the selection are replaced on the UI thread via post. Login
 * callbacks drive the captcha, error, login-form and attempting-login flags. A login-required
 * notice hides the data view and shows the login form. Log messages from the script go to Logcat.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class WebViewBridge(
    private val webView: WebView,
    private val scrapedFlights: SnapshotStateList<ScrapedFlight>,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val showDataUI: MutableState<Boolean>,
    private val selectedFlightIds: MutableState<Set<String>>,
    private val currentUrl: MutableState<String>,
    private val captchaSrcState: MutableState<String?>,
    private val loginErrorState: MutableState<String?>,
    private val showLoginUIState: MutableState<Boolean>,
    private val isAttemptingLoginState: MutableState<Boolean>,
    ) {

    // --- JavascriptInterface 回调 ---
    /**
     * 由注入的JavaScript在提取完飞行计划后调用。
     * @param jsonString 包含飞行计划的JSON字符串。
     */
    @JavascriptInterface
    fun sendHtml(jsonString: String) {
        // Parsing happens before posting, so only the finished list is handed to the UI thread.
        val scrapedFlightList = parseFlightScheduleJson(jsonString)
        // 切换回UI线程以安全地修改UI状态。
        webView.post {
            isLoading.value = false
            // Clearing first makes each callback replace the previous results instead of appending
            // duplicates.
            scrapedFlights.clear()
            scrapedFlights.addAll(scrapedFlightList)
            showDataUI.value = true

            if (scrapedFlightList.isNotEmpty()) {
                // 默认选中全部记录
                selectedFlightIds.value = scrapedFlightList.map { it.id }.toSet()
                Toast.makeText(context, "已从网页加载 ${scrapedFlightList.size} 条任务", Toast.LENGTH_SHORT).show()
            } else {
                // Empty results also clear any earlier selection, so no stale ids stay selected.
                selectedFlightIds.value = emptySet()
                // 仅当URL包含 "/search" 时才提示用户
                if (currentUrl.value.contains("/search")) {
                    Toast.makeText(context, "页面加载完成，但未找到有效任务数据", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 存储从网页获取的验证码图片URL。
     * @param src 验证码图片的URL。
     */
    @JavascriptInterface
    fun sendCaptchaSrc(src: String) {
        // Each call overwrites the previous captcha URL.
        captchaSrcState.value = src
    }

    /**
     * JS在尝试登录后调用此方法以通知结果。
     * @param isSuccess 登录是否成功。
     * @param errorMessage 登录失败时的错误消息。
     */
    @JavascriptInterface
    fun sendLoginResult(isSuccess: Boolean, errorMessage: String?) {
        if (isSuccess) {
            loginErrorState.value = null
            showLoginUIState.value = false // 登录成功，隐藏登录UI
            isAttemptingLoginState.value = false // 结束登录尝试状态
            webView.post { Toast.makeText(context, "登录成功！", Toast.LENGTH_SHORT).show() }
        } else {
            // The login form's visibility is left unchanged on failure. A null errorMessage clears
            // loginErrorState, and only the toast substitutes fallback text.
            loginErrorState.value = errorMessage
            isAttemptingLoginState.value = false // 结束登录尝试状态
            webView.post { Toast.makeText(context, "登录失败: ${errorMessage ?: "未知错误"}", Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * JS检测到需要登录时调用。
     * 此方法向UI发出信号以显示登录界面。
     */
    @JavascriptInterface
    fun notifyLoginRequired() {
        webView.post {
            showLoginUIState.value = true
            isLoading.value = false // 停止主加载指示器
            showDataUI.value = false // 隐藏可能部分加载的数据
        }
    }

    /**
     * 从注入的JavaScript转发日志到Android日志系统。
     * 这在调试WebView内部行为时很有用。
     * @param message 要记录的日志消息。
     */
    @JavascriptInterface
    fun logFromJs(message: String) {
        Log.d("WebViewJS (WebScraper)", message)
    }
}
