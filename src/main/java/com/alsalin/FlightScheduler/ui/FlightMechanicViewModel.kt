/*
 * Keeps the whole scheduling state in one MutableStateFlow: the mechanics, the unassigned,
 * assigned and conflicting task lists, and the flight-monitoring session. The state is loaded from
 * AppStateRepository at construction and written back on every change. Monitoring commands go to
 * FlightMonitoringService as intents. Its JSON results come back through MonitoringEvents into
 * processRefreshedMonitoringData, which diffs them against the monitored list, posts notifications
 * and marks, restores or enriches matching tasks. Assignment runs findOptimalAssignment twice and
 * either applies a result or holds both for a workload dialog, while manual assignment goes
 * through handleTaskAssignment. Most task edits drop the one-step undo backup and recompute the
 * missing-schedule list.
 */
package com.alsalin.FlightScheduler.ui

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.FlightScheduler.MainActivity
import com.alsalin.FlightScheduler.R
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.AppState
import com.alsalin.FlightScheduler.model.ChangeType
import com.alsalin.FlightScheduler.model.DownloadState
import com.alsalin.FlightScheduler.model.FlightChange
import com.alsalin.FlightScheduler.model.LandingMonitorMode
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import com.alsalin.FlightScheduler.service.FlightMonitoringService
import com.alsalin.FlightScheduler.service.MonitoringEvents
import com.alsalin.FlightScheduler.util.AssignmentSolution
import com.alsalin.FlightScheduler.util.UpdateManager
import com.alsalin.FlightScheduler.util.doesTaskConflictWithMechanicSchedule
import com.alsalin.FlightScheduler.util.findOptimalAssignment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Channel shared by the change, timeout and direct landing notifications built below.
 */
private const val CHANGE_NOTIFICATION_CHANNEL_ID = "FLIGHT_CHANGE_ALERTS_CHANNEL"

/**
 * A fixed id, so each new change notification replaces the previous one instead of stacking; the
 * timeout notification has its own id and is kept apart.
 */
private const val CHANGE_NOTIFICATION_ID = 2

/**
 * Distinct request codes keep the change and timeout PendingIntents apart; with
 * FLAG_UPDATE_CURRENT, a shared code would let one overwrite the other's extras.
 */
private const val CHANGE_REQ_CODE = 1

private const val MONITORING_DEBUG_TAG = "FlightMonitoringDebug"

internal const val MRO_CHECK_URL = "https://maintenance-portal.example/portal/api/airline-plan/arrangeWorkDetail/schedulingList"

private const val TIMEOUT_NOTIFICATION_ID = 3

private const val TIMEOUT_REQ_CODE = 2

// Holds the UI state together with the MRO cookie, login and ID matching actions
// and the monitoring start, resume and import actions.
class FlightMechanicViewModel(
    private val repository: AppStateRepository
) : ViewModel() {

    /**
     * Snapshot of the three task lists taken by autoAssignTasks. undoLastAssignment needs all
     * three non-null, and clearUndoState nulls them together.
     */
    private var assignedTasksBackup: List<AircraftTask>? = null
    private var conflictingTasksBackup: List<AircraftTask>? = null
    /**
     * Step counter for the same-aircraft landing test below: values 0 to 5 each drive one
     * simulated refresh, and a call at 6 resets it to 0 without processing.
     */
    private var debugLandingTestStep = 0
    /**
     * Solutions held while the workload-difference dialog is open. confirmWorkloadDiffAssignment
     * applies the second, cancelWorkloadDiffAssignment the first, and both clear the pair.
     */
    private var pendingDiff1Solution: AssignmentSolution? = null
    private var pendingDiff2Solution: AssignmentSolution? = null
    private var unassignedTasksBackup: List<AircraftTask>? = null

    /**
     * Internal rather than private so MonitoringEventCollector can stamp lastRefreshTimestamp.
     * Every write replaces the whole state via copy, and a copy equal to the current state causes
     * no emission.
     */
    internal val _uiState: MutableStateFlow<FlightMechanicUiState> = MutableStateFlow(FlightMechanicUiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Last non-empty preciseStatus per monitored task id, kept only in memory. Landing
     * notifications fire on a change into a status, so this map must hold the previous refresh's
     * values. startMonitoring and stopMonitoring clear it, and processRefreshedMonitoringData
     * reseeds it from monitoredTasks when it is empty.
     */
    private val aircraftStatusTracker = mutableMapOf<String, String>()

    // ==========================================
    // 查询已移除的航班
    // ==========================================
    fun searchRemovedFlight(task: AircraftTask, context: Context) {
        // The stored monitoring cookie is sent as the Authorization header, and the monitoring
        // token becomes the last path segment of the request URL.
        val authHeader = _uiState.value.monitoringCookie
        val token = _uiState.value.monitoringToken

        if (authHeader.isNullOrBlank()) {
            Toast.makeText(context, "未找到有效的监控Cookie，请重新导入数据", Toast.LENGTH_SHORT).show()
            return
        }

        val flightUrl = "https://flight-data.example/api/flight/$token"

        // Raising the searching flag and nulling old results before the request starts keeps a
        // previous search's data out of the result view while this one runs.
        _uiState.update { it.copy(isSearchingRemovedFlight = true, removedFlightSearchResults = null) }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A new client per call, with a 15 s connect and a 20 s read timeout; a timeout
                // raises an exception that lands in the catch below.
                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
                val request = Request.Builder().url(flightUrl).header("Authorization", authHeader).get().build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val jsonString = response.body?.string()
                        // Only a body that starts with "{" counts as data. Any other non-blank or
                        // blank body gives an empty result list, so the result viewer always
                        // receives a list.
                        if (!jsonString.isNullOrBlank() && jsonString.startsWith("{")) {
                            // 获取到了关键 JSON 字符串
                            _uiState.update { it.copy(isSearchingRemovedFlight = false, removedFlightSearchResults = parseApiResponse(jsonString)) }

                            // Toasts must be shown from the main thread, so each one switches
                            // context from the IO coroutine. The state updates around them need no
                            // switch, since a MutableStateFlow can be written from any thread.
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "✅ 获取成功！点击右侧按钮可查看数据", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            _uiState.update { it.copy(isSearchingRemovedFlight = false, removedFlightSearchResults = emptyList()) }
                            withContext(Dispatchers.Main) { Toast.makeText(context, "云端无该航班数据", Toast.LENGTH_SHORT).show() }
                        }
                    } else {
                        withContext(Dispatchers.Main) { Toast.makeText(context, "查询失败: HTTP ${response.code}", Toast.LENGTH_SHORT).show() }
                        _uiState.update { it.copy(isSearchingRemovedFlight = false) }
                    }
                }
            } catch (e: Exception) {
                // Any thrown exception, including timeouts and body read failures, clears the
                // searching flag but leaves removedFlightSearchResults null.
                _uiState.update { it.copy(isSearchingRemovedFlight = false) }
                withContext(Dispatchers.Main) { Toast.makeText(context, "网络异常: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Resetting to null rather than to an empty list tells "no search yet" apart from "a search
     * that found no data", which sets emptyList.
     */
    fun clearRemovedFlightSearchResult() {
        _uiState.update { it.copy(removedFlightSearchResults = null) }
    }

    // === 清除MRO登录信息并设置状态 ===
    fun clearMroCredentials(context: Context) {
        // Only works with debug mode on; otherwise it returns without touching cookies or state.
        if (!_uiState.value.isDebugModeEnabled) return

        val cookieManager = android.webkit.CookieManager.getInstance()
        // Writing an empty Admin-Token with an expiry in the past makes CookieManager drop that
        // cookie for the portal origin; other cookies stay.
        cookieManager.setCookie("https://portal.maint-hub.example", "Admin-Token=; expires=Thu, 01 Jan 1970 00:00:00 GMT")
        // flush writes the cookie store to persistent storage, so the removal survives a process
        // restart.
        cookieManager.flush()

        _uiState.update { it.copy(isMroLoggedIn = false) }
        android.widget.Toast.makeText(context, "MRO登录凭证已清除", android.widget.Toast.LENGTH_SHORT).show()
    }

    fun updateMroLoginStatus(isLoggedIn: Boolean) {
        _uiState.update { it.copy(isMroLoggedIn = isLoggedIn) }
    }

    // === 检查当前缓存的登录凭证 ===
    fun checkMroLoginStatus() {
        // Reads the portal's cookies from the shared WebView CookieManager. getCookie returns null
        // when there are none, which sets the flag to false below.
        val cookieManager = android.webkit.CookieManager.getInstance()
        val cookies = cookieManager.getCookie("https://portal.maint-hub.example")

        // This is a substring check on the whole cookie string. The logged-in flag is raised only
        // while not marked logged in.
        if (cookies != null && cookies.contains("Admin-Token")) {
            if (!_uiState.value.isMroLoggedIn) {
                _uiState.update { it.copy(isMroLoggedIn = true) }
            }
            // 后台请求以刷新 Token 寿命
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    // A keep-alive request with 5 s timeouts. Its response only writes a debug log
                    // and never changes isMroLoggedIn, and any exception is swallowed.
                    val client = okhttp3.OkHttpClient.Builder()
                        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                        .build()
                    val url = "https://portal.maint-hub.example/dev-api/maintenance/plan/export/home?pageNum=1&pageSize=10&submit=Y&list=Y"
                    // The whole cookie string, not only Admin-Token, is sent as the Cookie header.
                    val request = okhttp3.Request.Builder()
                        .url(url)
                        .header("Cookie", cookies)
                        .get().build()
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            android.util.Log.d("AssignmentDebug", "MRO 凭证后台自动续命成功！")
                        }
                    }
                } catch (e: Exception) {
                    // 网络异常时忽略，不影响主流程
                }
            }
        } else {
            _uiState.update { it.copy(isMroLoggedIn = false) }
        }
    }

    // ==========================================
    // MRO 自动绑定逻辑
    // ==========================================

    fun autoMatchMroId(mechanic: Mechanic, context: Context) {
        // 直接从 WebView 的 CookieManager 动态获取 Token
        val cookieManager = android.webkit.CookieManager.getInstance()
        // The token comes straight from the WebView cookie jar rather than from the state, so it
        // follows whatever login was done in the WebView.
        val cookieStr = cookieManager.getCookie("https://portal.maint-hub.example")

        var authToken = ""
        // Splits on ';' and trims each pair; if Admin-Token appears more than once, the last one
        // wins. A null cookie string skips the loop and leaves authToken empty.
        cookieStr?.split(";")?.forEach { item ->
            val kv = item.trim()
            if (kv.startsWith("Admin-Token=")) {
                try {
                    // The value is URL-decoded as UTF-8; for example, Admin-Token=abc%2Bd becomes
                    // abc+d. A decode failure is logged and leaves authToken at its previous
                    // value.
                    authToken = java.net.URLDecoder.decode(kv.substringAfter("Admin-Token="), "UTF-8")
                } catch (e: Exception) {
                    Log.e("AssignmentDebug", "Token解码失败", e)
                }
            }
        }

        if (authToken.isBlank()) {
            Toast.makeText(context, "MRO未登录，请先在[安排结果]页登录MRO", Toast.LENGTH_SHORT).show()
            return
        }

        // Adds the scheme only when it is absent, so a decoded value of 'abc' becomes 'Bearer abc'
        // and 'Bearer abc' is kept as is.
        if (!authToken.startsWith("Bearer ")) authToken = "Bearer $authToken"

        // Today's date as yyyy-MM-dd in the device's default time zone, taken on the calling
        // thread before the background lookup starts.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = sdf.format(Date())
        Toast.makeText(context, "正在查询 MRO ID...", Toast.LENGTH_SHORT).show()

        // The lookup itself runs in matchMroIdInBackground on the IO dispatcher; the toast above
        // is shown before it starts.
        viewModelScope.launch(Dispatchers.IO) {
            matchMroIdInBackground(authToken, mechanic, today, context)
        }
    }

    fun confirmMroIdMatch(selectedCode: String, context: Context) {
        // The mechanic chosen for matching is read from state. When it is null no mechanic is
        // updated, but the match state is still cleared below.
        val mechanic = _uiState.value.mechanicPendingMatch
        if (mechanic != null) {
            // updateMechanic replaces by id, so only mroId changes on the stored mechanic.
            updateMechanic(mechanic.copy(mroId = selectedCode))
            Toast.makeText(context, "✅ 已绑定 ID: $selectedCode", Toast.LENGTH_SHORT).show()
        }
        clearMroIdMatchState()
    }

    fun clearMroIdMatchState() {
        _uiState.update { it.copy(mechanicPendingMatch = null, mroIdMatchCandidates = emptyList()) }
    }

    /**
     * Only assignedTasks is searched. An id that is not assigned leaves the list equal, so the
     * StateFlow does not emit.
     */
    fun markTaskAsMroDispatched(taskId: String) {
        _uiState.update { state ->
            val updatedAssignedTasks = state.assignedTasks.map {
                if (it.id == taskId) it.copy(isMroDispatched = true) else it
            }
            state.copy(assignedTasks = updatedAssignedTasks)
        }
    }

    // 任务取消后，清除该任务的下派标记
    fun markTaskAsMroCancelled(taskId: String) {
        // Counterpart of markTaskAsMroDispatched: sets the flag back to false on the assigned task
        // with this id. The unassigned and conflicting lists are untouched.
        _uiState.update { state ->
            val updatedAssignedTasks = state.assignedTasks.map {
                if (it.id == taskId) it.copy(isMroDispatched = false) else it
            }
            state.copy(assignedTasks = updatedAssignedTasks)
        }
    }

    // 用于从 Intent 中获取导航事件
    private val _navigationEvent = MutableStateFlow<Int?>(null)
    /**
     * Holds a pending navigation target. A StateFlow keeps its last value, so the UI must call
     * onNavigationHandled after acting on it.
     */
    val navigationEvent = _navigationEvent.asStateFlow()

    /**
     * Runs after the properties declared above it, in source order. loadInitialState must come
     * before observeStateChangesAndSave so the saver's first collected value is the loaded state.
     * Otherwise the first value could be the default FlightMechanicUiState, which would then be
     * written over the stored data.
     */
    init {
        loadInitialState()
        observeStateChangesAndSave()
        calculateEffectiveTaskCounts()
    }

    // handleIntent 根据传入的 Intent 更新 _navigationEvent
    fun handleIntent(intent: Intent?) {
        // A null intent or an absent extra leaves the event untouched; only a true extra sets it
        // to 3.
        if (intent?.getBooleanExtra(MainActivity.NAVIGATE_TO_MONITORING_EXTRA, false) == true) {
            _navigationEvent.value = 3
        }
    }

    // onNavigationHandled 用于在处理完导航事件后，将其清空，防止重复触发
    fun onNavigationHandled() {
        // A StateFlow skips a value equal to its current one. Without this reset, a second intent
        // setting 3 would not reach collectors.
        _navigationEvent.value = null
    }

    // 启动监听
    fun startListeningForMonitoringEvents(context: Context) {
        // Each call launches another collector, so calling it twice would run
        // processRefreshedMonitoringData twice for every event. The collector lives as long as
        // viewModelScope.
        viewModelScope.launch {
            MonitoringEvents.events.collect(MonitoringEventCollector(this@FlightMechanicViewModel, context))
        }
    }

    // 监控数据与 Cookie 完整时重新启动监控服务
    fun resumeMonitoringIfNeeded(context: Context) {
        // Restarts the service only when both the payload and the cookie are non-blank, for
        // example after the process was recreated with a saved session; otherwise it does nothing.
        val state = _uiState.value
        // 检查内存中的 payload 是否存在且 Cookie 完整
        if (!state.monitoringPayload.isNullOrBlank() && !state.monitoringCookie.isNullOrBlank()) {
            val intent = Intent(context, FlightMonitoringService::class.java).apply {
                action = FlightMonitoringService.ACTION_START
                // The interval is at least one minute: a stored 0 becomes 60,000 ms, and 15
                // becomes 900,000 ms.
                putExtra(
                    FlightMonitoringService.EXTRA_INTERVAL_MS,
                    java.util.concurrent.TimeUnit.MINUTES.toMillis(state.monitoringIntervalMinutes.toLong().coerceAtLeast(1L))
                )
            }
            context.startService(intent)
        }
    }

    // 将监控界面的数据导入
    fun importFromMonitoring(context: Context) {
        // Reuses the import path, so monitored flights are matched against existing tasks and only
        // unmatched ones are added to the unassigned list.
        val monitoredTasks = _uiState.value.monitoredTasks

        if (monitoredTasks.isEmpty()) {
            Toast.makeText(context, "当前监控列表为空，无法导入", Toast.LENGTH_SHORT).show()
            return
        }

        // 导入数据
        handleImportedTasks(monitoredTasks, context)
    }

    /**
     * Copies each persisted field into a fresh state; fields not listed, such as selectedTaskIds,
     * start at their defaults. monitoringIntervalMs is not stored and is rebuilt from minutes, so
     * a GLOBAL session saved at 1 minute comes back at 60,000 ms.
     */
    private fun loadInitialState() {
        val persistedState = repository.load()
        _uiState.value = FlightMechanicUiState(
            mechanics = persistedState.mechanics,
            unassignedTasks = persistedState.unassignedTasks,
            assignedTasks = persistedState.assignedTasks,
            conflictingTasks = persistedState.conflictingTasks,
            monitoredTasks = persistedState.monitoredTasks,
            monitoringSessionData = persistedState.monitoringSessionData,
            monitoringCookie = persistedState.monitoringCookie,
            monitoringPayload = persistedState.monitoringPayload,
            monitoringToken = persistedState.monitoringToken,
            monitoringIntervalMinutes = persistedState.monitoringIntervalMinutes,
            flightChanges = persistedState.flightChanges,
            isDebugModeEnabled = persistedState.isDebugModeEnabled,
            isRadicalModeEnabled = persistedState.isRadicalModeEnabled,
            isFutureRhythmEnabled = persistedState.isFutureRhythmEnabled,
            ignoredFutureTaskIds = persistedState.ignoredFutureTaskIds,
            isFutureCustomRangeEnabled = persistedState.isFutureCustomRangeEnabled,
            futureReferenceStartTime = persistedState.futureReferenceStartTime,
            futureReferenceEndTime = persistedState.futureReferenceEndTime,
            futureReferenceTaskTypes = persistedState.futureReferenceTaskTypes,
            landingMonitorMode = persistedState.landingMonitorMode,
            subscribedTaskIds = persistedState.subscribedTaskIds,
            originalRefreshInterval = persistedState.originalRefreshInterval,
            monitoringIntervalMs = TimeUnit.MINUTES.toMillis(persistedState.monitoringIntervalMinutes.toLong()),
            // 恢复上次选择的视图
            lastSelectedTab = persistedState.lastSelectedTab,
            isAssignmentNotepadView = persistedState.isAssignmentNotepadView,
            notifiedMissingScheduleTaskIds = persistedState.notifiedMissingScheduleTaskIds,
            isMissingScheduleAlertEnabled = persistedState.isMissingScheduleAlertEnabled
        )
    }

    /**
     * Saves on every state emission, including ones that change only unsaved fields such as
     * selectedTaskIds or downloadState. The collection runs in viewModelScope and stops when the
     * view model is cleared.
     */
    private fun observeStateChangesAndSave() {
        _uiState.onEach { uiState ->
            repository.save(
                AppState(
                    mechanics = uiState.mechanics,
                    unassignedTasks = uiState.unassignedTasks,
                    assignedTasks = uiState.assignedTasks,
                    conflictingTasks = uiState.conflictingTasks,
                    flightChanges = uiState.flightChanges,
                    monitoredTasks = uiState.monitoredTasks,
                    monitoringSessionData = uiState.monitoringSessionData,
                    monitoringCookie = uiState.monitoringCookie,
                    monitoringPayload = uiState.monitoringPayload,
                    monitoringToken = uiState.monitoringToken,
                    monitoringIntervalMinutes = uiState.monitoringIntervalMinutes,
                    isDebugModeEnabled = uiState.isDebugModeEnabled,
                    isRadicalModeEnabled = uiState.isRadicalModeEnabled,
                    isFutureRhythmEnabled = uiState.isFutureRhythmEnabled,
                    ignoredFutureTaskIds = uiState.ignoredFutureTaskIds,
                    isFutureCustomRangeEnabled = uiState.isFutureCustomRangeEnabled,
                    futureReferenceStartTime = uiState.futureReferenceStartTime,
                    futureReferenceEndTime = uiState.futureReferenceEndTime,
                    futureReferenceTaskTypes = uiState.futureReferenceTaskTypes,
                    landingMonitorMode = uiState.landingMonitorMode,
                    subscribedTaskIds = uiState.subscribedTaskIds,
                    originalRefreshInterval = uiState.originalRefreshInterval,
                    notifiedMissingScheduleTaskIds = uiState.notifiedMissingScheduleTaskIds,
                    isMissingScheduleAlertEnabled = uiState.isMissingScheduleAlertEnabled,
                    lastSelectedTab = uiState.lastSelectedTab,
                    isAssignmentNotepadView = uiState.isAssignmentNotepadView
                )
            )
        }.launchIn(viewModelScope)
    }



    /**
     * Keeps effectiveTaskCounts and averageTasksPerMechanic in step with assignedTasks and
     * mechanics for as long as viewModelScope is active.
     */
    private fun calculateEffectiveTaskCounts() {
        // Both inputs are the same flow and only the first value is read, so one state change can
        // run the block more than once. The update at the end writes back into _uiState, which
        // emits again. The next pass computes equal counts, the copy equals the current state and
        // the StateFlow emits nothing, which ends the cycle.
        combine(
            _uiState.onEach { },
            _uiState.onEach { }
        ) { state, _ ->
            val assignedTasks = state.assignedTasks
            val mechanics = state.mechanics
            // 多人同组任务按组内人数平摊，合计只算 1 个
            val activeMechanics = mechanics.filterNot { it.isSpecial }
            // With no non-special mechanics, the counts are cleared and the average is set to 0.0,
            // which also avoids dividing by zero below.
            if (activeMechanics.isEmpty()) {
                _uiState.update { it.copy(effectiveTaskCounts = emptyMap(), averageTasksPerMechanic = 0.0) }
                return@combine
            }

            // 1. 统计多人组任务的“理论人数”
            val duplicateGroups = assignedTasks.filter { it.isMultiPersonTask && it.duplicateGroupId != null }
            // Counts distinct assigned mechanics per group, not tasks. For example, three tasks in
            // one group held by two mechanics give a size of 2. A group with no assigned mechanic
            // gives 0, which is why it is raised to 1 below.
            val membersPerGroup = duplicateGroups
                .groupBy { it.duplicateGroupId!! }
                .mapValues { (_, tasks) ->
                    tasks.mapNotNull { it.assignedMechanicId }.toSet().size
                }
                .withDefault { 1 } // 如果人数获取失败，兜底按 1 人平摊，防止除以 0 报错

            // 2. 计算每个机械师的有效任务量
            val newEffectiveCounts = activeMechanics.associate { mechanic ->
                val mechanicTasks = assignedTasks.filter { it.assignedMechanicId == mechanic.id }

                // Worked example: a mechanic holding one normal task, one PickUp task and one task
                // from a group held by two mechanics gets 1.0 + 0.0 + 0.5 = 1.5. Cancelled tasks
                // count 0.0 whatever their type.
                val effectiveCount = mechanicTasks.sumOf { task ->
                    // 提车、送车、取消任务强制为 0.0
                    if (task.taskType == TaskType.PickUp || task.taskType == TaskType.SendOff || task.isCancelled) {
                        0.0
                    }
                    // 多人任务：按组内实际人数平摊 (1 / 实际人数)
                    else if (task.isMultiPersonTask && task.duplicateGroupId != null) {
                        val groupId = task.duplicateGroupId!!
                        // Every group id reaching this branch passed the same filter used to build
                        // membersPerGroup, so its key exists. Example: a group of three tasks held
                        // by three mechanics gives each holder 1/3, about 0.333.
                        val actualSize = membersPerGroup.getValue(groupId).coerceAtLeast(1) // 再次加上 coerceAtLeast(1) 兜底
                        1.0 / actualSize
                    }
                    // 普通任务：按全额算 1.0 个
                    else {
                        1.0
                    }
                }
                mechanic.id to effectiveCount
            }

            // 3. 计算全局理论平均值
            val totalEffective = newEffectiveCounts.values.sum()
            // The average divides by every non-special mechanic, including those with no tasks:
            // counts 2.0, 1.5 and 0.0 give 3.5 / 3, about 1.17.
            val avgEffective = if (activeMechanics.isNotEmpty()) totalEffective / activeMechanics.size else 0.0

            _uiState.update {
                it.copy(
                    effectiveTaskCounts = newEffectiveCounts,
                    averageTasksPerMechanic = avgEffective
                )
            }
        }.launchIn(viewModelScope)
    }

    // --- 公共方法 (由UI调用) ---
    fun startMonitoring(
        tasks: List<AircraftTask>,
        sessionData: String,
        cookie: String,
        payload: String,
        token: String,
        context: Context
    ) {
        // Replaces the whole monitoring session in one update. The interval goes back to
        // originalRefreshInterval. The future-reference filters, landing mode, subscriptions,
        // notified ids and change history are reset, so nothing from the previous session carries
        // over.
        _uiState.update {
            it.copy(
                monitoredTasks = tasks,
                monitoringSessionData = sessionData,
                monitoringCookie = cookie,
                monitoringPayload = payload,
                monitoringToken = token,
                lastRefreshTimestamp = 0L,
                monitoringIntervalMinutes = it.originalRefreshInterval,
                flightChanges = emptyList(),
                // 重置表单为默认状态，下次打开时不保留上次配置
                isFutureCustomRangeEnabled = false,
                futureReferenceStartTime = 0L,
                futureReferenceEndTime = 0L,
                futureReferenceTaskTypes = TaskType.entries.toSet(),
                ignoredFutureTaskIds = emptySet(),
                landingMonitorMode = LandingMonitorMode.OFF,
                subscribedTaskIds = emptySet(),
                monitoringErrorMessage = null,
                notifiedMissingScheduleTaskIds = emptySet()
            )
        }
        // Without this, the first refresh of the new session would compare against statuses from
        // the old session when deciding on landing notifications.
        aircraftStatusTracker.clear() // 1. 清空上一轮的追踪数据
        // 所有配置设置完毕后，再去启动和配置后台服务
        val serviceIntent = Intent(context, FlightMonitoringService::class.java).apply {
            // The interval is read from the state updated above, so it is the restored
            // originalRefreshInterval, floored at one minute.
            action = FlightMonitoringService.ACTION_START
            putExtra(
                FlightMonitoringService.EXTRA_INTERVAL_MS,
                TimeUnit.MINUTES.toMillis(_uiState.value.monitoringIntervalMinutes.toLong().coerceAtLeast(1))
            )
        }
        // Order matters: the state must hold monitoringSessionData before triggerManualRefresh
        // runs, because that method checks it and would otherwise only show a toast. The start
        // intent is sent before the refresh intent.
        context.startService(serviceIntent)

        // 3. 立即发出第一次拉取请求
        triggerManualRefresh(context)

        Toast.makeText(context, "已保存筛选条件并开始监控", Toast.LENGTH_LONG).show()
    }

    fun debugClearCredentials(context: Context) {
        // Sets cookie and token to empty strings rather than null; the isNullOrBlank checks in
        // searchRemovedFlight and resumeMonitoringIfNeeded treat both alike.
        _uiState.update {
            it.copy(
                monitoringCookie = "",
                monitoringToken = ""
            )
        }

        // 1. 暴力清除 Android WebView 底层的 Cookie 数据库
        val cookieManager = CookieManager.getInstance()
        // Removes every cookie in the WebView store, including the portal's Admin-Token, but does
        // not change isMroLoggedIn; the next checkMroLoginStatus call sets it to false.
        cookieManager.removeAllCookies(null)
        cookieManager.flush()

        // 2. 清除 WebView 底层的 LocalStorage / SessionStorage / IndexedDB
        WebStorage.getInstance().deleteAllData()

        Toast.makeText(context, "已清除本地 Token 及所有网页的登录状态", Toast.LENGTH_LONG).show()
    }

    /**
     * Sends the stop action to the service before clearing state. The token, interval, landing
     * mode, subscriptions, flight changes and the custom-range switch are kept.
     */
    fun stopMonitoring(context: Context) {
        val serviceIntent = Intent(context, FlightMonitoringService::class.java).apply {
            action = FlightMonitoringService.ACTION_STOP
        }
        context.startService(serviceIntent)
        aircraftStatusTracker.clear() // 2. 停止时也清空一次
        // Clearing monitoringSessionData stops triggerManualRefresh, updateMonitoringInterval and
        // setLandingMonitorMode from sending intents to the service until a new session starts.
        _uiState.update { state ->
            state.copy(
                monitoredTasks = emptyList(),
                monitoringSessionData = null,
                monitoringCookie = null,
                monitoringPayload = null, // Token 保留不清除
                lastRefreshTimestamp = 0L,
                futureReferenceStartTime = 0L,
                futureReferenceEndTime = 0L,
                futureReferenceTaskTypes = TaskType.entries.toSet(), // 重置为全部选中
                ignoredFutureTaskIds = emptySet(),
                monitoringErrorMessage = null
            )
        }
    }

    fun triggerManualRefresh(context: Context) {
        // Only a non-null monitoringSessionData counts as an active session; an empty string still
        // passes this check.
        if (_uiState.value.monitoringSessionData != null) {
            Toast.makeText(context, "正在手动刷新...", Toast.LENGTH_SHORT).show()
            val serviceIntent = Intent(context, FlightMonitoringService::class.java).apply {
                action = FlightMonitoringService.ACTION_MANUAL_REFRESH
            }
            context.startService(serviceIntent)
        } else {
            Toast.makeText(context, "没有活动的监控任务", Toast.LENGTH_SHORT).show()
        }
    }

    // --- 更新监控间隔的公共方法 ---
    fun updateMonitoringInterval(minutes: Int, context: Context) {
        // minutes * 60 is computed as an Int, then widened by the 1000L factor, so 5 minutes gives
        // 300,000 ms. Unlike startMonitoring, no one-minute floor is applied here.
        _uiState.update { currentState ->
            currentState.copy(
                monitoringIntervalMinutes = minutes,
                monitoringIntervalMs = minutes * 60 * 1000L
            )
        }

        // 监控进行中时用新间隔重启服务
        if (_uiState.value.monitoringSessionData != null) {
            // The service is restarted with the new interval only during a session; otherwise the
            // new value waits in state for the next start.
            val serviceIntent = Intent(context, FlightMonitoringService::class.java).apply {
                action = FlightMonitoringService.ACTION_START
                putExtra(
                    FlightMonitoringService.EXTRA_INTERVAL_MS,
                    TimeUnit.MINUTES.toMillis(minutes.toLong())
                )
            }
            context.startService(serviceIntent)
        }

        Toast.makeText(context, "监控刷新间隔已更新为 $minutes 分钟", Toast.LENGTH_SHORT).show()
    }



    /** Compare two task lists and return detected flight changes. */
    private fun compareFlightData(
        oldTasks: List<AircraftTask>,
        newTasks: List<AircraftTask>
    ): List<FlightChange> {
        // Removals and gate changes are listed first, then additions. Each change carries the old
        // task, the new task, or both, for display and notification text.
        val changes = mutableListOf<FlightChange>()
        // Keyed by flight number, or by aircraft number when the flight number is null.
        // associateBy keeps the last task per key, so two tasks sharing a flight number count as
        // one. Example: old {CZ1 at gate A} and new {CZ1 at gate B, CZ2} give GATE_CHANGED for CZ1
        // and ADDED for CZ2.
        val oldMap = oldTasks.associateBy { it.flightNumber ?: it.aircraftNumber }
        val newMap = newTasks.associateBy { it.flightNumber ?: it.aircraftNumber }

        // Removed flights and gate changes
        for ((key, oldTask) in oldMap) {
            val newTask = newMap[key]
            if (newTask == null) {
                changes.add(FlightChange(ChangeType.REMOVED, oldTask, null))
                continue
            }
            if (oldTask.gate != newTask.gate) {
                changes.add(FlightChange(ChangeType.GATE_CHANGED, oldTask, newTask))
            }
        }

        // Added flights
        for ((key, newTask) in newMap) {
            if (!oldMap.containsKey(key)) {
                changes.add(FlightChange(ChangeType.ADDED, null, newTask))
            }
        }

        return changes
    }

    /**
     * Bulk-sync the in-memory UI task lists against a freshly-loaded monitored task list.
     * Returns the number of tasks that were enriched (field changed).
     */
    private fun syncMonitoredDataWithMainLists(newMonitoredTasks: List<AircraftTask>): Int {
        // The count is the number of tasks, across all three lists, whose enriched copy differs
        // from the original.
        var changeCount = 0
        // Nothing to sync unless at least one monitored task has a flight number.
        val monitoredMap = newMonitoredTasks
            .filter { !it.flightNumber.isNullOrBlank() }
            .associateBy { it.flightNumber }
        // monitoredMap serves only this emptiness test; the enrichment below searches the full
        // newMonitoredTasks list.
        if (monitoredMap.isEmpty()) return 0

        _uiState.update { state ->
            fun List<AircraftTask>.enriched(): List<AircraftTask> = map { task ->
                val enriched = enrichTaskWithMonitoredData(task, newMonitoredTasks, isSync = true)
                // isSync makes enrichment take the monitored times and gate over the task's own. A
                // task with no match comes back as the same instance and is not counted.
                if (enriched != task) changeCount++
                enriched
            }
            state.copy(
                unassignedTasks = state.unassignedTasks.enriched(),
                assignedTasks = state.assignedTasks.enriched(),
                conflictingTasks = state.conflictingTasks.enriched()
            )
        }
        return changeCount
    }




    /**
     * Handles a refreshed monitoring result: parses the JSON, detects changes against the
     * currently monitored tasks, sends notifications and publishes the new UI state.
     */
    fun processRefreshedMonitoringData(jsonString: String, context: Context) {
        // Called with each result string from the monitoring service. Any exception, such as a
        // body without a 'flights' array, ends processing in the catch below, and state updates
        // made before the throw stay in place.
        try {
            val jsonObj = JSONObject(jsonString)
            // The service saves the session cookie that the server renewed. Taking it keeps this
            // view model's next save from writing the old one back.
            _uiState.update { it.copy(monitoringCookie = repository.load().monitoringCookie) }
            
            // Check for error response bodies in the JSON
            if (jsonObj.optString("status") == "error") {
                val errorType = jsonObj.optString("errorType", "")
                val message = jsonObj.optString("message")
                // AUTH_FAILURE sets isLoginExpired; other errors leave that flag as it was. A
                // blank server message falls back to a fixed prompt.
                if (errorType == "AUTH_FAILURE") {
                    _uiState.update { state ->
                        state.copy(
                            monitoringErrorMessage = if (message.isNullOrBlank()) "登录凭证失效，请点击下方按钮重新导入数据" else message,
                            isLoginExpired = true
                        )
                    }
                } else if (message == "timeout") {
                    // Only the literal message 'timeout' takes this path. It sets a fixed message
                    // and posts the timeout notification.
                    _uiState.update { state ->
                        state.copy(
                            monitoringErrorMessage = "本次刷新失败，请点击“立即刷新”或等待下次刷新，若仍然失败请重新导入。（建议导入航班量小于35）"
                        )
                    }
                    sendTimeoutNotification(context)
                } else {
                    _uiState.update { state ->
                        state.copy(
                            monitoringErrorMessage = message
                        )
                    }
                }
                // On any error response, the task lists, monitored tasks and status tracker are
                // left as they were.
                return
            }

            // A successful response clears both the error message and the login-expired flag, even
            // if the flights array turns out empty below.
            _uiState.update { state ->
                state.copy(monitoringErrorMessage = null, isLoginExpired = false)
            }
            val updateTime = jsonObj.optString("updateTime", "更新时间未知")
            // 0 means the response sets no interval; a positive value replaces the current one
            // further down.
            val nextIntervalMs = jsonObj.optLong("nextIntervalMs", 0L)
            
            // Parse landing mode and subscription info
            val landingMonitorModeStr = jsonObj.optString("landingMonitorMode", "")
            val subIdsArray = jsonObj.optJSONArray("subscribedAircrafts")

            // An unknown mode name keeps the current mode instead of failing the refresh, and so
            // does an absent field.
            val parsedMode = if (landingMonitorModeStr.isNotEmpty()) {
                try { LandingMonitorMode.valueOf(landingMonitorModeStr) } catch (e: Exception) { _uiState.value.landingMonitorMode }
            } else _uiState.value.landingMonitorMode
            
            // Any subscribedAircrafts array, even an empty one, replaces the subscription set;
            // only an absent array keeps it.
            val parsedSubIds = if (subIdsArray != null) {
                val list = mutableSetOf<String>()
                for (i in 0 until subIdsArray.length()) {
                    list.add(subIdsArray.getString(i))
                }
                list
            } else _uiState.value.subscribedTaskIds
            
            val flightsJsonArray = jsonObj.getJSONArray("flights")
            val flightsJsonString = flightsJsonArray.toString()
            
            // An empty flights array shows a toast and returns before any list is replaced, so one
            // empty response does not report every flight as removed.
            if (flightsJsonString == "[]") {
                Toast.makeText(context, "航班监控：刷新时未能获取到数据", Toast.LENGTH_SHORT).show()
                return
            }

            val parsedFlights = parseFlightScheduleJson(flightsJsonString)
            // Flights that toAircraftTask cannot convert are dropped. If all are dropped,
            // newMonitoredTasks is empty and every previously monitored flight is reported REMOVED
            // below.
            val scrapedTasks: List<AircraftTask> = parsedFlights.mapNotNull { it.toAircraftTask() }

            val currentMonitored = _uiState.value.monitoredTasks
            
            // Merge scrapedTasks with existing monitoredTasks to preserve isIgnored
            val newMonitoredTasks: List<AircraftTask> = scrapedTasks.map { scraped ->
                val existing = currentMonitored.find { it.id == scraped.id }
                // The ignore flag carries over only when the scraped task's id equals an existing
                // monitored id; all other fields come from the new data.
                if (existing != null) {
                    scraped.copy(isIgnored = existing.isIgnored)
                } else {
                    scraped
                }
            }

            // Initialize state tracker if empty but there are already monitored tasks
            if (aircraftStatusTracker.isEmpty() && currentMonitored.isNotEmpty()) {
                // After a process restart the tracker starts empty. Seeding it from the previous
                // monitored list stops every landing status already present from being treated as
                // a new transition.
                currentMonitored.forEach { task ->
                    val status = task.preciseStatus?.trim() ?: ""
                    if (status.isNotEmpty()) {
                        aircraftStatusTracker[task.id] = status
                    }
                }
            }

            // Compare landing/status changes based on Aircraft ID
            val directChanges = mutableListOf<FlightChange>()
            // Aircraft numbers whose pinned EXPECTED_LANDING cards are removed once those aircraft
            // are confirmed landed in this refresh.
            val aircraftNumsToClearPinnedLandings = mutableSetOf<String>()
            // Mode and subscriptions are read before this response's own values are stored, so a
            // mode sent in this response takes effect from the next refresh.
            val currentMode = _uiState.value.landingMonitorMode
            val currentSubIds = _uiState.value.subscribedTaskIds
            
            // Deduplicate incoming tasks by ID, preferring confirmed landing, then expected landing
            val uniqueAircraftNumbersNotified = mutableSetOf<String>()
            // When several scraped tasks share an id, '确认落地' replaces any earlier entry, '预计五分钟落地'
            // replaces one that is not '确认落地', and any other status keeps the first. Example:
            // statuses X, then '预计五分钟落地', then '确认落地' for one id keep the third.
            val dedupedTasks: Map<String, AircraftTask> = mutableMapOf<String, AircraftTask>().apply {
                for (task in newMonitoredTasks) {
                    val id = task.id
                    val nStatus = task.preciseStatus?.trim() ?: ""
                    val existing = this[id]
                    if (existing == null) {
                        this[id] = task
                    } else {
                        val existingStatus = existing.preciseStatus?.trim() ?: ""
                        if (nStatus == "确认落地") {
                            this[id] = task
                        } else if (nStatus == "预计五分钟落地" && existingStatus != "确认落地") {
                            this[id] = task
                        }
                    }
                }
            }

            // Landing notifications fire only on a transition into a status, judged against the
            // tracker. An old '预计五分钟落地' and a new '确认落地' notify once; a second refresh still at
            // '确认落地' notifies nothing.
            dedupedTasks.forEach { (id, newTask) ->
                val aircraftNum = newTask.aircraftNumber
                val oldStatus = aircraftStatusTracker[id]?.trim() ?: ""
                val newStatus = newTask.preciseStatus?.trim() ?: ""
                
                // In SUBSCRIBED mode only listed ids notify, and their changes are pinned. In
                // GLOBAL mode every id notifies, unpinned. In OFF mode nothing notifies, but the
                // tracker is still updated.
                val isSubscribed = (currentMode == LandingMonitorMode.SUBSCRIBED && currentSubIds.contains(id))
                
                if (currentMode == LandingMonitorMode.GLOBAL || isSubscribed) {
                    if (oldStatus != "预计五分钟落地" && newStatus == "预计五分钟落地") {
                        // Ids are unique in dedupedTasks, and a status can match only one of the
                        // two checks, so each id yields at most one landing change per refresh.
                        if (uniqueAircraftNumbersNotified.add(id)) {
                            sendDirectNotification(
                                context, "✈️ 预计五分钟落地",
                                "飞机号: $aircraftNum，航班号: ${newTask.flightNumber ?: "未知"}"
                            )
                            directChanges.add(FlightChange(ChangeType.EXPECTED_LANDING, null, newTask, isPinned = isSubscribed))
                        }
                    }
                    
                    if (oldStatus != "确认落地" && newStatus == "确认落地") {
                        if (uniqueAircraftNumbersNotified.add(id)) {
                            sendDirectNotification(
                                context, "✅ 确认落地",
                                "飞机号: $aircraftNum，航班号: ${newTask.flightNumber ?: "未知"}，机位: ${newTask.gate}"
                            )

                            // Clear the pinned EXPECTED_LANDING card if any
                            if (isSubscribed) {
                                aircraftNumsToClearPinnedLandings.add(aircraftNum)
                            }

                            directChanges.add(FlightChange(ChangeType.CONFIRMED_LANDED, null, newTask, isPinned = isSubscribed))
                        }
                    }
                }
                // An empty status never overwrites the tracker, so a flight that briefly reports
                // no status does not fire again when its earlier status returns.
                if (newStatus.isNotEmpty()) {
                    aircraftStatusTracker[id] = newStatus
                }
            }


            // Unassigned Flight Alert (notify if flight arrival is within 1 hour and unassigned)
            val now = System.currentTimeMillis()
            // Missing-schedule check: a monitored flight counts when it meets all of these. It
            // arrives less than one hour from now, which includes arrivals already past. It is
            // neither cancelled nor ignored. It has no matching uncancelled assigned task.
            val currentAssignedForAlert = _uiState.value.assignedTasks
            val uiStateNotified = _uiState.value.notifiedMissingScheduleTaskIds
            val shouldAlertMissing = _uiState.value.isMissingScheduleAlertEnabled
            
            var showMissingDialog = false
            val missingTasksList = mutableListOf<AircraftTask>()
            // Ids already alerted are never removed here, so each flight alerts at most once per
            // session; startMonitoring empties the set.
            val nextNotifiedIds = uiStateNotified.toMutableSet()

            if (shouldAlertMissing) {
                newMonitoredTasks.forEach { newMonitored ->
                    val isWithinOneHour = (newMonitored.arrivalTime - now) < 3600_000L
                    if (isWithinOneHour && !newMonitored.isCancelled && !newMonitored.isIgnored && !isMonitoredTaskScheduled(newMonitored, currentAssignedForAlert)) {
                        missingTasksList.add(newMonitored)
                        // missingTasksList collects every missing flight, but only a flight not
                        // yet in the notified set triggers the notification.
                        if (!uiStateNotified.contains(newMonitored.id)) {
                            nextNotifiedIds.add(newMonitored.id)
                            showMissingDialog = true
                        }
                    }
                }
            }

            // The message counts all missing flights, not only the new ones: two old ones and one
            // new one give a notification about 3 flights.
            if (showMissingDialog) {
                val msg = if (missingTasksList.size > 1) {
                    "检测到 ${missingTasksList.size} 个航班未安排，请及时处理"
                } else {
                    "飞机号: ${missingTasksList[0].aircraftNumber} 尚未安排机务！"
                }
                sendDirectNotification(context, "⚠️ 未安排警告", msg)
            }

            val changes = compareFlightData(currentMonitored, newMonitoredTasks)
            // Landing changes are appended after the diff results. They enter the change history
            // but not sendChangeNotification.
            val finalChanges = changes + directChanges

            if (finalChanges.isEmpty()) {
                // Interval conversion: a nextIntervalMs of 90,000 gives 1 minute. A value of
                // 30,000 gives 0, which is raised to 1, while monitoringIntervalMs keeps 30,000.
                _uiState.update { state ->
                    state.copy(
                        monitoringIntervalMs = if (nextIntervalMs > 0) nextIntervalMs else state.monitoringIntervalMs,
                        monitoringIntervalMinutes = if (nextIntervalMs > 0) (nextIntervalMs / 60000L).toInt().coerceAtLeast(1) else state.monitoringIntervalMinutes,
                        monitoredTasks = newMonitoredTasks,
                        notifiedMissingScheduleTaskIds = nextNotifiedIds,
                        missingScheduleTasks = missingTasksList,
                        landingMonitorMode = parsedMode,
                        subscribedTaskIds = parsedSubIds
                    )
                }
                // A first load into an empty monitored list reports its size, since there is no
                // earlier list to diff against.
                if (currentMonitored.isEmpty()) {
                    Toast.makeText(context, "航班监控：已成功加载 ${newMonitoredTasks.size} 条数据。", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Update task lists and state based on latest changes
                _uiState.update { state ->
                    var newUnassigned = state.unassignedTasks
                    var newAssigned = state.assignedTasks
                    var newConflicts = state.conflictingTasks

                    // Removed flights cancel tasks on exact aircraft and flight numbers. Added
                    // flights then restore cancelled tasks by a looser match, so a flight removed
                    // in one refresh and back in a later one ends up active again.
                    val removedTasks = finalChanges.filter { it.type == ChangeType.REMOVED }.map { it.oldTask }
                    if (removedTasks.isNotEmpty()) {
                        newUnassigned = cancelTasks(removedTasks, newUnassigned)
                        newAssigned = cancelTasks(removedTasks, newAssigned)
                        newConflicts = cancelTasks(removedTasks, newConflicts)
                    }

                    val newAddedTasks = finalChanges.filter { it.type == ChangeType.ADDED }.map { it.newTask }
                    if (newAddedTasks.isNotEmpty()) {
                        newUnassigned = restoreTasks(newAddedTasks, newUnassigned)
                        newAssigned = restoreTasks(newAddedTasks, newAssigned)
                        newConflicts = restoreTasks(newAddedTasks, newConflicts)
                    }

                    // Remove pinned EXPECTED_LANDING changes if CONFIRMED_LANDED occurred
                    val currentChanges = if (aircraftNumsToClearPinnedLandings.isNotEmpty()) {
                        // Pinned EXPECTED_LANDING cards are dropped by aircraft number, so every
                        // pinned expected card for that aircraft goes, not only the one for this
                        // flight.
                        state.flightChanges.filterNot { 
                            it.isPinned && it.type == ChangeType.EXPECTED_LANDING && aircraftNumsToClearPinnedLandings.contains(it.newTask?.aircraftNumber) 
                        }
                    } else {
                        state.flightChanges
                    }

                    // New changes are prepended, so flightChanges stays newest first.
                    state.copy(
                        monitoringIntervalMs = if (nextIntervalMs > 0) nextIntervalMs else state.monitoringIntervalMs,
                        monitoringIntervalMinutes = if (nextIntervalMs > 0) (nextIntervalMs / 60000L).toInt().coerceAtLeast(1) else state.monitoringIntervalMinutes,
                        unassignedTasks = newUnassigned,
                        assignedTasks = newAssigned,
                        conflictingTasks = newConflicts,
                        monitoredTasks = newMonitoredTasks,
                        flightChanges = finalChanges + currentChanges,
                        notifiedMissingScheduleTaskIds = nextNotifiedIds,
                        missingScheduleTasks = missingTasksList,
                        landingMonitorMode = parsedMode,
                        subscribedTaskIds = parsedSubIds
                    )
                }

                // Only diff changes trigger this grouped notification; landing changes were
                // already posted one by one above.
                if (changes.isNotEmpty()) {
                    sendChangeNotification(context, changes)
                }

                Toast.makeText(context, "航班监控：检测到 ${finalChanges.size} 项更新！", Toast.LENGTH_LONG).show()
            }

            // Sync updated monitored info back to assigned/unassigned/conflicting tasks
            val updatedCount = syncMonitoredDataWithMainLists(newMonitoredTasks)
            // Runs after either branch, so enrichment uses newMonitoredTasks even when no change
            // was detected; the early returns above skip it.
            if (updatedCount > 0) {
                Toast.makeText(context, "已同步更新 ${updatedCount} 条现有任务的航班信息", Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            // Errors are only logged and the UI shows nothing. Because the exception does not
            // propagate, the collector still stamps lastRefreshTimestamp.
            Log.e(MONITORING_DEBUG_TAG, "Failed to parse result JSON object", e)
        }
    }


    /**
     * Matches exact, unnormalized aircraft and flight numbers, so 'B-1234' and 'B1234' do not
     * match, while two null flight numbers do. Matched tasks stay in their list with isCancelled
     * set.
     */
    private fun cancelTasks(
        removedFlights: List<AircraftTask?>,
        currentAssigned: List<AircraftTask>
    ): List<AircraftTask> {
        return currentAssigned.map { task ->
            // 机号和航班号都能在 removedFlights 中匹配到的任务标记为已取消
            val isActuallyCancelledInLatest = removedFlights.any {
                it?.aircraftNumber == task.aircraftNumber && task.flightNumber == it?.flightNumber
            }
            
            if (isActuallyCancelledInLatest) {
                task.copy(isCancelled = true)
            } else {
                task
            }
        }
    }

    /**
     * Example: a cancelled task for B-1 arriving at 10:00 and departing at 12:00 is restored by a
     * new B-1 flight at 10:40 and 12:30, even with another flight number, since both gaps are
     * within one hour. Uncancelled tasks are never changed.
     */
    private fun restoreTasks(
        latestActiveFlights: List<AircraftTask?>,
        currentAssigned: List<AircraftTask>
    ): List<AircraftTask> {
        return currentAssigned.map { task ->
            val resumedHere = latestActiveFlights.any { 
                // 判定该航班是否重新出现：
                // 飞机号一致，且航班号一致或者起降时间误差都在 1 小时内
                (it?.aircraftNumber == task.aircraftNumber && 
                 (task.flightNumber == it?.flightNumber || 
                  (Math.abs((it?.arrivalTime ?: 0L) - task.arrivalTime) <= 3_600_000L && 
                   Math.abs((it?.departureTime ?: 0L) - task.departureTime) <= 3_600_000L)))
            }
            
            if (task.isCancelled && resumedHere) {
                // 重新出现的已取消任务只清除取消标记
                task.copy(isCancelled = false)
            } else {
                task
            }
        }
    }

    /**
     * Clears only the change history; monitored tasks and posted notifications are not touched.
     */
    fun clearFlightChanges() {
        _uiState.update {
            it.copy(flightChanges = emptyList())
        }
    }


    /**
     * Tapping opens MainActivity with the monitoring extra, which handleIntent maps to navigation
     * event 3. CLEAR_TOP with SINGLE_TOP reuses an existing top instance, which gets the intent
     * through onNewIntent.
     */
    private fun sendTimeoutNotification(context: Context) {
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java) as NotificationManager
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.NAVIGATE_TO_MONITORING_EXTRA, true)
        }
        val pendingIntent = PendingIntent.getActivity(context, TIMEOUT_REQ_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(context, CHANGE_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("航班监控刷新失败")
            .setContentText("刷新超时，请检查网络或重新导入数据")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(TIMEOUT_NOTIFICATION_ID, notification)
    }

    private fun sendChangeNotification(context: Context, changes: List<FlightChange>) {
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java) as NotificationManager
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.NAVIGATE_TO_MONITORING_EXTRA, true)
        }
        val pendingIntent = PendingIntent.getActivity(context, CHANGE_REQ_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // One label per change, joined and then cut to 100 characters; '...' is appended whatever
        // the length. Only ADDED, REMOVED and GATE_CHANGED arrive here from
        // processRefreshedMonitoringData, but the when must still cover every ChangeType.
        val changeDescription = changes.joinToString(", ") { change ->
            when (change.type) {
                com.alsalin.FlightScheduler.model.ChangeType.ADDED -> "新增 ${change.newTask?.aircraftNumber}"
                com.alsalin.FlightScheduler.model.ChangeType.REMOVED -> "移除 ${change.oldTask?.aircraftNumber}"
                com.alsalin.FlightScheduler.model.ChangeType.GATE_CHANGED -> "机位变更 ${change.newTask?.aircraftNumber}"
                com.alsalin.FlightScheduler.model.ChangeType.EXPECTED_LANDING -> "预计五分钟落地 ${change.newTask?.aircraftNumber}"
                com.alsalin.FlightScheduler.model.ChangeType.CONFIRMED_LANDED -> "确认落地 ${change.newTask?.aircraftNumber}"
                com.alsalin.FlightScheduler.model.ChangeType.MISSING_SCHEDULE -> "未安排提醒 ${change.newTask?.aircraftNumber}"
            }
        }.take(100)

        val notification = NotificationCompat.Builder(context, CHANGE_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("航班信息变更")
            .setContentText("检测到 ${changes.size} 项更新: $changeDescription...")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(CHANGE_NOTIFICATION_ID, notification)
    }


    /**
     * A blank name is ignored. Each mechanic gets a random UUID, so duplicate names are allowed.
     * Any roster change drops the undo backup.
     */
    fun addMechanic(name: String, context: Context) {
        if (name.isNotBlank()) {
            val newMechanic = Mechanic(id = UUID.randomUUID().toString(), name = name)
            _uiState.update { it.copy(mechanics = it.mechanics + newMechanic) }
            clearUndoState()
        }
    }

    fun updateMechanic(updatedMechanic: Mechanic) {
        _uiState.update { currentState ->
            val updatedMechanics = currentState.mechanics.map {
                if (it.id == updatedMechanic.id) updatedMechanic else it
            }
            currentState.copy(mechanics = updatedMechanics)
        }
    }

    /**
     * tasksToUnassign is built from the state before the update. Inside the update, the same tasks
     * leave assignedTasks and join unassignedTasks without their mechanic id but with their group
     * fields.
     */
    fun removeMechanic(mechanicToRemove: Mechanic) {
        val tasksToUnassign = _uiState.value.assignedTasks
            .filter { it.assignedMechanicId == mechanicToRemove.id }
            .map { it.copy(assignedMechanicId = null) }

        _uiState.update {
            val updatedAssignedTasks = it.assignedTasks.filterNot { task -> task.assignedMechanicId == mechanicToRemove.id }
            // distinctBy keeps the first occurrence, so a task already in unassignedTasks wins
            // over a moved copy with the same id; the result is sorted by arrival.
            val updatedUnassignedTasks = (it.unassignedTasks + tasksToUnassign)
                .distinctBy { task -> task.id }
                .sortedBy { task -> task.arrivalTime }
            it.copy(
                mechanics = it.mechanics.filterNot { m -> m.id == mechanicToRemove.id },
                assignedTasks = updatedAssignedTasks,
                unassignedTasks = updatedUnassignedTasks,
                conflictingTasks = it.conflictingTasks,
                selectedTaskIds = it.selectedTaskIds - tasksToUnassign.map { task -> task.id }.toSet()
            )
        }
        // Removing a mechanic can leave flights uncovered, so the missing-schedule list is
        // recomputed after the update.
        refreshMissingScheduleTasksManually()
        clearUndoState()
    }

    fun addUnassignedTask(task: AircraftTask) {
        // Default enrichment keeps the task's own times and any user gate other than blank, '待定'
        // or 'N/A'.
        val enrichedTask = enrichTaskWithMonitoredData(task, _uiState.value.monitoredTasks)
        _uiState.update {
            // A task that already names a mechanic goes straight to assignedTasks. Neither the
            // undo backup nor the missing-schedule list is touched here.
            if (enrichedTask.assignedMechanicId != null) {
                // 已指定机务 → 直接归入 assignedTasks
                it.copy(assignedTasks = it.assignedTasks + enrichedTask)
            } else {
                it.copy(unassignedTasks = it.unassignedTasks + enrichedTask)
            }
        }
    }

    /**
     * Removes by id from all three lists; other members of the same duplicate group stay assigned.
     */
    fun deleteTask(taskToDelete: AircraftTask) {
        _uiState.update {
            val newUnassigned = it.unassignedTasks.filter { task -> task.id != taskToDelete.id }
            val newAssigned = it.assignedTasks.filter { task -> task.id != taskToDelete.id }
            val newConflicting = it.conflictingTasks.filter { task -> task.id != taskToDelete.id }

            it.copy(
                unassignedTasks = newUnassigned,
                assignedTasks = newAssigned,
                conflictingTasks = newConflicting,
                selectedTaskIds = it.selectedTaskIds - taskToDelete.id
            )
        }
        refreshMissingScheduleTasksManually()
        clearUndoState()
    }



    /**
     * Looks the task up by id in all lists. A changed aircraft number forces enrichment, replacing
     * times and gate with those of the matched monitored flight.
     */
    fun updateTask(updatedTask: AircraftTask) {
        val currentState = _uiState.value

        // 查找旧任务（可能在任意列表中）
        val oldTask = (currentState.unassignedTasks + currentState.assignedTasks + currentState.conflictingTasks)
            .find { it.id == updatedTask.id }
        val aircraftChanged = oldTask != null && oldTask.aircraftNumber != updatedTask.aircraftNumber

        // Replaces in place and keeps order; a list without the id is returned as is.
        fun updateList(task: AircraftTask, list: List<AircraftTask>): List<AircraftTask> {
            val index = list.indexOfFirst { it.id == task.id }
            if (index == -1) return list
            val new = list.toMutableList()
            new[index] = task
            return new
        }

        // 机号变更时强制用监控数据补全
        val enrichedUpdatedTask = enrichTaskWithMonitoredData(updatedTask, currentState.monitoredTasks, aircraftChanged)
        // When the enriched task equals the stored one, nothing is written. An edit that changes
        // nothing therefore keeps the undo backup and the review message.
        if (oldTask == enrichedUpdatedTask) return
        // The task is replaced in whichever lists hold its id; an id found in none still clears
        // assignmentReviewMessage.
        _uiState.update { state ->
            val newConflicting = updateList(enrichedUpdatedTask, state.conflictingTasks)

            state.copy(
                unassignedTasks = updateList(enrichedUpdatedTask, state.unassignedTasks),
                assignedTasks = updateList(enrichedUpdatedTask, state.assignedTasks),
                conflictingTasks = newConflicting,
                assignmentReviewMessage = null
            )
        }
        refreshMissingScheduleTasksManually()
        clearUndoState()
    }

    /**
     * Returns the task updated from the first monitored flight with the same normalized aircraft
     * number whose arrival or departure lies within one hour, inclusive. forceEnrich and isSync
     * take the monitored times and gate; without them the task's own times are kept.
     */
    private fun enrichTaskWithMonitoredData(
        task: AircraftTask,
        monitoredTasks: List<AircraftTask>,
        forceEnrich: Boolean = false,
        isSync: Boolean = false
    ): AircraftTask {

        // Normalization drops '-' and spaces and uppercases, so 'b-12 34' and 'B1234' both give
        // 'B1234'.
        val taskNumNorm = task.aircraftNumber.replace("-", "").replace(" ", "").uppercase()

        // 机号一致且进港或离港时间相差不超过一小时视为同一任务
        val match = monitoredTasks.find { monitorTask ->
            val monitorNumNorm = monitorTask.aircraftNumber.replace("-", "").replace(" ", "").uppercase()
            if (monitorNumNorm != taskNumNorm) return@find false

            val arrDiff = kotlin.math.abs(monitorTask.arrivalTime - task.arrivalTime)
            val depDiff = kotlin.math.abs(monitorTask.departureTime - task.departureTime)
            arrDiff <= 3600000L || depDiff <= 3600000L
        }

        if (match != null) {
            // A user gate wins only in the default mode, and only when it is a real value; blank,
            // '待定' and 'N/A' are replaced by the monitored gate.
            val shouldRespectUserGate = !forceEnrich && !isSync && !task.gate.isNullOrBlank() && task.gate != "待定" && task.gate != "N/A"
            val shouldUseMonitorTime = forceEnrich || isSync

            // The aircraft number takes the monitored spelling. Flight number and preciseStatus
            // fall back to the task's own when the monitored value is null. A non-Normal task type
            // set on the task is kept.
            val cleanTask = task.copy(
                aircraftNumber = match.aircraftNumber,
                flightNumber = match.flightNumber ?: task.flightNumber,
                arrivalTime = if (shouldUseMonitorTime) match.arrivalTime else task.arrivalTime,
                departureTime = if (shouldUseMonitorTime) match.departureTime else task.departureTime,
                gate = if (shouldRespectUserGate) task.gate else match.gate,
                taskType = if (task.taskType != TaskType.Normal) task.taskType else match.taskType,

                // 🔥 关键：把底表拉下来的精准状态(如恢复、取消)灌进来
                preciseStatus = match.preciseStatus ?: task.preciseStatus,
                isIgnored = task.isIgnored
            )

            return cleanTask
        }

        // No match returns the same instance, which callers comparing by equality treat as
        // unchanged.
        return task

    }
    /**
     * Matches each imported task against a snapshot of all current tasks taken before this import,
     * so two imported tasks for the same new flight are both added. Matched tasks keep their id,
     * mechanic and flags while their schedule fields are overwritten. Unmatched ones are appended
     * to unassignedTasks.
     */
    fun handleImportedTasks(importedTasks: List<AircraftTask>, context: Context) {
        // The undo backup is dropped before the lists change, so an import cannot be reverted with
        // undoLastAssignment.
        clearUndoState()
        var updatesCount = 0
        var additionsCount = 0
        _uiState.update { currentState ->
            var newUnassigned = currentState.unassignedTasks.toMutableList()
            var newAssigned = currentState.assignedTasks.toMutableList()
            var newConflicting = currentState.conflictingTasks.toMutableList()
            val tasksToAdd = mutableListOf<AircraftTask>()

            // 在待安排、已分配和冲突任务中一并查重
            val allCurrentTasks =
                currentState.unassignedTasks + currentState.assignedTasks + currentState.conflictingTasks

// 定义内部函数：统一处理所有列表的更新，返回是否有列表被更新
            fun updateInLists(id: String, updatedTask: AircraftTask): Boolean {
                // The id is looked for in every list, not only until the first hit, and each
                // occurrence is replaced.
                var updated = false
                val uIdx = newUnassigned.indexOfFirst { it.id == id }
                if (uIdx != -1) {
                    newUnassigned[uIdx] = updatedTask
                    updated = true
                }

                val aIdx = newAssigned.indexOfFirst { it.id == id }
                if (aIdx != -1) {
                    newAssigned[aIdx] = updatedTask
                    updated = true
                }

                val cIdx = newConflicting.indexOfFirst { it.id == id }
                if (cIdx != -1) {
                    newConflicting[cIdx] = updatedTask
                    updated = true
                }
                return updated
            }

            for (importedTask in importedTasks) {
                // Matching rule: an equal non-null flight number matches first, even for another
                // aircraft. Otherwise the normalized aircraft number must match and the arrival or
                // departure must be within one hour.
                val importNumNorm = importedTask.aircraftNumber.replace("-", "").replace(" ", "").uppercase()

                // 🔥 在所有当前任务中查找已存在的任务
                var existingTask = allCurrentTasks.find { t ->
                    if (t.flightNumber != null && t.flightNumber == importedTask.flightNumber) return@find true
                    val tNumNorm = t.aircraftNumber.replace("-", "").replace(" ", "").uppercase()
                    if (tNumNorm == importNumNorm) {
                        if (kotlin.math.abs(t.arrivalTime - importedTask.arrivalTime) <= 3600000L ||
                            kotlin.math.abs(t.departureTime - importedTask.departureTime) <= 3600000L) return@find true
                    }
                    false
                }

                if (existingTask == null) {
                    // Fallback for pre-flight imports only. It finds a post-flight task of the
                    // same aircraft that has a flight number, then an existing pre-flight task
                    // carrying that number. Aircraft numbers here are compared exactly, not
                    // normalized.
                    if (importedTask.taskType == TaskType.PreFlight) {
                        val relatedPost = allCurrentTasks.find {
                            it.aircraftNumber == importedTask.aircraftNumber &&
                                    it.taskType == TaskType.PostFlight && !it.flightNumber.isNullOrBlank()
                        }
                        if (relatedPost != null) {
                            val postFlightNum = relatedPost.flightNumber
                            existingTask = allCurrentTasks.find {
                                it.aircraftNumber == importedTask.aircraftNumber &&
                                        it.taskType == TaskType.PreFlight && it.flightNumber == postFlightNum
                            }
                        }
                    }
                }

                if (existingTask != null) {
                    // Only schedule fields are overwritten; the id, mechanic, group, cancelled and
                    // ignored flags of the existing task are kept.
                    val updatedTask = existingTask.copy(
                        aircraftNumber = importedTask.aircraftNumber,
                        flightNumber = importedTask.flightNumber,
                        arrivalTime = importedTask.arrivalTime,
                        departureTime = importedTask.departureTime,
                        gate = importedTask.gate,
                        taskType = importedTask.taskType,
                        aircraftType = importedTask.aircraftType
                    )

                    // 🔥 按 ID 覆盖各列表中的对应任务
                    if (updateInLists(existingTask.id, updatedTask)) updatesCount++
                } else {
                    // Added without enrichment or sorting, at the end of unassignedTasks.
                    tasksToAdd.add(importedTask)
                    additionsCount++
                }
            }

            // Counts cover this call only; an imported task matching an existing one is counted as
            // one update however many lists held it.
            if (updatesCount > 0) Toast.makeText(context, "$updatesCount 条任务数据已更新。", Toast.LENGTH_SHORT).show()
            if (additionsCount > 0) Toast.makeText(context, "新增 $additionsCount 条任务。", Toast.LENGTH_SHORT).show()

            currentState.copy(
                unassignedTasks = newUnassigned + tasksToAdd,
                assignedTasks = newAssigned,
                conflictingTasks = newConflicting,
                assignmentReviewMessage = null
            )
        }
        // Recomputed after the lists change, so new or moved flights are reflected in the
        // missing-schedule list.
        refreshMissingScheduleTasksManually()
    }
    /**
     * Clears all three task lists and the new-assignment id set; mechanics, monitoring data and
     * selectedTaskIds are kept.
     */
    fun deleteAllTasks(context: Context) {
        _uiState.update {
            it.copy(
                unassignedTasks = emptyList(),
                assignedTasks = emptyList(),
                conflictingTasks = emptyList(),
                assignmentReviewMessage = null,
                newlyAssignedTaskIds = emptySet()
            )
        }
        refreshMissingScheduleTasksManually()
        clearUndoState()
        Toast.makeText(context, "所有任务数据已删除。", Toast.LENGTH_SHORT).show()
    }

    /**
     * Keeps assignedTasks and empties both the unassigned and the conflicting lists.
     */
    fun clearUnassignedTasks(context: Context) {
        _uiState.update {
            it.copy(
                unassignedTasks = emptyList(),
                conflictingTasks = emptyList(),
                assignmentReviewMessage = null
            )
        }
        clearUndoState()
        Toast.makeText(context, "待安排及冲突任务已清空。", Toast.LENGTH_SHORT).show()
    }

    /**
     * Called by most task and roster edits, so undo only works while nothing has changed since
     * autoAssignTasks took its backup.
     */
    private fun clearUndoState() {
        // Dropping the backups and setting isUndoEnabled to false together keeps the undo
        // flag in step with the data.
        unassignedTasksBackup = null
        assignedTasksBackup = null
        conflictingTasksBackup = null
        _uiState.update {
            it.copy(
                isUndoEnabled = false
            )
        }
    }

    /**
     * Does nothing when no second solution is pending, which leaves the dialog open. The undo
     * backup taken by autoAssignTasks stays, so the applied result can be undone.
     */
    fun confirmWorkloadDiffAssignment() {
        pendingDiff2Solution?.let {
            applyAssignmentSolution(it)
            pendingDiff2Solution = null
            pendingDiff1Solution = null
            _uiState.update { currentState -> currentState.copy(showWorkloadDiffConfirmDialog = false) }
        }
    }

    /**
     * Falls back to the first solution if there is one; with none, the run is abandoned and the
     * undo backup is dropped.
     */
    fun cancelWorkloadDiffAssignment() {
        if (pendingDiff1Solution != null) {
            applyAssignmentSolution(pendingDiff1Solution!!)
        } else {
            clearUndoState()
        }
        pendingDiff2Solution = null
        pendingDiff1Solution = null
        _uiState.update { currentState -> currentState.copy(showWorkloadDiffConfirmDialog = false) }
    }

    /**
     * Merges a solver result: newly assigned tasks are appended, the unassigned list is emptied,
     * and whatever the solver could not place goes to conflictingTasks.
     */
    private fun applyAssignmentSolution(bestSolution: AssignmentSolution) {
        val mechanicsToConsider = _uiState.value.mechanics.filter { !it.isSpecial }
        val newlyAssignedTasks = bestSolution.assignments.values.flatten()

        // 智能均衡预警
        _uiState.update { state ->

            // 计算分配后的任务均衡状态
            val newlyAssignedTaskCounts = mechanicsToConsider.associate { mechanic ->
                val preExistingCount = state.assignedTasks.count { it.assignedMechanicId == mechanic.id }
                // Balance is checked on raw task counts, where pick-up, send-off and cancelled
                // tasks each count 1, unlike in effectiveTaskCounts.
                val newCount = newlyAssignedTasks.count { it.assignedMechanicId == mechanic.id }
                mechanic.id to (preExistingCount + newCount)
            }

            var localAssignmentWarning: String? = null
            if (newlyAssignedTaskCounts.isNotEmpty()) {
                // Example: totals of 5, 3 and 4 give a gap of 2, which is above 1 and sets the
                // warning; totals of 4, 3 and 4 set none.
                val maxTasks = newlyAssignedTaskCounts.values.maxOrNull() ?: 0
                val minTasks = newlyAssignedTaskCounts.values.minOrNull() ?: 0
                val taskDiff = maxTasks - minTasks

                if (taskDiff > 1) {
                    localAssignmentWarning = "智能优化：任务分配不均，最大任务差距达 $taskDiff 个，建议人工审核！"
                }
            }

            // autoAssignTasks kept cancelled and ignored tasks out of the solver input, so they
            // are taken from the pre-update lists here.
            val preCancelledUnassigned = state.unassignedTasks.filter { it.isCancelled || it.isIgnored }
            val preCancelledConflicting = state.conflictingTasks.filter { it.isCancelled || it.isIgnored }
            // Cancelled and excluded tasks from both lists are carried over (auto-assign left them
            // out); other tasks in them survive only if the solution returns them as unassigned.
            val finalUnassignedList = bestSolution.unassignedTasks + preCancelledUnassigned + preCancelledConflicting
// 清空待安排列表，未能分配及已取消的任务放入冲突列表
            state.copy(
                unassignedTasks = emptyList(),
                assignedTasks = state.assignedTasks + newlyAssignedTasks,
                conflictingTasks = finalUnassignedList,
                assignmentReviewMessage = localAssignmentWarning,
                newlyAssignedTaskIds = newlyAssignedTasks.map { it.id }.toSet()
            )
        }
        // Newly assigned flights leave the missing-schedule list, so it is recomputed after the
        // merge.
        refreshMissingScheduleTasksManually()
    }





    /**
     * Auto-assigns every unassigned and conflicting task that is neither cancelled nor ignored to
     * non-special mechanics, keeping already assigned tasks fixed. The lists are backed up first
     * so that undoLastAssignment can restore them.
     */
    fun autoAssignTasks() {
        // --- 1. 备份当前列表以便撤回，并标记分派进行中 ---
        unassignedTasksBackup = _uiState.value.unassignedTasks
        assignedTasksBackup = _uiState.value.assignedTasks
        conflictingTasksBackup = _uiState.value.conflictingTasks
        // isUndoEnabled is raised before solving. Every exit that applies nothing calls
        // clearUndoState to lower it again, except the dialog path.
        _uiState.update {
            it.copy(
                isUndoEnabled = true
            )
        }

        // --- 2. 准备待分派数据 ---
        val tasksToAssign = (_uiState.value.unassignedTasks + _uiState.value.conflictingTasks)
            .filter { !it.isCancelled && !it.isIgnored }.toList()
        // Filter out special mechanics before optimization
        val mechanicsToAssign = _uiState.value.mechanics.filter { !it.isSpecial }

        // With nothing to assign or nobody to assign to, the backup is dropped and the state is
        // left as it is.
        if (tasksToAssign.isEmpty() || mechanicsToAssign.isEmpty()) {
            clearUndoState()
            return
        }

        // --- 3. 获取执行分派所需的数据
        val excludedIds = tasksToAssign.map { it.id }.toSet()

        // Monitored flights whose ids are being assigned now, or are already assigned, are kept
        // out of the future list, so the solver does not see them twice.
        val existingTaskIds = _uiState.value.assignedTasks.map { it.id }.toSet()

        val futureReferenceStart = _uiState.value.futureReferenceStartTime

        val futureReferenceEnd = _uiState.value.futureReferenceEndTime

        // Future flights are passed only with the rhythm switch on. A range bound of 0 is open, so
        // start 0 and end 18:00 take every arrival up to 18:00. With the custom-range switch off,
        // both bounds are ignored. Cancelled flights, ignored future ids and unselected task types
        // are excluded.
        val futureTasksForOptimizer =

            if (_uiState.value.isFutureRhythmEnabled) {
                val isCustomRangeEnabled = _uiState.value.isFutureCustomRangeEnabled


                _uiState.value.monitoredTasks
                    .filter { task ->

                        !task.isCancelled && task.id !in excludedIds && task.id !in existingTaskIds && task.id !in _uiState.value.ignoredFutureTaskIds && (!isCustomRangeEnabled || ((futureReferenceStart == 0L || task.arrivalTime >= futureReferenceStart) && (futureReferenceEnd == 0L || task.arrivalTime <= futureReferenceEnd))) && task.taskType in _uiState.value.futureReferenceTaskTypes
                    }

            } else {

                emptyList()


            }

        // After finding the initial optimal solution, we will decide which path to take.

        // Execution logic is in applyAssignmentSolution().

        // Call 1: solve with optimizer model 1.
        var diff1Solution = com.alsalin.FlightScheduler.util.findOptimalAssignment(

            tasksToProcess = tasksToAssign,

            fixedAssignedTasks = _uiState.value.assignedTasks,

            mechanics = mechanicsToAssign,

            futureMonitoredTasks = futureTasksForOptimizer,

            isRadicalMode = _uiState.value.isRadicalModeEnabled,

            maxAllowedWorkloadDiff = 1

        )


        // Call 2: solve with optimizer model 2.
        val diff2Solution = com.alsalin.FlightScheduler.util.findOptimalAssignment(

            tasksToProcess = tasksToAssign,

            fixedAssignedTasks = _uiState.value.assignedTasks,

            mechanics = mechanicsToAssign,

            futureMonitoredTasks = futureTasksForOptimizer,

            isRadicalMode = _uiState.value.isRadicalModeEnabled,

            maxAllowedWorkloadDiff = 2

        )


        // --- Check for workload imbalance ---
        val rawDiffMax1 = diff1Solution?.assignments?.values?.sumOf { it.size } ?: 0
        // Counts the tasks each model placed; a null solution counts 0.
        val rawDiffMax2 = diff2Solution?.assignments?.values?.sumOf { it.size } ?: 0
        // Per-mechanic task counts after applying the model 2 solution.
        val allTasksForBalanceDiff2 = (_uiState.value.assignedTasks + (diff2Solution?.assignments?.values?.flatten() ?: emptyList()))
        val mechanicTaskCountsDiff2 = mechanicsToAssign.associate { mech ->
            mech.id to allTasksForBalanceDiff2.count { task -> task.assignedMechanicId == mech.id }
        }
        // Spread of raw per-mechanic totals after the second model, including tasks already
        // assigned: totals of 6, 4 and 5 give a spread of 2, which counts as an imbalance.
        val maxTasksDiff2 = mechanicTaskCountsDiff2.values.maxOrNull() ?: 0
        val minTasksDiff2 = mechanicTaskCountsDiff2.values.minOrNull() ?: 0
        val diff2HasImbalance = (maxTasksDiff2 - minTasksDiff2) > 1

        // PRIORITY CHECK: If model 2 assigns more tasks than model 1 but leaves the
        // per-mechanic task counts more than one apart, let the user choose between the two solutions.
        if (diff2Solution != null && rawDiffMax2 > rawDiffMax1 && diff2HasImbalance) {
            // Both solutions are held for the dialog's choice. The undo backups stay set, and
            // isUndoEnabled is not reset on this path.
            pendingDiff1Solution = diff1Solution
            // Example: the first model places 8 tasks and the second places 10 with a spread of 2.
            // Both are held, and the dialog reports 2 extra tasks.
            pendingDiff2Solution = diff2Solution
            _uiState.update {
                it.copy(
                    showWorkloadDiffConfirmDialog = true,
                    workloadDiffDialogMaxTasks = maxTasksDiff2,
                    workloadDiffDialogMinTasks = minTasksDiff2,
                    workloadDiffDialogAdditionalTasksCount = rawDiffMax2 - rawDiffMax1
                )
            }
            return
        }


        // The first model's result is used whenever it is non-null; the second is used only when
        // the first returned null.
        val bestSolution = diff1Solution ?: diff2Solution

        // --- 6. Check for errors and execute ---
        if (bestSolution != null) {
            applyAssignmentSolution(bestSolution)
            return
        }
        else {
            // Both models returned null. The backup is dropped, and only a log line records it.
            clearUndoState()
            Log.e("AssignmentDebug", "错误：优化器未能返回任何解决方案。")
        }
    }

    /**
     * 处理任务分派的完整业务流程。
     *
     * @param originalTask 从UI层传入的原始任务对象，用于复制。
     * @param newMechanicIds 分派的目标机务ID列表。
     * @param isNowMultiPerson 分派后，该任务组是单人还是多人模式。
     * @return 错误信息；成功时为 null。
     */

    fun handleTaskAssignment(
        originalTask: AircraftTask,
        newMechanicIds: Set<String>,
        isNowMultiPerson: Boolean,
        isForced: Boolean = false,
        ignoreConflict: Boolean = false,
        pickUpMechanicIds: Set<String> = emptySet(),
        sendOffMechanicIds: Set<String> = emptySet()
    ): String? {
        // Every manual assignment drops the auto-assign undo backup first, even when the pre-check
        // then rejects the assignment.
        clearUndoState()

        // --- 预检查：在开始后续流程前，对手动分派/交换的最终结果进行一次预检查 ---
        // 将 ignoreConflict 标记带入预检查
        val taskForPreCheck = originalTask.copy(ignoreTimeConflict = ignoreConflict)
        // Only a single-person, non-forced assignment is pre-checked; clearing, shared and forced
        // assignments skip it. The checked task carries ignoreConflict, so a user override reaches
        // the conflict check.
        if (!isNowMultiPerson && newMechanicIds.isNotEmpty() && !isForced) { // 仅对单人手动分派/交换进行预检查并且未被强制
            val targetMechanicId = newMechanicIds.first()
            val targetMechanic = _uiState.value.mechanics.find { it.id == targetMechanicId }
                ?: return "选择的机务不存在。"

            // The target's own copies of this task, matched by group id or by task id, are left
            // out, so a task is never checked against itself.
            val targetMechanicCurrentTasks = _uiState.value.assignedTasks
                .filter {
                    it.assignedMechanicId == targetMechanicId &&
                        (if (originalTask.duplicateGroupId != null) it.duplicateGroupId != originalTask.duplicateGroupId else it.id != originalTask.id)
                } // 排除与原始任务同属一个组的任务（无分组时排除原始任务本身），因为原始任务即将被移动或替换
            if (doesTaskConflictWithMechanicSchedule(
                    newTask = taskForPreCheck,
                    mechanicSchedule = targetMechanicCurrentTasks,
                    isRadicalMode = _uiState.value.isRadicalModeEnabled
                )
            ) {
                // Conflict messages start with 'CONFLICT_TIME:', which sets them apart from the
                // unknown-mechanic message. Nothing has been changed when either message is
                // returned.
                return "CONFLICT_TIME:与 ${targetMechanic.name} 的任务存在冲突。"
            }
        }

        val newlyCreatedTaskIds = mutableSetOf<String>()

        _uiState.update { currentState ->
            val newUnassignedTasks = currentState.unassignedTasks.toMutableList()
            val newAssignedTasks = currentState.assignedTasks.toMutableList()
            val newConflictingTasks = currentState.conflictingTasks.toMutableList()

            var existingGroupTasks =
                if (originalTask.duplicateGroupId != null) {
                    newAssignedTasks.filter { it.duplicateGroupId == originalTask.duplicateGroupId }
                } else {

                    newAssignedTasks.filter { it.id == originalTask.id }

                }

            // 获取一个任务对象作为本次操作的基础，以保留其当前的 duration
            val baseTask = existingGroupTasks.firstOrNull() ?: originalTask

            // 基础任务对象，带上来自UI的 ignoreConflict 标记
            val groupTask = baseTask.copy(ignoreTimeConflict = ignoreConflict)

            // 从已分配列表中移除旧的分组任务
            newAssignedTasks.removeAll(existingGroupTasks)

            // Remove the original task object from the unassigned and conflicting lists
            newUnassignedTasks.removeIf { it.id == originalTask.id }
            // The original id is also removed from these two lists, so the task no longer sits in
            // them once it is placed below.
            newConflictingTasks.removeIf { it.id == originalTask.id }

            // --- 核心分派逻辑 ---
            if (newMechanicIds.isEmpty()) {
                // 取消分派，将任务移回未分配列表
                newUnassignedTasks.add(
                    groupTask.copy(
                        assignedMechanicId = null,
                        isMultiPersonTask = false,
                        duplicateGroupId = null
                    )
                )
            } else if (isNowMultiPerson && newMechanicIds.size != 1) {
                // --- SHARED TASK LOGIC ---
                val sharedGroupId = originalTask.duplicateGroupId ?: UUID.randomUUID().toString()

                // Shared assignment makes one copy per mechanic, each with a new id and the same
                // group id, reusing the existing group id when there is one. Example: three
                // mechanic ids give three tasks in one group, and the original id no longer
                // exists.
                val createdTasks = newMechanicIds.map { mechId ->
                    groupTask.copy(
                        id = UUID.randomUUID().toString(),
                        assignedMechanicId = mechId,
                        isMultiPersonTask = true,
                        duplicateGroupId = sharedGroupId // All parts share the same group ID
                    )
                }
                newAssignedTasks.addAll(createdTasks)
                newlyCreatedTaskIds.addAll(createdTasks.map { it.id })
            } else {
                // 单人勤务，直接分派
                val newTask = groupTask.copy(
                    assignedMechanicId = newMechanicIds.first(),
                    isMultiPersonTask = false,
                    duplicateGroupId = null
                )
                // Single assignment keeps the base task's id, so the task moves rather than being
                // recreated. A one-id call flagged as multi-person also lands here, and with
                // several ids but isNowMultiPerson false only the first id in set order is used.
                newAssignedTasks.add(newTask)
                newlyCreatedTaskIds.add(newTask.id)
            }


            // --- 接送/送离任务处理逻辑 ---
            for (mechId in pickUpMechanicIds) {
                // Pick-up and send-off helpers are separate single tasks with fresh ids and no
                // group. They never ignore time conflicts, and they count 0.0 in
                // effectiveTaskCounts.
                val pickUpTask = groupTask.copy(
                    id = UUID.randomUUID().toString(),
                    assignedMechanicId = mechId,
                    taskType = TaskType.PickUp,
                    isMultiPersonTask = false,
                    duplicateGroupId = null,
                    ignoreTimeConflict = false
                )
                newAssignedTasks.add(pickUpTask)
                newlyCreatedTaskIds.add(pickUpTask.id)
            }

            for (mechId in sendOffMechanicIds) {
                val sendOffTask = groupTask.copy(
                    id = UUID.randomUUID().toString(),
                    assignedMechanicId = mechId,
                    taskType = TaskType.SendOff,
                    isMultiPersonTask = false,
                    duplicateGroupId = null,
                    ignoreTimeConflict = false
                )
                newAssignedTasks.add(sendOffTask)
                newlyCreatedTaskIds.add(sendOffTask.id)
            }

            // Every id created in this call is added to selectedTaskIds.
            currentState.copy(
                unassignedTasks = newUnassignedTasks,
                assignedTasks = newAssignedTasks,
                conflictingTasks = newConflictingTasks,
                selectedTaskIds = currentState.selectedTaskIds + newlyCreatedTaskIds
            )
        }
        refreshMissingScheduleTasksManually()
        return null // 返回null表示成功，没有错误
    }

    /**
     * Restores only the three task lists saved by autoAssignTasks; mechanics and monitoring data
     * are not rolled back.
     */
    fun undoLastAssignment(context: Context) {
        // All three backups are set and cleared together, so any null means there is nothing to
        // undo.
        if (unassignedTasksBackup == null || assignedTasksBackup == null || conflictingTasksBackup == null) {

            return // Nothing to undo

        }


        _uiState.update {

            it.copy(

                unassignedTasks = unassignedTasksBackup!!,

                assignedTasks = assignedTasksBackup!!,

                conflictingTasks = conflictingTasksBackup!!

            )

        }
        Toast.makeText(context, "上次安排已撤回。", Toast.LENGTH_SHORT).show()

        // Clearing after the restore allows a single undo step.
        clearUndoState() // Clear backups after use


    }






    /**
     * Moves the selected tasks from assignedTasks back to unassignedTasks and clears the
     * selection.
     */
    fun unassignSelectedTasks(context: Context) {
        val tasksToUnassignIds = _uiState.value.selectedTaskIds
        // An empty selection returns before any state change or toast.
        if (tasksToUnassignIds.isEmpty()) return

        _uiState.update { currentState ->
            val tasksToMove = currentState.assignedTasks.filter { it.id in tasksToUnassignIds }
                .map {
                    // Drop the assignment state the task carried while assigned
                    it.copy(assignedMechanicId = null)
                }
            // Selected ids that are not in assignedTasks are simply dropped from the selection.
            val newAssigned = currentState.assignedTasks.filterNot { it.id in tasksToUnassignIds }

            // Moved tasks are merged in, and the whole unassigned list is re-sorted by arrivalTime,
            // so their old position is not kept.
            currentState.copy(
                unassignedTasks = (currentState.unassignedTasks + tasksToMove).sortedBy { it.arrivalTime },
                assignedTasks = newAssigned,
                assignmentReviewMessage = null,
                selectedTaskIds = emptySet()
            )
        }
        refreshMissingScheduleTasksManually()
        clearUndoState()
        Toast.makeText(context, "\u5df2\u64a4\u56de ${tasksToUnassignIds.size} \u9879\u4efb\u52a1", Toast.LENGTH_SHORT).show()
    }
    /**
     * Undo is dropped before the reset, so a reset cannot be reverted.
     */
    fun resetAssignments() {
        clearUndoState()
        // Every task, cancelled or not, returns to unassignedTasks with no mechanic. distinctBy
        // keeps the first copy per id, so an unassigned copy wins over an assigned one. Members of
        // a duplicate group have different ids, so all of them stay, each keeping its group
        // fields.
        _uiState.update { currentState ->
            // Move every task back to the unassigned list, once per id
            val allTasks = (currentState.unassignedTasks + currentState.assignedTasks + currentState.conflictingTasks)
                .map { it.copy(assignedMechanicId = null) }
                .distinctBy { it.id }
                .sortedBy { it.arrivalTime }

            currentState.copy(
                unassignedTasks = allTasks,
                assignedTasks = emptyList(),
                conflictingTasks = emptyList(),
                assignmentReviewMessage = null,
                selectedTaskIds = emptySet()
            )
        }
        refreshMissingScheduleTasksManually()
    }

    /**
     * Creates unassigned pre-flight copies of the selected assigned post-flight tasks; the
     * post-flight tasks themselves stay assigned.
     */
    fun copyPostFlightToPreFlight(context: Context, selectedIds: Set<String>) {
        clearUndoState()
        // Only ids in the passed selection are used, not selectedTaskIds from state, and tasks of
        // other types are ignored.
        val postFlightTasks = _uiState.value.assignedTasks.filter {
            it.taskType == TaskType.PostFlight && selectedIds.contains(it.id)
        }

        if (postFlightTasks.isEmpty()) {
            Toast.makeText(context, "\u8bf7\u5148\u52fe\u9009\u9700\u8981\u8f6c\u6362\u7684\u822a\u540e\u4efb\u52a1\u3002", Toast.LENGTH_SHORT).show()
            return
        }

        val newPreFlightTasks = mutableListOf<AircraftTask>()

        // 1. Single-person tasks: one pre-flight copy each
        postFlightTasks.filterNot { it.isMultiPersonTask }.forEach { postTask ->
            newPreFlightTasks.add(
                postTask.copy(
                    id = UUID.randomUUID().toString(),
                    assignedMechanicId = null,
                    taskType = TaskType.PreFlight
                )
            )
        }

        // 2. Multi-person tasks: one pre-flight copy per duplicate group
        val groupedMultiTasks = postFlightTasks
            .filter { it.isMultiPersonTask && it.duplicateGroupId != null }
            .groupBy { it.duplicateGroupId!! }

        // Each copy gets a new id and no mechanic but keeps every other field, including times,
        // gate and the group fields. A multi-person task without a group id fits neither branch
        // and gets no copy.
        groupedMultiTasks.forEach { (_, groupTasks) ->
            // The first task of the group stands for the whole group
            val representativePostTask = groupTasks.first()

            newPreFlightTasks.add(
                representativePostTask.copy(
                    id = UUID.randomUUID().toString(),
                    assignedMechanicId = null,
                    taskType = TaskType.PreFlight
                )
            )
        }

        if (newPreFlightTasks.isNotEmpty()) {
            _uiState.update { currentState ->
                currentState.copy(
                    unassignedTasks = currentState.unassignedTasks + newPreFlightTasks,
                    assignmentReviewMessage = null
                )
            }
            Toast.makeText(context, "\u5df2\u5c06 ${postFlightTasks.size} \u6761\u822a\u540e\u4efb\u52a1\u590d\u5236\u4e3a ${newPreFlightTasks.size} \u6761\u822a\u524d\u4efb\u52a1\u3002", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * [Debug Only] Simulates an added flight.
     */
    fun addDummyAddedFlightForTesting() {
        // Debug only: adds a flight to monitoredTasks and records an ADDED change; the task lists
        // and notifications are left alone.
        if (!_uiState.value.isDebugModeEnabled) {
            return
        }
        // 1. Create a new flight task
        val startTime = System.currentTimeMillis()
        val newFlightId = UUID.randomUUID().toString()
        val endTime = startTime + TimeUnit.HOURS.toMillis(2) // +2 hours
        val flightNumber = "CZTEST"
        val aircraftNumber = "B-DUMMY"
        val gate = "G${(10..99).random()}"

        // The flight arrives now and departs two hours later, at a random gate from G10 to G99.
        val newTask = AircraftTask(
            id = newFlightId,
            aircraftNumber = aircraftNumber,
            flightNumber = flightNumber,
            arrivalTime = startTime,
            departureTime = endTime,
            gate = gate,
            taskType = TaskType.Normal
        )

        // 2. Create the ADDED flight change event
        val addChange = FlightChange(
            type = ChangeType.ADDED,
            oldTask = null,
            newTask = newTask
        )

        // 3. Add the flight to the monitored tasks and log the change
        _uiState.update { currentState ->
            currentState.copy(
                monitoredTasks = listOf(newTask) + currentState.monitoredTasks,
                flightChanges = listOf(addChange) + currentState.flightChanges
            )
        }
    }

    /**
     * [Debug Only] Simulates a gate change on a random monitored flight.
     */
    fun addDummyGateChangeForTesting() {
        if (!_uiState.value.isDebugModeEnabled) {
            return
        }
        _uiState.update { currentState ->
            if (currentState.monitoredTasks.isEmpty()) return@update currentState
            // Picks any monitored task, so repeated calls may hit the same flight; an empty list
            // leaves the state unchanged.
            val originalTask = currentState.monitoredTasks.random()

            val newGate = "G${(10..99).random()}"

            val newTask = originalTask.copy(gate = newGate)

            val gateChange = FlightChange(
                type = ChangeType.GATE_CHANGED,
                oldTask = originalTask,
                newTask = newTask
            )

            // Replace the original task with the changed one
            val newMonitoredTasks = currentState.monitoredTasks.map {
                if (it.id == originalTask.id) {
                    newTask
                } else {
                    it
                }
            }

            currentState.copy(
                monitoredTasks = newMonitoredTasks,
                flightChanges = listOf(gateChange) + currentState.flightChanges
            )
        }
    }

    /**
     * [Debug Only] Simulates the removal of a random monitored flight.
     */
    fun removeDummyFlightForTesting() {
        // Debug only: removes a random monitored flight and marks its tasks cancelled, without
        // going through processRefreshedMonitoringData.
        if (!_uiState.value.isDebugModeEnabled) {
            return
        }

        _uiState.update { currentState ->
            if (currentState.monitoredTasks.isEmpty()) return@update currentState
            val taskToRemove = currentState.monitoredTasks.random()

            // Marks the tasks of the removed flight as canceled
            fun cancelTasks(list: List<AircraftTask>): List<AircraftTask> {
                // Matches on aircraft and flight number, not id, so every task of that flight in
                // all three lists is flagged. The tasks stay in their lists; only isCancelled
                // changes.
                return list.map { task ->
                    if (task.aircraftNumber == taskToRemove.aircraftNumber && task.flightNumber == taskToRemove.flightNumber) {
                        task.copy(isCancelled = true)
                    } else {
                        task
                    }
                }
            }

            val removeChange = FlightChange(
                type = ChangeType.REMOVED,
                oldTask = taskToRemove,
                newTask = null
            )

            // Removes only the one monitored entry with the chosen id.
            val newMonitoredTasks = currentState.monitoredTasks.filterNot { it.id == taskToRemove.id }

            currentState.copy(
                monitoredTasks = newMonitoredTasks,
                unassignedTasks = cancelTasks(currentState.unassignedTasks),
                assignedTasks = cancelTasks(currentState.assignedTasks),
                conflictingTasks = cancelTasks(currentState.conflictingTasks),
                flightChanges = listOf(removeChange) + currentState.flightChanges
            )
        }
    }


    /**
     * [Debug Only] Simulates five flights of one aircraft landing one by one, a further flight per call,
     * and feeds each step through processRefreshedMonitoringData.
     */
    fun testSameAircraftConflictFix(context: Context) {
        // Debug only: each call builds five flights for one aircraft and feeds them through the
        // real refresh path. Step 0 gives all flights the second status string, and each later
        // step gives one more flight the first. The seventh call resets the step instead of
        // processing.
        if (!_uiState.value.isDebugModeEnabled) return

        val testTail = "B-\u6a21\u62df-\u51b2\u7a81\u98de\u673a" // same tail number for all flights
        val flightNumbers = listOf("CZ1001", "CZ1002", "CZ1003", "CZ1004", "CZ1005")

        val flightArray = JSONArray()

        // Flights with an index below the step get the first status; at step 3, that is the first
        // three flights.
        flightNumbers.forEachIndexed { index, flightNo ->
            // Flights before the current step are reported as landed
            val status = if (index < debugLandingTestStep) "\u786e\u8ba4\u843d\u5730" else "\u8ba1\u5212"
            flightArray.put(createMockFlight(testTail, flightNo, status))
        }

        // The payload has no status or nextIntervalMs field, so it takes the success path and
        // keeps the current interval. Its GLOBAL mode is stored after this refresh, so when the
        // mode was OFF, landing notifications start from the next call.
        val jsonObject = JSONObject().apply {
            put("flights", flightArray)
            put("landingMonitorMode", "GLOBAL")
        }

        if (debugLandingTestStep == 0) {
            Toast.makeText(context, "\u3010\u521d\u59cb\u5316\u3011\u5df2\u6dfb\u52a0\u540c\u98de\u673a5\u4e2a\u822a\u73ed", Toast.LENGTH_SHORT).show()
        } else if (debugLandingTestStep in 1..5) {
            Toast.makeText(context, "\u3010\u6a21\u62df\u6b65\u9aa4 $debugLandingTestStep/5\u3011\u822a\u73ed ${flightNumbers[debugLandingTestStep - 1]} \u843d\u5730\u63d0\u9192", Toast.LENGTH_SHORT).show()
        } else {
            debugLandingTestStep = 0
            Toast.makeText(context, "\u6d4b\u8bd5\u5df2\u91cd\u7f6e\uff0c\u518d\u6b21\u70b9\u51fb\u91cd\u65b0\u5f00\u59cb", Toast.LENGTH_SHORT).show()
            return // the next call starts over
        }

        processRefreshedMonitoringData(jsonObject.toString(), context)

        // Incremented after processing, so the value used in this call is the step just simulated.
        debugLandingTestStep++
    }

    /**
     * Builds one mock flight entry for the monitoring payload.
     */
    @Throws(JSONException::class)
    private fun createMockFlight(tail: String, flight: String, status: String): JSONObject {
        // Builds the flight JSON passed to parseFlightScheduleJson. Only the flight number and
        // status vary, and the date is today's in the device time zone.
        return JSONObject().apply {
            put("tailNumber", tail)
            put("flightNumber", flight)
            put("flightDate", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
            put("gate", "T1")
            put("preciseStatus", status)
            put("departureAirport", "\u5e7f\u5dde")
            put("arrivalAirport", "\u5317\u4eac")
            put("etdEta", "12:00/14:00")
            put("aircraftType", "A321")
        }
    }

    /**
     * Empties the set of newly assigned ids that applyAssignmentSolution filled.
     */
    fun onNewAssignmentsConsumed() {
        _uiState.update {
            it.copy(
                newlyAssignedTaskIds = emptySet(),
            )
        }
    }

    fun onSelectedTaskIdsChange(newIds: Set<String>) {
        _uiState.update { it.copy(selectedTaskIds = newIds) }
    }

    fun setLastSelectedTab(index: Int) {
        _uiState.update {
            it.copy(lastSelectedTab = index)
        }
    }



    fun setAssignmentNotepadView(isNotepad: Boolean) {
        _uiState.update { 
            it.copy(isAssignmentNotepadView = isNotepad) 
        }
    }

    fun setDebugMode(enabled: Boolean) {
        _uiState.update { it.copy(isDebugModeEnabled = enabled) }
    }

    /**
     * 导出 Markdown 格式的排班对比报告（AI 推荐 vs 人工实际），并复制到剪贴板
     */
    fun exportAssignmentComparisonReport(context: Context) {
        // The when is exhaustive over TaskType, so adding a type needs a label here or this code
        // stops compiling.
        fun getTaskTypeName(type: TaskType): String {
            return when (type) {
                TaskType.Normal -> "短停"
                TaskType.PreFlight -> "航前"
                TaskType.PostFlight -> "航后"
                TaskType.PickUp -> "接机"
                TaskType.SendOff -> "送机"
            }
        }

        // Builds a Markdown report comparing a fresh solver run with the current assignments and
        // copies it to the clipboard; the state is not changed.
        val currentState = _uiState.value
        val activeMechanics = currentState.mechanics.filter { !it.isSpecial }
        
        // 获取所有当前排班中存在的可见任务作为对比对象
        val displayTasks = (currentState.assignedTasks + currentState.unassignedTasks + currentState.conflictingTasks)
            .filter { !it.isCancelled && !it.isIgnored }
        
        if (displayTasks.isEmpty()) {
            Toast.makeText(context, "当前没有可排班的任务数据", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 筛选未来航班参考数据
        val refStart = currentState.futureReferenceStartTime
        val refEnd = currentState.futureReferenceEndTime
        val isCustom = currentState.isFutureCustomRangeEnabled
        // Future flights are filtered as in autoAssignTasks, except that ids already present in
        // the task lists are not excluded here.
        val inWindowFutureTasks = if (currentState.isFutureRhythmEnabled) {
            currentState.monitoredTasks.filter { task ->
                !task.isCancelled && 
                !currentState.ignoredFutureTaskIds.contains(task.id) &&
                (!isCustom || ((refStart == 0L || task.arrivalTime >= refStart) && (refEnd == 0L || task.arrivalTime <= refEnd))) &&
                currentState.futureReferenceTaskTypes.contains(task.taskType)
            }
        } else {
            emptyList()
        }

        // 调用算法重新跑一遍最优分配方案作为「AI 预测」
        val aiSolution = findOptimalAssignment(
            tasksToProcess = displayTasks,
            fixedAssignedTasks = emptyList(),
            mechanics = activeMechanics,
            futureMonitoredTasks = inWindowFutureTasks,
            isRadicalMode = currentState.isRadicalModeEnabled,
            maxAllowedWorkloadDiff = 2
        )
        
        // The solver gets every visible task, already assigned ones included, with no fixed tasks
        // and a workload gap of 2, so it plans from scratch. A null result makes every task read
        // as unassigned on the AI side.
        val aiAssignments = aiSolution?.assignments ?: emptyMap()
        val aiTaskMechanicMap = mutableMapOf<String, String>() // taskId -> mechanicName
        aiAssignments.forEach { (mechId, tasks) ->
            val mech = activeMechanics.find { it.id == mechId }
            val mechName = mech?.name ?: "未知机务"
            tasks.forEach { task ->
                aiTaskMechanicMap[task.id] = mechName
            }
        }
        
        // 当前实际手动分配
        val actualTaskMechanicMap = mutableMapOf<String, String>() // taskId -> mechanicName
        // Assignments to special mechanics or to unknown ids are left out, so such tasks read as
        // unassigned on the actual side.
        currentState.assignedTasks.forEach { task ->
            val mechName = activeMechanics.find { it.id == task.assignedMechanicId }?.name
            if (mechName != null) {
                actualTaskMechanicMap[task.id] = mechName
            }
        }
        
        var matchCount = 0
        var adjustCount = 0
        val adjustDetails = mutableListOf<String>()
        
        // 排序任务
        val sortedTasks = displayTasks.sortedWith(compareBy<AircraftTask> {
            // Pre-flight tasks sort by departure and all others by arrival, matching the time
            // column below.
            if (it.taskType == TaskType.PreFlight) it.departureTime else it.arrivalTime
        })
        
        val tableContent = StringBuilder()
        tableContent.append("| 航班号 | 飞机号 | 机位 | 任务类型 | 计划时间 | AI 推荐人员 | 人工实际人员 | 对比结果 |\n")
        tableContent.append("| --- | --- | --- | --- | --- | --- | --- | --- |\n")
        
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        
        // A task counts as matching when both sides give the same name, including when both are
        // unassigned; two mechanics with the same name also match.
        sortedTasks.forEach { task ->
            val recommended = aiTaskMechanicMap[task.id] ?: "未分配"
            val actual = actualTaskMechanicMap[task.id] ?: "未分配"
            val isSame = recommended == actual
            val result = if (isSame) "✅ 一致" else "⚠️ 人工调整"
            
            val taskTypeStr = getTaskTypeName(task.taskType)

            if (isSame) {
                matchCount++
            } else {
                adjustCount++
                adjustDetails.add("- **${task.flightNumber ?: "未编号"}(${task.aircraftNumber})**: AI 推荐 `[$recommended]` ➔ 人工调整为 `[$actual]` (机位: ${task.gate}, 类型: $taskTypeStr)")
            }
            
            // Non-positive times print as '--:--'; HH:mm uses the device time zone.
            val timeStr = try {
                val time = if (task.taskType == TaskType.PreFlight) task.departureTime else task.arrivalTime
                if (time > 0) sdf.format(Date(time)) else "--:--"
            } catch (e: Exception) {
                "--:--"
            }
            
            tableContent.append(
                String.format(
                    "| %s | %s | %s | %s | %s | %s | %s | %s |\n",
                    task.flightNumber ?: "--",
                    task.aircraftNumber,
                    task.gate,
                    taskTypeStr,
                    timeStr,
                    recommended,
                    actual,
                    result
                )
            )
        }
        
        val total = sortedTasks.size
        // Example: 8 matches out of 10 tasks give '80.0%'.
        val consistencyRate = if (total > 0) String.format(Locale.getDefault(), "%.1f%%", (matchCount.toDouble() / total) * 100) else "0%"
        val currentTimeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val radicalMode = if (currentState.isRadicalModeEnabled) "开启" else "关闭"
        val futureRhythm = if (currentState.isFutureRhythmEnabled) "开启" else "关闭"
        
        val reportBuilder = StringBuilder()
        reportBuilder.append("# 📊 排班对比报告 (AI 智能排班 vs 人工最终决策)\n\n")
        reportBuilder.append("**生成时间**：$currentTimeStr\n")
        reportBuilder.append("**模式设置**：激进穿插放行 [$radicalMode] | 前瞻模式 [$futureRhythm]\n\n")
        reportBuilder.append("## 📈 概览统计\n")
        reportBuilder.append("- **总任务数**：$total 个\n")
        reportBuilder.append("- **对比一致率**：$consistencyRate ($matchCount/$total 相同)\n")
        reportBuilder.append("- **人工调整数**：$adjustCount 个任务被手动干预\n\n")
        
        reportBuilder.append("## 👥 工量分配对比\n")
        reportBuilder.append("| 人员名称 | 人工实际分配数 | AI 推荐分配数 | 工量差异 |\n")
        reportBuilder.append("| --- | --- | --- | --- |\n")
        // Actual counts include cancelled and ignored assigned tasks, which the task table leaves
        // out. A positive gap gets a '+' sign, so 5 actual and 3 recommended give '+2'.
        activeMechanics.forEach { mech ->
            val actualCount = currentState.assignedTasks.count { it.assignedMechanicId == mech.id }
            val recommendedTasks = aiAssignments[mech.id]
            val recommendedCount = recommendedTasks?.size ?: 0
            val diff = actualCount - recommendedCount
            val diffStr = if (diff > 0) "+$diff" else "$diff"
            reportBuilder.append("| ${mech.name} | $actualCount | $recommendedCount | $diffStr |\n")
        }
        
        reportBuilder.append("\n## 📋 详细任务对比明细\n")
        reportBuilder.append(tableContent.toString())
        reportBuilder.append("\n")
        
        if (adjustDetails.isNotEmpty()) {
            reportBuilder.append("## 🔍 人工手动修正记录\n")
            adjustDetails.forEach { detail ->
                reportBuilder.append(detail).append("\n")
            }
            reportBuilder.append("\n")
        }
        
        reportBuilder.append("---\n*注：本报告由 FlightScheduler 开发者工具自动生成，可直接发送给 AI 进行算法权重调优。*\n")
        
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard != null) {
            val clip = ClipData.newPlainText("SchedulingComparisonReport", reportBuilder.toString())
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "✅ 排班对比报告已成功复制到剪贴板！", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, "无法获取剪贴板服务", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The list is recomputed at once; turning the alert off empties it.
     */
    fun setMissingScheduleAlertEnabled(enabled: Boolean) {
        _uiState.update { it.copy(isMissingScheduleAlertEnabled = enabled) }
        refreshMissingScheduleTasksManually()
    }

    fun setFutureRhythmEnabled(enabled: Boolean) {
        _uiState.update { it.copy(isFutureRhythmEnabled = enabled) }
    }

    fun setRadicalModeEnabled(enabled: Boolean) {
        _uiState.update { it.copy(isRadicalModeEnabled = enabled) }
    }

    /**
     * originalRefreshInterval remembers the slider value while a landing mode is on. Example: from
     * OFF at 5 minutes, GLOBAL stores 5 and runs at 30,000 ms. SUBSCRIBED then keeps 5 and runs at
     * 60,000 ms. OFF restores 5 minutes, or 300,000 ms.
     */
    fun setLandingMonitorMode(mode: LandingMonitorMode, context: Context) {
        // Read before the update, and used only when the previous mode was OFF.
        val currentInterval = _uiState.value.monitoringIntervalMinutes
        _uiState.update { state ->
            val newRefreshInterval = if (state.landingMonitorMode == LandingMonitorMode.OFF) {
                currentInterval
            } else {
                state.originalRefreshInterval
            }
            val newRefreshIntervalByMode = when (mode) {
                LandingMonitorMode.GLOBAL, LandingMonitorMode.SUBSCRIBED -> 1
                LandingMonitorMode.OFF -> newRefreshInterval
            }
            state.copy(
                landingMonitorMode = mode,
                originalRefreshInterval = newRefreshInterval,
                monitoringIntervalMinutes = newRefreshIntervalByMode,
                monitoringIntervalMs = if (mode == LandingMonitorMode.GLOBAL) 30_000L else newRefreshIntervalByMode * 60L * 1000L
            )
        }
        // During a session the service is restarted at once with the new interval; GLOBAL always
        // sends 30,000 ms.
        if (_uiState.value.monitoringSessionData != null) {
            val startIntent = Intent(context, FlightMonitoringService::class.java).apply { action = FlightMonitoringService.ACTION_START }
            startIntent.putExtra(FlightMonitoringService.EXTRA_INTERVAL_MS, if (mode == LandingMonitorMode.GLOBAL) 30_000L else _uiState.value.monitoringIntervalMs)
            context.startService(startIntent)
        }
    }



    // 订阅指定ID 的任务，并通过 AppStateRepository 保存
    fun activateSubscribedLandingMonitor(taskIds: Set<String>, context: Context) {
        // Switches to SUBSCRIBED for the given ids at a one-minute interval, remembering the
        // slider value the same way as setLandingMonitorMode.
        val currentInterval = _uiState.value.monitoringIntervalMinutes
        // 更新状态
        _uiState.update { oldState ->
            // 如果之前是关闭的，就用当前滑块的值；如果之前是开着的，就保持原样
            val safeInterval = if (oldState.landingMonitorMode == LandingMonitorMode.OFF) {
                currentInterval
            } else {
                oldState.originalRefreshInterval
            }
            oldState.copy(
                landingMonitorMode = LandingMonitorMode.SUBSCRIBED,
                monitoringIntervalMs = 60000L,
                subscribedTaskIds = taskIds,
                originalRefreshInterval = safeInterval,
                monitoringIntervalMinutes = 1
            )
        }
        // Besides the regular save, this writes the mode, ids and interval straight onto the
        // stored state with saveSynchronously. It then continues on the main dispatcher with
        // ActivateLandingMonitorCoroutine.
        viewModelScope.launch(Dispatchers.IO) {
            // 这一步确保了用户退出 App 重进时，能记住是"特定降落模式"
            val currentState = repository.load()
            repository.saveSynchronously(
                currentState.copy(
                    landingMonitorMode = LandingMonitorMode.SUBSCRIBED,
                    subscribedTaskIds = taskIds,
                    monitoringIntervalMinutes = 1
                )
            )
            withContext(Dispatchers.Main, ActivateLandingMonitorCoroutine(this@FlightMechanicViewModel, context))
        }
    }

    // 直接发送一条航班变动通知，点击后跳转到监控页面
    private fun sendDirectNotification(context: Context, title: String, content: String) {
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)!!
        val notifyIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.NAVIGATE_TO_MONITORING_EXTRA, true)
        }
        // The current time in milliseconds, cut to an Int, serves as both request code and
        // notification id, so these notifications stack rather than replace each other; two posted
        // in the same millisecond share an id.
        val pendingIntent = PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), notifyIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(context, CHANGE_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
    }


    /**
     * 切换忽略未来重点表中的任务
     * 只是" UI 状态"的切换 它不操作数据库 # 修改 UI 缓存 (UiState)
     */
    fun toggleIgnoredFutureTask(taskId: String) {
        // Toggles membership. The saver still persists ignoredFutureTaskIds, and autoAssignTasks
        // and the report skip ignored ids.
        _uiState.update { state ->
            val newIgnoredIds = if (state.ignoredFutureTaskIds.contains(taskId)) {
                state.ignoredFutureTaskIds - taskId // 恢复追踪
            } else {
                state.ignoredFutureTaskIds + taskId // 忽略
            }
            state.copy(ignoredFutureTaskIds = newIgnoredIds)
        }
    }


    // 判断监控任务是否已有同一飞机、时间相近（1小时内）且未取消的排班任务
    private fun isMonitoredTaskScheduled(
        monitoredTask: AircraftTask,
        assignedTasks: List<AircraftTask>
    ): Boolean {
        // True when any uncancelled assigned task has the same normalized aircraft number and an
        // arrival or departure within one hour, inclusive. Example: monitored 'B-1234' arriving at
        // 10:00 matches an assigned 'b1234' arriving at 10:50.
        val targetId = monitoredTask.aircraftNumber.replace("-", "").replace(" ", "").uppercase()
        if (assignedTasks.isEmpty()) return false

        return assignedTasks.any { scheduledTask ->
            val scheduledId =
                scheduledTask.aircraftNumber.replace("-", "").replace(" ", "").uppercase()
            val isSameAircraft = scheduledId == targetId
            val isTimeClose =
                abs(scheduledTask.arrivalTime - monitoredTask.arrivalTime) <= 3600000L ||
                        abs(scheduledTask.departureTime - monitoredTask.departureTime) <= 3600000L
            isSameAircraft && isTimeClose && !scheduledTask.isCancelled
        }
    }

    // 下面是关于UI专属方法 分割线 ------------------------------------------------------

    /**
     * 手动刷新未排班表
     */
    private fun refreshMissingScheduleTasksManually() {
        // Recomputes missingScheduleTasks from the current state with the same rule as the refresh
        // alert, but never posts a notification or touches the notified ids.
        val currentState = _uiState.value
        if (!currentState.isMissingScheduleAlertEnabled) {
            _uiState.update { it.copy(missingScheduleTasks = emptyList()) }
            return
        }

        val now = System.currentTimeMillis()
        val thresholdMs = 60 * 60 * 1000L

        val scheduledTasks = currentState.assignedTasks
        val monitoredTasks = currentState.monitoredTasks

        // A flight arriving less than 60 minutes from now, or already arrived, is checked; one
        // arriving 60 minutes or more from now is too far.
        val missingTasks = monitoredTasks.filter { monitoredTask ->
            val isTooFar = (monitoredTask.arrivalTime - now) >= thresholdMs
            if (isTooFar) return@filter false

            when {
                monitoredTask.isCancelled -> false
                monitoredTask.isIgnored -> false
                else -> !isMonitoredTaskScheduled(monitoredTask, scheduledTasks)
            }
        }
        _uiState.update { it.copy(missingScheduleTasks = missingTasks) }
    }

    //切换任务忽略状态
    fun toggleTaskIgnore(task: AircraftTask, context: Context? = null) {
        // 1. 准备新的数据
        val newIgnoredStatus = !task.isIgnored
        // The updated task goes to the task lists through updateTask, which may enrich it, and to
        // monitoredTasks as it is. updateTask recomputes the missing list before monitoredTasks
        // changes, so it is recomputed again below.
        val updatedTask = task.copy(isIgnored = newIgnoredStatus)
        // 保存更新后的任务
        updateTask(updatedTask)

        // 2. 【关键】立即更新 UI 列表中的显示
        _uiState.update { state ->
            val newMonitoredList = state.monitoredTasks.map {
                if (it.id == task.id) updatedTask else it
            }
            state.copy(monitoredTasks = newMonitoredList)
        }

        // 3. 【关键】立即刷新未排班表
        refreshMissingScheduleTasksManually()

        // 提示
        if (newIgnoredStatus && context != null) {
            Toast.makeText(context, "已排除该任务，不再提醒", Toast.LENGTH_SHORT).show()
        }

    }

    // 手动修改"未来记录重点表"的时间范围
    fun setFutureReferenceTimeRange(start: Long, end: Long) {
        // A bound of 0 leaves that side of the range open when autoAssignTasks and the report
        // filter future flights.
        _uiState.update {
            it.copy(
                futureReferenceStartTime = start,
                futureReferenceEndTime = end
            )
        }
    }

    /**
     * 更改是否启用 自定义时间范围
     */
    fun setFutureCustomRangeEnabled(enabled: Boolean) {
        _uiState.update { it.copy(isFutureCustomRangeEnabled = enabled) }
    }

    /**
     * 更改是否启用 自定义任务范围
     */
    fun setFutureReferenceTaskTypes(types: Set<TaskType>) {
        _uiState.update { it.copy(futureReferenceTaskTypes = types) }
    }

    //  自动检查更新逻辑
    fun checkForUpdate(context: Context) {
        // The check itself runs in runUpdateCheck on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            runUpdateCheck(context)
        }
    }

    // 清除更新信息并重置下载状态
    fun clearUpdateState() {
        // Resets both the offered update and the download progress.
        _uiState.update { it.copy(availableUpdate = null, downloadState = DownloadState.Idle) }
    }

    /**
     * 执行下载任务
     */
    fun startDownloadUpdate(context: Context, url: String, versionName: String) {
        // 这里的 versionName 强烈建议从 updateInfo 里传过来
        UpdateManager.downloadApk(context, url, versionName)
            .onEach { state ->
                _uiState.update { currentState ->
                    currentState.copy(downloadState = state)
                }
                // Each download state is copied into the UI state. Success starts installing the
                // downloaded file, and Error shows a toast on the main thread. Every call starts
                // another collection in viewModelScope.
                if (state is DownloadState.Success) {
                    UpdateManager.installApk(context, state.file)
                } else if (state is DownloadState.Error) {
                    withContext(Dispatchers.Main) {
                        showDownloadFailure(context, state)
                    }

                }
            }
            .launchIn(viewModelScope)
    }
}
