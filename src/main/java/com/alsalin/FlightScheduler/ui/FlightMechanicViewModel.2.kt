package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import com.alsalin.FlightScheduler.service.FlightMonitoringService
import com.alsalin.FlightScheduler.service.MonitoringEvents
import com.alsalin.FlightScheduler.util.AssignmentSolution
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// Holds the UI state together with the MRO cookie, login and ID matching actions
// and the monitoring start, resume and import actions.
class FlightMechanicViewModel(
    private val repository: AppStateRepository
) : ViewModel() {

    private var assignedTasksBackup: List<AircraftTask>? = null
    private var conflictingTasksBackup: List<AircraftTask>? = null
    private var debugLandingTestStep = 0
    private var pendingDiff1Solution: AssignmentSolution? = null
    private var pendingDiff2Solution: AssignmentSolution? = null
    private var unassignedTasksBackup: List<AircraftTask>? = null

    private val _uiState = MutableStateFlow(FlightMechanicUiState())
    val uiState = _uiState.asStateFlow()

    private val aircraftStatusTracker = mutableMapOf<String, String>()

    // ==========================================
    // 查询已移除的航班
    // ==========================================
    fun searchRemovedFlight(task: AircraftTask, context: Context) {
        val authHeader = _uiState.value.monitoringCookie
        val payload = _uiState.value.monitoringToken

        if (authHeader.isNullOrBlank()) {
            Toast.makeText(context, "未找到有效的监控Cookie，请重新导入数据", Toast.LENGTH_SHORT).show()
            return
        }

        val flightUrl = "https://flight-data.example/api/flight/$payload"

        // Clears the previous result before the request so an older flight's data is not shown
        // while this one loads.
        _uiState.update { it.copy(isSearchingRemovedFlight = true, removedFlightSearchResult = null) }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
                val request = Request.Builder().url(flightUrl).header("Authorization", authHeader).get().build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val jsonString = response.body?.string()
                        // Only a body that starts with "{" counts as data. Any other non-blank or
                        // blank body is replaced by an error JSON string, so the result viewer
                        // always receives JSON.
                        if (!jsonString.isNullOrBlank() && jsonString.startsWith("{")) {
                            // 获取到了关键 JSON 字符串
                            _uiState.update { it.copy(isSearchingRemovedFlight = false, removedFlightSearchResult = jsonString) }

                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "✅ 获取成功！点击右侧按钮可查看数据", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            _uiState.update { it.copy(isSearchingRemovedFlight = false, removedFlightSearchResult = "{\"error\": \"未获取到有效数据\"}") }
                            withContext(Dispatchers.Main) { Toast.makeText(context, "云端无该航班数据", Toast.LENGTH_SHORT).show() }
                        }
                    } else {
                        withContext(Dispatchers.Main) { Toast.makeText(context, "查询失败: HTTP ${response.code}", Toast.LENGTH_SHORT).show() }
                        // On an HTTP error the result stays null, unlike the empty-body case
                        // above.
                        _uiState.update { it.copy(isSearchingRemovedFlight = false) }
                    }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isSearchingRemovedFlight = false) }
                withContext(Dispatchers.Main) { Toast.makeText(context, "网络异常: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    fun clearRemovedFlightSearchResult() {
        _uiState.update { it.copy(removedFlightSearchResult = null) }
    }

    // === 清除MRO登录信息并设置状态 ===
    fun clearMroCredentials(context: Context) {
        // Clearing credentials works only in debug mode. Otherwise the call does nothing.
        if (!_uiState.value.isDebugModeEnabled) return

        val cookieManager = android.webkit.CookieManager.getInstance()
        // An empty value with an expiry in the past deletes the cookie. flush writes the removal
        // to storage.
        cookieManager.setCookie("https://portal.maint-hub.example", "Admin-Token=; expires=Thu, 01 Jan 1970 00:00:00 GMT")
        cookieManager.flush()

        _uiState.update { it.copy(isMroLoggedIn = false) }
        android.widget.Toast.makeText(context, "MRO登录凭证已清除", android.widget.Toast.LENGTH_SHORT).show()
    }

    fun updateMroLoginStatus(isLoggedIn: Boolean) {
        _uiState.update { it.copy(isMroLoggedIn = isLoggedIn) }
    }

    // === 检查当前缓存的登录凭证 ===
    fun checkMroLoginStatus() {
        val cookieManager = android.webkit.CookieManager.getInstance()
        val cookies = cookieManager.getCookie("https://portal.maint-hub.example")

        // This is a substring check on the whole cookie string. hasMroToken is raised only while
        // not marked logged in.
        if (cookies != null && cookies.contains("Admin-Token")) {
            if (!_uiState.value.isMroLoggedIn) {
                _uiState.update { it.copy(hasMroToken = true) }
            }
            // 后台请求以刷新 Token 寿命
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val client = okhttp3.OkHttpClient.Builder()
                        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                        .build()
                    val url = "https://portal.maint-hub.example/dev-api/maintenance/plan/export/home?pageNum=1&pageSize=10&submit=Y&list=Y"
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
            _uiState.update { it.copy(isMroLoggedIn = false, hasMroToken = false) }
        }
    }

    // ==========================================
    // MRO 自动绑定逻辑
    // ==========================================

    fun autoMatchMroId(mechanic: Mechanic, context: Context) {
        // 直接从 WebView 的 CookieManager 动态获取 Token
        val cookieManager = android.webkit.CookieManager.getInstance()
        val cookieStr = cookieManager.getCookie("https://portal.maint-hub.example")

        var authToken = ""
        cookieStr?.split(";")?.forEach { item ->
            val kv = item.trim()
            if (kv.startsWith("Admin-Token=")) {
                try {
                    // The cookie value may be percent-encoded. If several Admin-Token entries
                    // exist, the last one that decodes wins. A failed decode leaves the earlier
                    // value in place.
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

        // Adds the prefix only once, so a token already stored with "Bearer " is sent unchanged.
        if (!authToken.startsWith("Bearer ")) authToken = "Bearer $authToken"

        // Locale.US keeps the date digits ASCII whatever the device locale. The same day fills the
        // current, start and end month fields.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = sdf.format(Date())
        Toast.makeText(context, "正在查询 MRO ID...", Toast.LENGTH_SHORT).show()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()

                // Only the first page of 40 rows is searched.
                val url = "https://portal.maint-hub.example/dev-api/maintenance/plan/export/home" +
                        "?currentMonth=$today&endMonth=$today&startMonth=$today" +
                        "&pageNum=1&pageSize=40&isHalt=1&ft_GroupByAircraft=Y&isSubmitted=Y"

                val request = Request.Builder()
                    .url(url)
                    .header("authorization", authToken)
                    .get()
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "请求MRO失败: ${response.code}", Toast.LENGTH_SHORT).show()
                        }
                        // Ends the coroutine. Because use is inline, the response is still closed.
                        return@launch
                    }

                    val jsonStr = response.body?.string() ?: ""
                    val jsonObj = org.json.JSONObject(jsonStr)
                    val rows = jsonObj.optJSONArray("rows") ?: org.json.JSONArray()

                    val candidates = mutableListOf<MroCandidate>()

                    for (i in 0 until rows.length()) {
                        // Each row is a positional array: index 7 holds the registration object
                        // and index 3 the assignment details. A row that is not an array throws
                        // and ends in the error toast below.
                        val row = rows.getJSONArray(i)
                        val regInfo = row.optJSONObject(7)
                        val mroReg = regInfo?.optString("regNo", "")

                        // Matches when the MRO registration contains the first five characters of
                        // the mechanic's registration, so one prefix can match several aircraft.
                        // Blank registrations are skipped.
                        if (!mroReg.isNullOrBlank() && mroReg.contains(mechanic.aircraftRegistration.take(5))) {
                            val details = row.optJSONArray(3)
                            if (details != null) {
                                for (j in 0 until details.length()) {
                                    val detail = details.getJSONObject(j)
                                    val mroName = detail.optString("realName", "")
                                    val mroCode = detail.optString("deptCode", "")

                                    if (isNameMatch(mechanic.shortCode, mechanic.name, mroName, mroCode)) {
                                        candidates.add(MroCandidate(mroName, mroCode, mroReg))
                                    }
                                }
                            }
                        }
                    }

                    withContext(Dispatchers.Main) {
                        // Collapses equal candidates, so the same person found in several rows
                        // counts once.
                        val uniqueCandidates = candidates.distinct()
                        if (uniqueCandidates.isEmpty()) {
                            Toast.makeText(context, "❌ 未找到与 ${mechanic.name} 匹配的工单分配记录", Toast.LENGTH_SHORT).show()
                        } else if (uniqueCandidates.size == 1 && uniqueCandidates[0].name == mechanic.name) {
                            val match = uniqueCandidates[0]
                            updateMechanic(mechanic.copy(mroId = match.code))
                            Toast.makeText(context, "✅ 自动绑定成功: ${match.code}", Toast.LENGTH_SHORT).show()
                        } else {
                            _uiState.update {
                                it.copy(mechanicPendingMatch = mechanic, mroIdCandidates = uniqueCandidates)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "匹配出错: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun confirmMroIdMatch(selectedCode: String, context: Context) {
        val mechanic = _uiState.value.mechanicPendingMatch
        if (mechanic != null) {
            updateMechanic(mechanic.copy(mroId = selectedCode))
            Toast.makeText(context, "✅ 已绑定 ID: $selectedCode", Toast.LENGTH_SHORT).show()
        }
        // Runs even when no mechanic is pending, so the candidate dialog state is always reset.
        clearMroIdMatchState()
    }

    fun clearMroIdMatchState() {
        _uiState.update { it.copy(mechanicPendingMatch = null, mroIdCandidates = emptyList()) }
    }

    fun markTaskAsMroDispatched(taskId: String) {
        _uiState.update { state ->
            val updatedAssignedTasks = state.assignedTasks.map {
                // Only assignedTasks is changed. Tasks with the same id in other lists keep their
                // flag.
                if (it.id == taskId) it.copy(isMroDispatched = true) else it
            }
            state.copy(assignedTasks = updatedAssignedTasks)
        }
    }

    // 任务取消后，清除该任务的下派标记
    fun markTaskAsMroCancelled(taskId: String) {
        _uiState.update { state ->
            val updatedAssignedTasks = state.assignedTasks.map {
                if (it.id == taskId) it.copy(isMroDispatched = false) else it
            }
            state.copy(assignedTasks = updatedAssignedTasks)
        }
    }

    // 用于从 Intent 中获取导航事件
    private val _navigationEvent = MutableStateFlow<Int?>(null)
    val navigationEvent = _navigationEvent.asStateFlow()

    /**
     * Property initializers and init run in declaration order. Every property used here is
     * declared above this block, so it is already set.
     */
    init {
        loadInitialState()
        observeStateChangesAndSave()
        calculateEffectiveTaskCounts()
    }

    // handleIntent 根据传入的 Intent 更新 _navigationEvent
    fun handleIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("NAVIGATE_TO_MONITORING", false) == true) {
            // The value stays set until onNavigationHandled resets it, so a new collector still
            // sees it.
            _navigationEvent.value = 3
        }
    }

    // onNavigationHandled 用于在处理完导航事件后，将其清空，防止重复触发
    fun onNavigationHandled() {
        _navigationEvent.value = null
    }

    // 启动监听
    fun startListeningForMonitoringEvents(context: Context) {
        // Each call adds another collector that lives until viewModelScope is cancelled. Two calls
        // mean two fetches per event.
        viewModelScope.launch {
            MonitoringEvents.events.collect { event ->
                if (event == MonitoringEvents.RESCHEDULE_NEEDED) {
                    // Reads payload and cookie at the moment the event arrives, not when listening
                    // started.
                    fetchAndProcessData(
                        payload = _uiState.value.monitoringPayload ?: "",
                        context = context,
                        monitoringAuthHeader = _uiState.value.monitoringCookie,
                        isBackground = true
                    )
                }
            }
        }
    }

    // 监控数据与 Cookie 完整时重新启动监控服务
    fun resumeMonitoringIfNeeded(context: Context) {
        val state = _uiState.value
        // 检查内存中的 payload 是否存在且 Cookie 完整
        if (!state.monitoringPayload.isNullOrBlank() && !state.monitoringCookie.isNullOrBlank()) {
            val intent = Intent(context, FlightMonitoringService::class.java).apply {
                action = "ACTION_START"
                putExtra(
                    "EXTRA_INTERVAL_MS",
                    java.util.concurrent.TimeUnit.MINUTES.toMillis(state.monitoringIntervalMinutes.coerceAtLeast(1L))
                )
            }
            context.startService(intent)
        }
    }

    // 将监控界面的数据导入
    fun importFromMonitoring(context: Context) {
        val monitoredTasks = _uiState.value.monitoredTasks

        // An empty list is rejected here so the import step never receives one.
        if (monitoredTasks.isEmpty()) {
            Toast.makeText(context, "当前监控列表为空，无法导入", Toast.LENGTH_SHORT).show()
            return
        }

        // 导入数据
        handleImportedTasks(monitoredTasks, context)
    }

}
