/*
 * Hosts a WebView on the flight portal, puts a native login form in place of the portal's login
 * page, and lets the user pick scraped flights to import for monitoring. Scripts injected from the
 * WebViewClient hooks report back through the "Android" bridge, which receives the remembered
 * state holders declared at the top of MonitoringImportScreen. Compose reads those same holders to
 * decide which layer is shown: the page, a loading overlay, the login form or the results list. On
 * a login URL the hooks hide the page and watch for a captcha image. On a search URL they scroll
 * the page until the data ends or a timeout fires, then send flights, session and token through
 * the bridge. Import needs a selection, a portal cookie and a captured filter JSON, and it closes
 * the screen. MonitoringFlightCard draws one selectable row.
 */
package com.alsalin.FlightScheduler.ui

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.persistence.SecureCredentialsManager

/**
 * Screen-local palette shared by both composables below, so changing a value restyles the screen
 * and the cards together.
 */
private val LocalBackgroundLight = Color(0xFFF4F5F7); private val LocalSurfaceWhite = Color.White; private val LocalAviationBlue = Color(0xFF0052CC)
private val LocalAviationDarkBlue = Color(0xFF172B4D)
private val LocalTextSecondary = Color(0xFF5E6C84)

/**
 * The suppressions cover enabling JavaScript and adding the bridge in the WebView built below.
 * onImportAndMonitor receives, in order, the tasks, the token, the portal cookie, the filter JSON
 * and the session remark. isDebugMode keeps the page visible and swaps the loading and login
 * overlays for a status strip.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface", "ClickableViewAccessibility")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonitoringImportScreen(onDismiss: () -> Unit, onImportAndMonitor: (List<AircraftTask>, String, String, String, String) -> Unit, isDebugMode: Boolean) {
    val context = LocalContext.current
    // Runs on every recomposition but only in debuggable builds; the setting is process-wide and
    // allows remote inspection of the page.
    if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) WebView.setWebContentsDebuggingEnabled(true)
    val credentialsManager = remember { SecureCredentialsManager(context) }
    // Read once for the life of this composition and used only to prefill the login form, so
    // credentials saved on this screen appear only after it is reopened.
    val savedCreds = remember { credentialsManager.getCredentials("web_monitoring") }
    val currentUrl = remember { mutableStateOf("https://portal.example") }
    // Handed to the bridge as scrapedFlights; as a snapshot list, any change to it recomposes the
    // header count, the select-all state and the list.
    val capturedFlights = remember { mutableStateListOf<ScrapedFlight>() }
    // Selection is kept by flight id, not by index, and each change stores a new Set so the state
    // holder sees a new value.
    val selectedFlights = remember { mutableStateOf(setOf<String>()) }
    // Token, remark and filter JSON go to the bridge as capturedToken, sessionData and
    // capturedPayload. Only the filter JSON is required for import; the other two fall back to
    // empty strings.
    val capturedToken = remember { mutableStateOf<String?>(null) }
    val capturedRemark = remember { mutableStateOf<String?>(null) }
    val capturedFilterJson = remember { mutableStateOf<String?>(null) }
    // Set by any navigation hook that sees "/login" in the URL; while it is true and debug mode is
    // off, the native form covers the page.
    val showCustomLoginUI = remember { mutableStateOf(false) }
    val captchaSrc = remember { mutableStateOf<String?>(null) }
    val loginError = remember { mutableStateOf<String?>(null) }
    // This file only ever sets it to true, when Login is tapped; it is also passed to the bridge
    // as isLoggingIn.
    val isLoggingIn = remember { mutableStateOf(false) }
    val isLoadingData = remember { mutableStateOf(false) }
    val isResultsListVisible = remember { mutableStateOf(false) }
    val isWebViewVisible = remember { mutableStateOf(true) }

    // Built once and remembered so the loaded page, its session and the bridge survive
    // recomposition; AndroidView reuses this instance, and the dispose effect below destroys it.
    val webView = remember { WebView(context).apply {
        // JavaScript is required for the interceptor, captcha, scroll and login scripts and for
        // every bridge call; DOM storage lets the page keep its web storage.
        settings.javaScriptEnabled = true; settings.domStorageEnabled = true
        // Replaces the WebView's default mobile user agent with a fixed desktop string for every
        // request from this view.
        settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        // 网页脚本通过 "Android" 对象回传筛选条件、航班数据和验证码
        // MonitoringWebBridge holds every method the page scripts call: capturePayload (the
        // filter JSON of the flight-data query), sendMonitoringData, sendCaptchaSrc,
        // sendLoginResult and notifyLoginRequired.
        addJavascriptInterface(MonitoringWebBridge(context = context, capturedPayload = capturedFilterJson, scrapedFlights = capturedFlights, selectedFlightIds = selectedFlights, isLoadingData = isLoadingData, showScrapedDataUI = isResultsListVisible, showWebView = isWebViewVisible, sessionData = capturedRemark, capturedToken = capturedToken, captchaImageUrl = captchaSrc, loginErrorMessage = loginError, showCustomLoginUI = showCustomLoginUI, isLoggingIn = isLoggingIn, webView = this), "Android")
        // Three hooks apply the same "/login" rule (show the form, hide the page, stop the loading
        // overlay) because history changes that do not reload the page reach
        // doUpdateVisitedHistory but not onPageStarted.
        webViewClient = object : WebViewClient() {
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) { super.doUpdateVisitedHistory(view, url, isReload); currentUrl.value = url ?: ""; if (url?.contains("/login") == true) { showCustomLoginUI.value = true; isWebViewVisible.value = false; isLoadingData.value = false } }
            // Returning false lets the WebView load every URL itself, the login page included; the
            // check only switches the overlays.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean { if (request?.url.toString().contains("/login")) { showCustomLoginUI.value = true; isWebViewVisible.value = false; isLoadingData.value = false }; return false }
            // The interceptor is injected at start and again at finish, since a new document loses
            // the scripts of the previous one. A "/search" URL turns on the loading overlay; a URL
            // matching neither path only hides the form.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) { super.onPageStarted(view, url, favicon); currentUrl.value = url ?: ""; view?.evaluateJavascript(getXhrInterceptorScript(), null); if (url?.contains("/login") == true) { showCustomLoginUI.value = true; isWebViewVisible.value = false; isLoadingData.value = false } else if (url?.contains("/search") == true) { isLoadingData.value = true; isWebViewVisible.value = true; showCustomLoginUI.value = false } else showCustomLoginUI.value = false }
            // The login script sends the captcha src only when it is a base64 data URL that
            // differs from the last one sent, so each refresh reaches the form once. The search
            // script scrolls to the bottom every 1500 ms until the page text holds the end-of-data
            // message. hasFinished makes the 40000 ms timeout and the scroll loop extract only
            // once. For example, if the message shows on the fourth poll, the flights are sent
            // after about 6 s and the timeout is cleared. A failed extraction sends '[]' with null
            // session and token.
            override fun onPageFinished(view: WebView?, url: String?) { super.onPageFinished(view, url); view?.evaluateJavascript(getXhrInterceptorScript(), null); if (url?.contains("/login") == true) { showCustomLoginUI.value = true; isWebViewVisible.value = false; view?.evaluateJavascript("""
                            (function() {
                                const CAPTCHA_SELECTOR = '.login-code img';
                                let lastSentSrc = '';
                                function checkForCaptchaAndSend() {
                                    const img = document.querySelector(CAPTCHA_SELECTOR);
                                    if (img && img.src && img.src.includes('base64,') && img.src !== lastSentSrc) {
                                        lastSentSrc = img.src;
                                        Android.sendCaptchaSrc(img.src);
                                    }
                                }
                                checkForCaptchaAndSend();
                                new MutationObserver(() => checkForCaptchaAndSend()).observe(document.body, {childList: true, subtree: true, attributes: true});
                            })();
                        """, null) }
            else if (url?.contains("/search") == true) { val script = """
                            (function() {
                                const POLLING_INTERVAL = 1500;
                                const MASTER_TIMEOUT = 40000;
                                let hasFinished = false;
                                let timeoutHandle = null;

                                function finalScrapeAndSend() {
                                    if (hasFinished) return;
                                    hasFinished = true;
                                    if(timeoutHandle) clearTimeout(timeoutHandle);
                                    try {
                                        let result = (function() { ${getFlightAndSessionExtractionLogic()} })();
                                        Android.sendMonitoringData(JSON.stringify(result.flights), result.session, result.token);
                                    } catch (e) { Android.sendMonitoringData('[]', null, null); }
                                }
                                
                                function checkScroll() {
                                    if (document.body.innerText.includes('没有更多的数据')) {
                                        finalScrapeAndSend();
                                    } else {
                                        window.scrollTo(0, document.body.scrollHeight);
                                        setTimeout(checkScroll, POLLING_INTERVAL);
                                    }
                                }
                                checkScroll();
                                
                                timeoutHandle = setTimeout(() => {
                                    if (!hasFinished) finalScrapeAndSend();
                                }, MASTER_TIMEOUT);
                            })();
                        """; view?.evaluateJavascript(script, null) } } }
            // The first load sits inside the remember block after the client and bridge are set,
            // so it runs once per screen instance and its first page already reaches the hooks.
            loadUrl("https://portal.example") } }
    // The WebView is removed from its parent before destroy, so it is destroyed detached when the
    // screen leaves composition.
    DisposableEffect(Unit) { onDispose { val parent = webView.parent as? ViewGroup; parent?.removeAllViews(); webView.destroy() } }
    // Select-all and Import appear only while the results list is shown and not empty. allSelected
    // compares set size with list size: with 5 flights and 5 ids selected, a tap clears the set;
    // with 3 selected, it selects all 5 ids. Import is enabled only with a non-empty selection.
    // Selected rows whose toAircraftTask returns null are dropped, and a missing cookie shows the
    // same "select tasks" toast as an empty selection.
    Scaffold(topBar = { Surface(shadowElevation = 3.dp) { TopAppBar(title = { Text("从网页导入监控", fontSize = 16.sp, fontWeight = FontWeight.Bold) }, navigationIcon = { IconButton(onClick = onDismiss) { Icon(Icons.Default.ArrowBackIosNew, "返回", tint = LocalAviationDarkBlue) } }, actions = { if (isResultsListVisible.value && capturedFlights.isNotEmpty()) { val allSelected = capturedFlights.isNotEmpty() && selectedFlights.value.size == capturedFlights.size; Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { selectedFlights.value = if (allSelected) setOf() else capturedFlights.map { it.id }.toSet() }.padding(horizontal = 4.dp)) { Checkbox(checked = allSelected, onCheckedChange = null, modifier = Modifier.size(32.dp)); Text("全选", color = LocalAviationBlue, fontSize = 14.sp) }; Spacer(Modifier.width(8.dp)); Button(onClick = {
                val flightsToImport = capturedFlights.filter { selectedFlights.value.contains(it.id) }.mapNotNull { it.toAircraftTask() }; val cookie = CookieManager.getInstance().getCookie("https://portal.example")
                // 必须已捕获筛选条件 filterJson 才能导入
                if (flightsToImport.isNotEmpty() && cookie != null) {
                    // return@Button leaves only the click handler, so nothing is imported and the
                    // screen stays open; the toast asks the user to press Query on the page first.
                    if (capturedFilterJson.value == null) { Toast.makeText(context, "未捕获到筛选条件，请先在网页点击【查询】。", Toast.LENGTH_LONG).show(); return@Button }
                    // The non-null assertion relies on the check just above it.
                    onImportAndMonitor(flightsToImport, capturedToken.value ?: "", cookie, capturedFilterJson.value!!, capturedRemark.value ?: "")
                    // onDismiss follows right after the callback, and leaving composition then
                    // destroys the WebView through the dispose effect.
                    Toast.makeText(context, "成功导入！", Toast.LENGTH_LONG).show(); onDismiss()
                } else Toast.makeText(context, "请选择任务", Toast.LENGTH_SHORT).show() }, modifier = Modifier.height(36.dp), enabled = selectedFlights.value.isNotEmpty(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = LocalAviationBlue)) { Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("导入", fontSize = 13.sp, fontWeight = FontWeight.Bold) }; Spacer(Modifier.width(8.dp)) } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = LocalSurfaceWhite)) } },
        containerColor = LocalBackgroundLight) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The page shows only when no overlay is active, and debug mode forces it on. For
            // example, isLoadingData true with debug off gives false, so the page is drawn at
            // alpha 0 and is INVISIBLE.
            val isWebViewReallyVisible = (!showCustomLoginUI.value && !isResultsListVisible.value && !isLoadingData.value) || isDebugMode
            // Both alpha and View visibility follow the flag; INVISIBLE keeps the view's size in
            // the layout, unlike GONE.
            AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize().alpha(if (isWebViewReallyVisible) 1f else 0f), update = { view -> view.visibility = if (isWebViewReallyVisible) View.VISIBLE else View.INVISIBLE })
            // Drawn after the WebView inside the Box, so its opaque background hides the page
            // during extraction.
            if (isLoadingData.value && !isDebugMode) Box(modifier = Modifier.fillMaxSize().background(LocalSurfaceWhite), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(color = LocalAviationBlue); Spacer(Modifier.height(16.dp)); Text("正在从网页提取数据...", color = LocalTextSecondary, fontSize = 14.sp) } }
            // The form is prefilled from the saved credentials and returns username, password,
            // captcha text and the remember flag. The second callback clicks the page's captcha
            // image to request a new one, which the login observer then sends back.
            if (showCustomLoginUI.value && !isDebugMode) { CustomLoginInputScreen(captchaSrc.value, loginError.value, isLoggingIn.value, savedCreds.username, savedCreds.password, savedCreds.rememberMe, { u, p, c, rem ->
                    // 点击登录后立即显示进度，并清除上次的错误信息
                    isLoggingIn.value = true; loginError.value = null
                    // Unchecking remember deletes the entry stored under the same key, so the next
                    // prefill is empty.
                    if (rem) credentialsManager.saveCredentials("web_monitoring", SecureCredentialsManager.Credentials(username = u, password = p, rememberMe = true)) else credentialsManager.clearCredentials("web_monitoring")
                    // The login runs inside the page. Its outcome comes back through the
                    // bridge's sendLoginResult and the navigation hooks, not through this call.
                    webView.evaluateJavascript(getLoginScript(u, p, c), null)
                }, { webView.evaluateJavascript("document.querySelector('.login-code img').click()", null) }) }
            // Drawn after the page and the overlays, so the list covers them; it still shows in
            // debug mode.
            if (isResultsListVisible.value) {
                // The badge tells the user whether a filter JSON was captured, which decides if
                // Import gets past its filter check.
                Column(modifier = Modifier.fillMaxSize().background(LocalBackgroundLight).padding(16.dp)) { Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text("识别结果 (${capturedFlights.size})", fontWeight = FontWeight.Bold, color = LocalAviationDarkBlue); if (capturedFilterJson.value != null) { Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFE8F5E9)) { Text("✅ 已捕获", modifier = Modifier.padding(6.dp, 2.dp), fontSize = 10.sp, color = Color(0xFFD97706)) } } else Text("⚠️未点查询", color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                    // Items are keyed by flight id. A tap copies the current selection, toggles
                    // this id and stores the new set.
                    LazyColumn(modifier = Modifier.weight(1f)) { items(capturedFlights.size, key = { capturedFlights[it].id }) { index -> val flight = capturedFlights[index]; val isSelected = selectedFlights.value.contains(flight.id); MonitoringFlightCard(flight, isSelected) { val current = selectedFlights.value.toMutableSet(); if (isSelected) current.remove(flight.id) else current.add(flight.id); selectedFlights.value = current } } }
                }
            }
            // In debug mode this bottom strip takes the place of the overlays; it reports waiting
            // for login when the login flag is set, and loading otherwise.
            if (isDebugMode && (isLoadingData.value || showCustomLoginUI.value)) Box(modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).background(Color.Black.copy(alpha = 0.7f)).padding(8.dp)) { Text("调试模式: ${if (showCustomLoginUI.value) "等待登录" else "正在加载数据..."}", color = Color.White, modifier = Modifier.align(Alignment.Center)) }
        } } }

/**
 * The whole card and its checkbox both call onToggle, and a selected card gets a 2 dp blue border.
 * The gate chip is always shown, while the aircraft type chip appears only when that text is not
 * blank.
 */
@Composable internal fun MonitoringFlightCard(flight: ScrapedFlight, isSelected: Boolean, onToggle: () -> Unit) { Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onToggle() }, shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = LocalSurfaceWhite), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp), border = if (isSelected) BorderStroke(2.dp, LocalAviationBlue) else null) { Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = isSelected, onCheckedChange = { onToggle() }, colors = CheckboxDefaults.colors(checkedColor = LocalAviationBlue)); Spacer(Modifier.width(8.dp)); Column(Modifier.weight(1f)) { Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Flight, null, modifier = Modifier.size(16.dp), tint = LocalAviationBlue); Spacer(Modifier.width(4.dp)); Text("${flight.tailNumber} / ${flight.flightNumber}", color = LocalAviationDarkBlue, fontSize = 16.sp, fontWeight = FontWeight.Bold) }; Spacer(Modifier.height(6.dp)); Row(verticalAlignment = Alignment.CenterVertically) { Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFE3F2FD)) { Text("机位: ${flight.gate}", modifier = Modifier.padding(6.dp, 2.dp), color = LocalAviationBlue, fontSize = 11.sp, fontWeight = FontWeight.Medium) } ; if(flight.aircraftType.isNotBlank()) { Spacer(Modifier.width(6.dp)); Surface(shape = RoundedCornerShape(4.dp), color = LocalBackgroundLight) { Text(flight.aircraftType, modifier = Modifier.padding(6.dp, 2.dp), color = LocalTextSecondary, fontSize = 11.sp) } } }; Spacer(Modifier.height(4.dp)); Text("${flight.departureAirport} → ${flight.arrivalAirport}  |  ${flight.etdEta}", color = LocalTextSecondary, fontSize = 12.sp) } } } }
