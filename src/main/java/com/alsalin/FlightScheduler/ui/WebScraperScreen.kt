/*
 * Shows a flight-operations portal in an embedded WebView and turns its pages into a native flow.
 * Login pages get a native login form, search pages are scrolled and scraped behind a loading
 * screen, and scraped flights appear as a selectable list that can be imported as tasks. The
 * WebViewClient checks whether the URL contains "/login" or "/search", sets the overlay flags and
 * injects scripts. Those scripts report back through the "Android" bridge, which is handed the
 * same MutableState objects the UI reads. The WebView stays composed and hidden under the overlays
 * so the page keeps running, and WebImportFlightCard draws one row of the result list.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
 * The palette is shared by the screen and the card and is file-private, so these names cannot
 * clash with colours declared in other files.
 */
private val LocalAviationBlue = Color(0xFF0052CC)
private val LocalAviationDarkBlue = Color(0xFF172B4D)
private val LocalSurfaceWhite = Color(0xFFFFFFFF)
private val LocalBackgroundLight = Color(0xFFF4F5F7)
private val LocalTextSecondary = Color(0xFF5E6C84)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebScraperScreen(
    onDismiss: () -> Unit,
    onImportTasks: (List<AircraftTask>) -> Unit,
    isDebugMode: Boolean
) {
    val context = LocalContext.current
    // Remote debugging of page content is switched on only for debuggable builds. The static call
    // sets a process-wide flag for every WebView and runs again on each recomposition.
    if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
        WebView.setWebContentsDebuggingEnabled(true)
    }

    val credentialsManager = remember { SecureCredentialsManager(context) }
    // Stored credentials are read once, on first composition, under the "web_scraper" key. Later
    // saves in onLoginSubmit don't change these prefill values while the screen stays composed.
    val loginCredentials = remember { credentialsManager.getCredentials("web_scraper") }

    // The states the bridge writes are held as MutableState objects and read through delegates.
    val currentUrlState = remember { mutableStateOf("https://portal.flight-ops.example") }
    var currentUrl by currentUrlState

    val showScrapedDataUIState = remember { mutableStateOf(false) }
    var showScrapedDataUI by showScrapedDataUIState
    val scrapedFlights = remember { mutableStateListOf<ScrapedFlight>() }
    // Selection is a set of flight ids that is replaced as a whole on every change, because
    // assigning a new set is what notifies Compose. The import button filters by membership, so
    // ids with no matching flight are simply ignored.
    val selectedFlights = remember { mutableStateOf(setOf<String>()) }

    val showCustomLoginUIState = remember { mutableStateOf(false) }
    var showCustomLoginUI by showCustomLoginUIState
    val captchaBase64State = remember { mutableStateOf<String?>(null) }
    var captchaBase64 by captchaBase64State
    val loginErrorState = remember { mutableStateOf<String?>(null) }
    var loginError by loginErrorState
    val loginFormSubmittedState = remember { mutableStateOf(false) }
    // This is set true when the form is submitted. It is shown to the form as isFormSubmitted and
    // shared with the bridge as isAttemptingLoginState.
    var loginFormSubmitted by loginFormSubmittedState

    val isLoadingDataState = remember { mutableStateOf(false) }
    var isLoadingData by isLoadingDataState
    
    // The WebView is built once and remembered, so the loaded page and its injected scripts
    // survive recompositions and overlay changes. The same instance is handed to AndroidView below
    // and destroyed by the DisposableEffect.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            // The portal receives a fixed desktop browser user-agent string instead of the WebView
            // default.
            settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

            // 页面脚本通过 "Android" 对象回传数据
            // WebViewBridge holds every method the page scripts call (sendHtml, sendCaptchaSrc,
            // sendLoginResult, notifyLoginRequired). The login error it stores is shown as
            // loginError by the login form.
            addJavascriptInterface(
                WebViewBridge(
                    webView = this,
                    scrapedFlights = scrapedFlights,
                    context = context,
                    isLoading = isLoadingDataState,
                    showDataUI = showScrapedDataUIState,
                    selectedFlightIds = selectedFlights,
                    currentUrl = currentUrlState,
                    captchaSrcState = captchaBase64State,
                    loginErrorState = loginErrorState,
                    showLoginUIState = showCustomLoginUIState,
                    isAttemptingLoginState = loginFormSubmittedState
                ), "Android"
            )

            // Navigation is turned into UI state. Any URL containing "/login" raises the native
            // login form and hides both the loading screen and the results.
            webViewClient = object : WebViewClient() {
                // This hook catches URL changes that don't start a new page load, such as history
                // updates made by page script, which onPageStarted would not see.
                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                    super.doUpdateVisitedHistory(view, url, isReload)
                    currentUrl = url ?: ""
                    if (url?.contains("/login") == true) { showCustomLoginUI = true; isLoadingData = false; showScrapedDataUI = false }
                }
                // Returning false lets the WebView load every URL itself. The check only raises
                // the login overlay as soon as a login URL is requested.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    if ("${request?.url}".contains("/login")) { showCustomLoginUI = true; isLoadingData = false; showScrapedDataUI = false }
                    return false
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)

                    // A new page doesn't keep scripts from the previous one, so the interceptor
                    // script is evaluated again at every page start.
                    currentUrl = url ?: ""

                    // 注入 XHR 拦截器
                    view?.evaluateJavascript(getXhrInterceptorScript(), null)

                    // "/login" is tested before "/search", so a URL containing both shows the
                    // login form. A search page covers everything with the loading screen and
                    // drops any old captcha. Any other page clears all overlays so the WebView
                    // itself is shown.
                    when {
                        url?.contains("/login") == true -> {
                            showCustomLoginUI = true
                            showScrapedDataUI = false
                            isLoadingData = false
                        }
                        url?.contains("/search") == true -> {
                            isLoadingData = true
                            showCustomLoginUI = false
                            showScrapedDataUI = false
                            captchaBase64 = null
                        }
                        else -> {
                            showCustomLoginUI = false
                            showScrapedDataUI = false
                            isLoadingData = false
                            captchaBase64 = null
                        }
                    }
                }

                // Scripts that read the DOM are injected here, after the page has finished
                // loading, with one script for login pages and one for search pages.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    currentUrl = url ?: ""

                    if (url?.contains("/login") == true) {
                        showCustomLoginUI = true
                        // The injected script sends the captcha image's src only when it contains
                        // "base64," and differs from the last src sent. A MutationObserver on the
                        // whole body then repeats the check on every change. A refreshed captcha
                        // is therefore forwarded once per new image, and repeated mutations don't
                        // resend the same one.
                        val captchaSelector = ".login-code img"
                        view?.evaluateJavascript(
                            """
                           (function() {
                                const CAPTCHA_SELECTOR = '${captchaSelector}';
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
                        """, null
                        )
                    } else if (url?.contains("/search") == true) {
                                // Every 1500 ms the script scrolls to the bottom until the page
                                // text contains the end-of-list message; the master timeout fires
                                // after 40000 ms, about 26 polls. The extraction logic is inlined
                                // as a function body, and its return value is sent as JSON through
                                // sendHtml. hasFinished lets only the first of the two paths send,
                                // and an exception sends "[]", so an error still produces a reply.
                                val scrapeScript = """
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
                                        let dataArray = (function() { ${getFlightOnlyExtractionLogic()} })();
                                        Android.sendHtml(JSON.stringify(dataArray));
                                    } catch (e) {
                                        Android.sendHtml('[]');
                                    }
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
                                    finalScrapeAndSend();
                                }, MASTER_TIMEOUT);
                            })();
                        """
                        view?.evaluateJavascript(scrapeScript, null)
                    }
                }
            }
            // This first load runs inside remember, so it happens once per screen instance and not
            // on recomposition.
            loadUrl("https://portal.flight-ops.example")
        }
    }

    // The WebView is destroyed when the screen leaves composition. Because the remembered instance
    // is never rebuilt, nothing may use it after this.
    DisposableEffect(Unit) {
        onDispose { webView.destroy() }
    }

    Scaffold(
        containerColor = LocalBackgroundLight,
        topBar = {
            Surface(shadowElevation = 3.dp) {
                TopAppBar(
                    title = {
                        Text("导入航班", color = LocalAviationDarkBlue, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Default.ArrowBack, "返回", tint = Color.Gray)
                        }
                    },
                    actions = {
                        if (showScrapedDataUI && scrapedFlights.isNotEmpty()) {
                            // allSelected compares counts. With 3 flights and 3 selected ids, a
                            // tap clears the selection; with 2 of 3 selected, a tap selects all
                            // three ids.
                            val allSelected = scrapedFlights.isNotEmpty() && selectedFlights.value.size == scrapedFlights.size
                            // The whole row is the tap target and shows no ripple. The Checkbox
                            // has a null onCheckedChange, so it only displays state and leaves
                            // taps to the row.
                            Row(
                                modifier = Modifier
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) {
                                        selectedFlights.value = if (allSelected) emptySet() else scrapedFlights.map { it.id }.toSet()
                                    }
                                    .padding(horizontal = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Checkbox(
                                    checked = allSelected,
                                    onCheckedChange = null,
                                    modifier = Modifier.size(32.dp)
                                )
                                Text(
                                    "全选",
                                    color = LocalAviationBlue,
                                    fontSize = 14.sp
                                )
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            // Selected flights are converted in list order, and mapNotNull drops
                            // any whose conversion returns null. Only convertible flights are
                            // imported and counted. The button stays disabled while the selection
                            // set is empty.
                            Button(
                                onClick = {
                                    val selectedTasks = scrapedFlights
                                        .filter { it.id in selectedFlights.value }
                                        .mapNotNull { it.toAircraftTask() }
                                    if (selectedTasks.isNotEmpty()) {
                                        // On success the tasks go to the caller, a toast shows the
                                        // count, and the screen dismisses itself. If nothing
                                        // converts, the screen stays open with a prompt to pick
                                        // valid tasks.
                                        onImportTasks(selectedTasks)
                                        Toast.makeText(context, "已导入 ${selectedTasks.size} 条任务", Toast.LENGTH_SHORT).show()
                                        onDismiss()
                                    } else {
                                        Toast.makeText(context, "请选择有效任务", Toast.LENGTH_SHORT).show()
                                    }
                                },
                                modifier = Modifier.height(36.dp),
                                enabled = selectedFlights.value.isNotEmpty(),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = LocalAviationBlue)
                            ) { Text("导入") }
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = LocalSurfaceWhite
                    )
                )
            }
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {

            // WebView 仅在没有覆盖界面或调试模式下可见
            val isWebViewVisible = (!showCustomLoginUI && !showScrapedDataUI && !isLoadingData) || isDebugMode
            // The WebView stays in the composition even when it is covered. Alpha 0 plus
            // View.INVISIBLE hides it but keeps it laid out, so the page's scripts go on loading,
            // scrolling and reporting. Debug mode forces it visible.
            AndroidView(
                factory = { webView },
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(if (isWebViewVisible) 1f else 0f),
                update = { view ->
                    view.visibility = if (isWebViewVisible) View.VISIBLE else View.INVISIBLE
                }
            )

            // In debug mode the loading cover is skipped, so the page can be watched while it
            // scrolls.
            if (isLoadingData && !isDebugMode) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(LocalSurfaceWhite),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = LocalAviationBlue)
                        Spacer(modifier = Modifier.height(16.dp))
                        Text("正在抓取表格数据...", color = LocalTextSecondary, fontSize = 14.sp)
                    }
                }
            }

            if (showCustomLoginUI && !isDebugMode) {
                // Submitting clears the previous error and marks the form as submitted before the
                // login script runs. With rememberMe the credentials are stored; otherwise any
                // stored ones are removed, so an unticked box also forgets earlier credentials.
                // Refreshing clicks the captcha image in the page, and the captcha watcher
                // injected on page finish then forwards the new image.
                CustomLoginInputScreen(
                    captchaBase64 = captchaBase64,
                    loginError = loginError,
                    isFormSubmitted = loginFormSubmitted,
                    initialUsername = loginCredentials.username,
                    initialPassword = loginCredentials.password,
                    initialRememberMe = loginCredentials.rememberMe,
                    // 登录提交
                    onLoginSubmit = { username, password, captcha, rememberMe ->
                        loginError = null
                        loginFormSubmitted = true
                        if (rememberMe) {
                            credentialsManager.saveCredentials(
                                "web_scraper",
                                SecureCredentialsManager.Credentials(username, password, true)
                            )
                        } else {
                            credentialsManager.clearCredentials("web_scraper")
                        }
                        webView.evaluateJavascript(getLoginScript(username, password, captcha), null)
                    },
                    // 刷新验证码
                    onCaptchaRefresh = {
                        val captchaSelector = ".login-code img"
                        val script = """(function(){const img=document.querySelector('$captchaSelector'); if(img) img.click();})();"""
                        webView.evaluateJavascript(script, null)
                    })
            }

            // Unlike the loading and login overlays, the results overlay also shows in debug mode.
            // An empty result shows a hint to search again.
            if (showScrapedDataUI) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(LocalBackgroundLight)
                        .padding(16.dp)
                ) {
                    if (scrapedFlights.isNotEmpty()) {
                        Text(
                            "识别结果 (${scrapedFlights.size})",
                            modifier = Modifier.padding(bottom = 8.dp),
                            color = LocalAviationDarkBlue,
                            fontWeight = FontWeight.Bold
                        )
                        // weight(1f) gives the list the space left under the heading. Items are
                        // keyed by id, so ids must be unique within scrapedFlights. Each toggle
                        // builds a new set with the id added or removed.
                        LazyColumn(modifier = Modifier.weight(1f)) {
                            items(scrapedFlights, key = { it.id }) { flight ->
                                WebImportFlightCard(
                                    flight = flight,
                                    isSelected = flight.id in selectedFlights.value,
                                    onToggle = {
                                        selectedFlights.value = if (flight.id in selectedFlights.value) selectedFlights.value - flight.id else selectedFlights.value + flight.id
                                    }
                                )
                            }
                        }
                    } else {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("未找到数据，请尝试重新筛选查询", color = LocalTextSecondary)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one scraped flight as a tappable card. Both the card and its Checkbox call onToggle, while
 * the caller owns the selection, so the card never changes state itself. A selected card shows a
 * checked box and a blue border.
 */
@Composable
internal fun WebImportFlightCard(flight: ScrapedFlight, isSelected: Boolean, onToggle: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(onClick = onToggle),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = LocalSurfaceWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = if (isSelected) BorderStroke(2.dp, LocalAviationBlue) else null
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = isSelected, onCheckedChange = { onToggle() }, colors = CheckboxDefaults.colors(checkedColor = LocalAviationBlue))
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Flight, null, modifier = Modifier.size(16.dp), tint = LocalAviationBlue)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text( "${flight.tailNumber} / ${flight.flightNumber}", color = LocalAviationDarkBlue, fontSize = 16.sp, fontWeight = FontWeight.Bold )
                }
                Spacer(modifier = Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The gate chip is always drawn, even when the gate is empty, while the
                    // aircraft-type chip appears only when the type is not blank.
                    Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFE3F2FD)) { Text( text = "机位: ${flight.gate}", modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = LocalAviationBlue, fontSize = 11.sp, fontWeight = FontWeight.Medium ) }
                    if (flight.aircraftType.isNotBlank()) { Spacer(Modifier.width(6.dp)); Surface(shape = RoundedCornerShape(4.dp), color = LocalBackgroundLight) { Text(flight.aircraftType, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = LocalTextSecondary, fontSize = 11.sp) } }
                }
                Spacer(modifier = Modifier.height(4.dp))
                // The last line joins the departure and arrival airports with an arrow, followed
                // by the combined ETD/ETA text as received.
                Text( "${flight.departureAirport} → ${flight.arrivalAirport}  |  ${flight.etdEta}", color = LocalTextSecondary, fontSize = 12.sp )
            }
        }
    }
}
