/*
 * Builds the flight monitoring page from the ViewModel's uiState as a LazyColumn: a status card,
 * then cards that appear only for an expired login, for missing schedules or in debug mode, then
 * landing-monitor chips, a search field and the list of flight changes. Every button forwards to a
 * FlightMechanicViewModel method, mostly with the Context, and the page changes only when the
 * ViewModel publishes a new uiState. The search text and the subscribe-dialog flag are the only
 * local state, and the search filters the change list again on each recomposition. The
 * subscription and removed-flight dialogs sit outside the list and appear depending on that state.
 */
package com.alsalin.FlightScheduler.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.ChangeType
import com.alsalin.FlightScheduler.model.FlightChange
import com.alsalin.FlightScheduler.model.FullScreenMode
import com.alsalin.FlightScheduler.model.LandingMonitorMode
import com.alsalin.FlightScheduler.util.formatTimestampToDateTimeString
import com.alsalin.FlightScheduler.util.formatTimestampToTimeString

/**
 * 航班监控页（主翻页第 3 页）。
 * onCheckExactAlarmPermission wraps the action that starts monitoring (opening the import);
 * onGoArrange is the missing-schedule card's "去安排", after the missing tasks were imported.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlightMonitoringScreen(
    viewModel: FlightMechanicViewModel,
    onOpenFullScreen: (FullScreenMode) -> Unit,
    onCheckExactAlarmPermission: (() -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    onGoArrange: () -> Unit = {}
) {
    // collectAsState turns the StateFlow into Compose state, so every new uiState value recomposes
    // this whole screen.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Monitoring has no flag of its own: it counts as running exactly when session data exists,
    // and this value picks both the status text and the button set below.
    val isMonitoring = uiState.monitoringSessionData != null
    var searchQuery by remember { mutableStateOf("") }
    var showSubscribeDialog by remember { mutableStateOf(false) }
    // Opening the import is wrapped in the permission check, so whether MonitoringImport opens is
    // decided by onCheckExactAlarmPermission. Both the start button and the expired-login
    // re-import button go through this path.
    val openImport = { onCheckExactAlarmPermission { onOpenFullScreen(FullScreenMode.MonitoringImport) } }

    // A blank query shows every change. Otherwise a change is kept if its old or new task contains
    // the query, ignoring case, in the aircraft number, the non-null flight number or the gate.
    // For example, "b12" keeps a change whose newTask has aircraftNumber "B1234". A change with
    // both tasks null never matches a non-blank query.
    val filteredChanges = if (searchQuery.isBlank()) uiState.flightChanges else uiState.flightChanges.filter { change ->
        listOfNotNull(change.oldTask, change.newTask).any { task ->
            task.aircraftNumber.contains(searchQuery, ignoreCase = true) ||
                task.flightNumber?.contains(searchQuery, ignoreCase = true) == true ||
                task.gate.contains(searchQuery, ignoreCase = true)
        }
    }

    LazyColumn(modifier = modifier.fillMaxSize().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // 状态与操作
        item {
            Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), shape = RoundedCornerShape(12.dp)) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("航班监控", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    if (isMonitoring) {
                        // Intervals from 1 to 59 999 ms are shown in whole seconds by integer
                        // division, so 30 000 gives "30 秒" and 1 500 gives "1 秒". Zero, negative
                        // values and anything of a minute or more fall back to
                        // monitoringIntervalMinutes.
                        val intervalText = if (uiState.monitoringIntervalMs in 1 until 60_000L) "${uiState.monitoringIntervalMs / 1000} 秒" else "${uiState.monitoringIntervalMinutes} 分钟"
                        Text("监控中：${uiState.monitoredTasks.size} 个航班 | 刷新间隔 $intervalText", fontSize = 13.sp)
                        Text("上次刷新：${formatTimestampToDateTimeString(uiState.lastRefreshTimestamp)}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        Text("未在监控", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The message is hidden here while the login is expired, because the
                    // expired-login card below shows the same monitoringErrorMessage.
                    if (!uiState.monitoringErrorMessage.isNullOrBlank() && !uiState.isLoginExpired) {
                        Text(uiState.monitoringErrorMessage ?: "", fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (isMonitoring) {
                            // The refresh, stop and view-web-page buttons exist only while
                            // monitoring and the start button only while not. The settings button
                            // after this if/else is shown in both states.
                            Button(onClick = { viewModel.triggerManualRefresh(context) }, content = FlightMonitoringScreenSingletons.refreshButtonContent)
                            OutlinedButton(onClick = { viewModel.stopMonitoring(context) }, content = FlightMonitoringScreenSingletons.stopButtonText)
                            OutlinedButton(onClick = { onOpenFullScreen(FullScreenMode.MonitoringViewer) }, content = FlightMonitoringScreenSingletons.viewWebPageText)
                        } else {
                            Button(onClick = openImport) { Text("开始监控", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                        }
                        OutlinedButton(onClick = { onOpenFullScreen(FullScreenMode.MonitoringSettings) }, content = FlightMonitoringScreenSingletons.settingsText)
                    }
                }
            }
        }

        // 登录失效提示
        if (uiState.isLoginExpired) {
            item {
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("🔒 登录已失效", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onErrorContainer)
                        Text(uiState.monitoringErrorMessage ?: "登录凭证失效，请点击下方按钮重新导入数据", fontSize = 13.sp, color = MaterialTheme.colorScheme.onErrorContainer)
                        Button(onClick = openImport, modifier = Modifier.padding(top = 8.dp)) { Text("重新导入", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }

        // 未安排警告
        if (uiState.missingScheduleTasks.isNotEmpty()) {
            item {
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("⚠️ 未安排警告：${uiState.missingScheduleTasks.size} 个航班 1 小时内落地尚未安排", fontWeight = FontWeight.Bold, color = Color(0xFFC62828))
                        uiState.missingScheduleTasks.forEach { task -> Text(taskLine(task), fontSize = 12.sp, color = Color(0xFFC62828)) }
                        // The click passes the current missing tasks to handleImportedTasks before
                        // calling onGoArrange, so the import call is made before the page switch
                        // is requested.
                        Button(
                            onClick = { viewModel.handleImportedTasks(uiState.missingScheduleTasks, context); onGoArrange() },
                            modifier = Modifier.padding(top = 8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
                            content = FlightMonitoringScreenSingletons.goArrangeText
                        )
                    }
                }
            }
        }

        // 落地监控
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("落地监控", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                // OFF and GLOBAL are sent to the ViewModel directly. A chip's selected look
                // follows uiState, so it changes only after the ViewModel updates
                // landingMonitorMode.
                FilterChip(selected = uiState.landingMonitorMode == LandingMonitorMode.OFF, onClick = { viewModel.setLandingMonitorMode(LandingMonitorMode.OFF, context) }, label = { Text("关") })
                FilterChip(selected = uiState.landingMonitorMode == LandingMonitorMode.GLOBAL, onClick = { viewModel.setLandingMonitorMode(LandingMonitorMode.GLOBAL, context) }, label = { Text("全局") })
                // SUBSCRIBED is never set from here. Tapping only opens the dialog, and the mode
                // changes through activateSubscribedLandingMonitor on confirm, so the chip also
                // serves to edit an existing subscription.
                FilterChip(selected = uiState.landingMonitorMode == LandingMonitorMode.SUBSCRIBED, onClick = { showSubscribeDialog = true }, label = { Text("订阅") })
            }
        }

        // 开发者模式模拟
        if (uiState.isDebugModeEnabled) {
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { viewModel.addDummyAddedFlightForTesting() }, content = FlightMonitoringScreenSingletons.virtualFlightText)
                    OutlinedButton(onClick = { viewModel.addDummyGateChangeForTesting() }, content = FlightMonitoringScreenSingletons.virtualChangeText)
                    OutlinedButton(onClick = { viewModel.removeDummyFlightForTesting() }, content = FlightMonitoringScreenSingletons.simulateRemoveText)
                    OutlinedButton(onClick = { viewModel.debugClearCredentials(context) }, content = FlightMonitoringScreenSingletons.invalidCredentialText)
                    OutlinedButton(onClick = { viewModel.testSameAircraftConflictFix(context) }, content = FlightMonitoringScreenSingletons.simulateConflictText)
                    OutlinedButton(onClick = { viewModel.exportAssignmentComparisonReport(context) }, content = FlightMonitoringScreenSingletons.compareReportText)
                }
            }
        }

        // 搜索与变动记录
        item {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = FlightMonitoringScreenSingletons.searchPlaceholder,
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = if (searchQuery.isNotEmpty()) { { IconButton(onClick = { searchQuery = "" }, content = FlightMonitoringScreenSingletons.clearIcon) } } else null,
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
        }
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The count shows the filtered size, but the clear button below depends on the
                // unfiltered list. It stays visible even when the search hides every change.
                Text("变动记录 (${filteredChanges.size})", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                if (uiState.flightChanges.isNotEmpty()) {
                    TextButton(onClick = { viewModel.clearFlightChanges() }, content = FlightMonitoringScreenSingletons.clearRecordsText)
                }
            }
        }
        // Items are addressed by index into filteredChanges, and the list's search callback calls
        // searchRemovedFlight only for changes whose oldTask is non-null. ChangeItemContent's
        // result is invoked with this item scope and the index i.
        items(
            filteredChanges.size,
            contentType = ChangeContentTypeLambda(NullContentType, filteredChanges)
        ) { i ->
            ChangeItemContent(filteredChanges) { change -> change.oldTask?.let { viewModel.searchRemovedFlight(it, context) } }(this, i)
        }
    }

    // Tasks are de-duplicated by id and sorted by arrival time before the dialog sees them.
    // Confirming activates the subscription and then closes the dialog; dismissing only closes it.
    if (showSubscribeDialog) {
        SubscribeLandingDialog(
            tasks = uiState.monitoredTasks.distinctBy { it.id }.sortedBy { it.arrivalTime },
            initialSelection = uiState.subscribedTaskIds,
            onConfirm = { ids -> viewModel.activateSubscribedLandingMonitor(ids, context); showSubscribeDialog = false },
            onDismiss = { showSubscribeDialog = false }
        )
    }

    // While a search runs, the dialog has an empty onDismissRequest and an empty confirm slot, so
    // it cannot be closed until isSearchingRemovedFlight turns false. After that, a non-null
    // result list opens the results dialog; null shows nothing.
    if (uiState.isSearchingRemovedFlight) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = FlightMonitoringScreenSingletons.emptyConfirmButton,
            title = FlightMonitoringScreenSingletons.searchResultsTitle,
            text = FlightMonitoringScreenSingletons.loadingRow
        )
    } else uiState.removedFlightSearchResults?.let { results ->
        AlertDialog(
            onDismissRequest = { viewModel.clearRemovedFlightSearchResult() },
            confirmButton = { TextButton(onClick = { viewModel.clearRemovedFlightSearchResult() }, content = FlightMonitoringScreenSingletons.closeText) },
            title = FlightMonitoringScreenSingletons.searchResultsTitle,
            text = {
                if (results.isEmpty()) {
                    // An empty result list still opens the dialog so the user sees that nothing
                    // was found, rather than the dialog just vanishing.
                    Text("云端无该航班数据", fontSize = 13.sp)
                } else {
                    // The max height of 400.dp keeps a long result list scrolling inside the
                    // dialog instead of growing past the screen.
                    LazyColumn(modifier = Modifier.heightIn(max = 400.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(results.size) { i ->
                            val flight = results[i]
                            Column {
                                Text("${flight.tailNumber} / ${flight.flightNumber}", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                Text("机位: ${flight.gate} | ${flight.departureAirport} → ${flight.arrivalAirport} | ${flight.flightDate} ${flight.etdEta}", fontSize = 12.sp)
                                // The status line is skipped for blank values so empty statuses
                                // leave no gap.
                                if (flight.preciseStatus.isNotBlank()) Text(flight.preciseStatus, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * 选择订阅监控落地的航班；确认时交回选中的任务 ID。
 */
@Composable
private fun SubscribeLandingDialog(
    tasks: List<AircraftTask>,
    initialSelection: Set<String>,
    onConfirm: (Set<String>) -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered without keys, so the selection is built once each time the dialog enters
    // composition. Intersecting with the shown task ids drops subscribed ids that are no longer
    // monitored, for example initial {a, c} with tasks a and b starts as {a}.
    var selected by remember { mutableStateOf(initialSelection.intersect(tasks.map { it.id }.toSet())) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = FlightMonitoringScreenSingletons.selectFlightHint,
        text = {
            if (tasks.isEmpty()) {
                Text("当前监控列表为空", fontSize = 13.sp)
            } else {
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    items(tasks.size) { i ->
                        val task = tasks[i]
                        val checked = task.id in selected
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { selected = if (checked) selected - task.id else selected + task.id },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onCheckedChange is null so the checkbox only displays the state and
                            // clicks go to the row's clickable.
                            Checkbox(checked = checked, onCheckedChange = null)
                            Spacer(modifier = Modifier.width(8.dp))
                            Column {
                                Text(task.aircraftNumber + (task.flightNumber?.let { " / $it" } ?: ""), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                Text("机位: ${task.gate} | 到达: ${formatTimestampToTimeString(task.arrivalTime)}" + (task.preciseStatus?.let { " | $it" } ?: ""), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { Button(onClick = { onConfirm(selected) }, enabled = selected.isNotEmpty(), content = FlightMonitoringScreenSingletons.confirmText) },
        dismissButton = { TextButton(onClick = onDismiss, content = FlightMonitoringScreenSingletons.cancelText) }
    )
}

/**
 * A null flight number is shown as "--" so the line keeps its shape; the arrival time is shown as
 * time only.
 */
private fun taskLine(task: AircraftTask): String =
    "${task.aircraftNumber} / ${task.flightNumber ?: "--"} | 机位: ${task.gate} | 到达: ${formatTimestampToTimeString(task.arrivalTime)}"

/**
 * 变动记录卡片；移除的航班带 [查机位] 按钮，交回这条变动。
 */
@Composable
fun FlightChangeCard(change: FlightChange, onSearchRemovedFlight: (FlightChange) -> Unit) {
    // The when is used as an expression with no else branch, so a new ChangeType value will not
    // compile until it gets a label and color here.
    val (label, color) = when (change.type) {
        ChangeType.ADDED -> "新增航班" to Color(0xFF36B37E)
        ChangeType.REMOVED -> "航班已移除" to Color(0xFFD32F2F)
        ChangeType.GATE_CHANGED -> "机位变更" to Color(0xFFFF9800)
        ChangeType.EXPECTED_LANDING -> "预计五分钟落地" to Color(0xFF4C9AFF)
        ChangeType.CONFIRMED_LANDED -> "确认落地" to Color(0xFF00BCD4)
        ChangeType.MISSING_SCHEDULE -> "未安排提醒" to Color(0xFFC62828)
    }
    // newTask is preferred and oldTask is the fallback, which covers removals that may carry only
    // the old task. If both are null, only the header row is drawn.
    val task = change.newTask ?: change.oldTask
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.08f))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text((if (change.isPinned) "📌 " else "") + label, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, color = color, fontSize = 14.sp)
                Text(formatTimestampToDateTimeString(change.detectionTimestamp), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (task != null) {
                Text("${task.aircraftNumber} / ${task.flightNumber ?: "--"}", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // Only gate changes show old → new, with "--" for a missing side; every other type
                // shows the gate of the chosen task.
                if (change.type == ChangeType.GATE_CHANGED) {
                    Text("机位: ${change.oldTask?.gate ?: "--"} → ${change.newTask?.gate ?: "--"}", fontSize = 13.sp, color = color, fontWeight = FontWeight.Bold)
                } else {
                    Text("机位: ${task.gate}", fontSize = 13.sp)
                }
                Text("到达: ${formatTimestampToDateTimeString(task.arrivalTime)} | 离港: ${formatTimestampToDateTimeString(task.departureTime)}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The search button needs a non-null oldTask, the same condition the list's callback
            // checks before searching.
            if (change.type == ChangeType.REMOVED && change.oldTask != null) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
                OutlinedButton(onClick = { onSearchRemovedFlight(change) }) { Text("🔍 查机位", fontSize = 13.sp) }
            }
        }
    }
}

/**
 * "查看网页"：全屏显示监控所用的门户网页（与导入页共用 WebView 的登录 Cookie）。
 */
@Composable
fun MonitoringViewerScreen(onDismiss: () -> Unit) {
    // The factory runs once for this AndroidView, so the page loads only when the WebView is
    // created, not on recomposition.
    FullScreenWrapper(title = "查看网页", onDismiss = onDismiss) { contentModifier ->
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // JavaScript and DOM storage are enabled because the portal page is loaded as
                    // a full web app inside the view.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Setting a WebViewClient keeps link navigation inside this WebView instead of
                    // handing it to an external browser.
                    webViewClient = WebViewClient()
                    loadUrl("https://portal.example")
                }
            },
            modifier = contentModifier.fillMaxSize(),
            onRelease = { it.destroy() }
        )
    }
}
