package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.AppState
import com.alsalin.FlightScheduler.model.LandingMonitorMode
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import com.alsalin.FlightScheduler.service.FlightMonitoringService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

class FlightMechanicViewModel : ViewModel() {

    // --- 仓库依赖 (用于持久化) ---
    private val repository = AppStateRepository

    // --- UI 状态的单一数据源 ---
    private val _uiState = MutableStateFlow(FlightMechanicUiState())

    // 航空器状态去重追踪：记录 aircraftRegNumber 与其对应的最后一次 statusString
    private val aircraftStatusTracker = mutableMapOf<String, String?>()


    // --- 初始化 init 代码块 ---
    init {
        // Load must run before the save observer starts, or the observer would first save the
        // default empty state over the stored one.
        loadInitialState()
        observeStateChangesAndSave()
        calculateEffectiveTaskCounts()
    }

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
            futureReferenceStartTime = persistedState.futureReferenceStartTime,
            futureReferenceEndTime = persistedState.futureReferenceEndTime,
            futureReferenceTaskTypes = persistedState.futureReferenceTaskTypes,
            landingMonitorMode = persistedState.landingMonitorMode,
            subscribedTaskIds = persistedState.subscribedTaskIds,
            originalRefreshInterval = persistedState.originalRefreshInterval,
            refreshIntervalMs = TimeUnit.MINUTES.toMillis(persistedState.monitoringIntervalMinutes.toLong()),
            isRefreshing = false,
            // 恢复上次选择的视图
            lastSelectedTab = persistedState.lastSelectedTab,
            isAssignmentNotepadView = persistedState.isAssignmentNotepadView,
            notifiedMissingScheduleTaskIds = persistedState.notifiedMissingScheduleTaskIds,
            isMissingScheduleAlertEnabled = persistedState.isMissingScheduleAlertEnabled
        )
    }

    private fun observeStateChangesAndSave() {
        // Every state change, including the count update below, is written back through the
        // repository, so persisted data always mirrors the latest UI state.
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



    private fun calculateEffectiveTaskCounts() {
        // This collector writes back into _uiState, which makes it run again. StateFlow drops a
        // value equal to the current one, so the loop stops once the counts stop changing.
        combine(
            _uiState.onEach { },
            _uiState.onEach { }
        ) { state, _ ->
            val assignedTasks = state.assignedTasks
            val mechanics = state.mechanics
            // 多人同组任务按组内人数平摊，合计只算 1 个
            val activeMechanics = mechanics.filterNot { it.isSpecial }
            // Mechanics marked special are left out of both the per-mechanic counts and the
            // average's denominator.
            if (activeMechanics.isEmpty()) {
                _uiState.update { it.copy(mechanicEffectiveTaskCounts = emptyMap(), averageEffectiveTaskCount = 0.0) }
                return@combine
            }

            // 1. 统计多人组任务的“理论人数”
            val duplicateGroups = assignedTasks.filter { it.isMultiPersonTask && it.duplicateGroupId != null }
            // Counts distinct assigned mechanics per group, not tasks. For example, three tasks in
            // one group held by two mechanics give a size of 2. A group with no assigned mechanic
            // gives 0, which is why line 148 raises it to 1.
            val membersPerGroup = duplicateGroups
                .groupBy { it.duplicateGroupId!! }
                .mapValues { (_, tasks) ->
                    tasks.mapNotNull { it.assignedMechanicId }.toSet().size
                }
                .withDefault { 1 } // 如果人数获取失败，兜底按 1 人平摊，防止除以 0 报错

            // 2. 计算每个机械师的有效任务量
            val newEffectiveCounts = activeMechanics.associate { mechanic ->
                val mechanicTasks = assignedTasks.filter { it.assignedMechanicId == mechanic.id }

                val effectiveCount = mechanicTasks.sumOf { task ->
                    // 提车、送车、取消任务强制为 0.0
                    if (task.taskType == TaskType.PickUp || task.taskType == TaskType.SendOff || task.isCancelled) {
                        0.0
                    }
                    // 多人任务：按组内实际人数平摊 (1 / 实际人数)
                    else if (task.isMultiPersonTask && task.duplicateGroupId != null) {
                        val groupId = task.duplicateGroupId!!
                        val actualSize = membersPerGroup.getValue(groupId).coerceAtLeast(1) // 再次加上 coerceAtLeast(1) 兜底
                        // A group of 2 gives each member 0.5, so the group adds up to 1 task in
                        // total.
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
            // For example, counts of 2.0, 1.5 and 0.5 across three mechanics give an average of
            // 4.0 / 3 ≈ 1.33.
            val avgEffective = if (activeMechanics.isNotEmpty()) totalEffective / activeMechanics.size else 0.0

            _uiState.update {
                it.copy(
                    mechanicEffectiveTaskCounts = newEffectiveCounts,
                    averageEffectiveTaskCount = avgEffective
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
        _uiState.update {
            it.copy(
                monitoredTasks = tasks,
                monitoringSessionData = sessionData,
                monitoringCookie = cookie,
                monitoringPayload = payload,
                monitoringToken = token,
                lastUpdateTime = 0L,
                monitoringIntervalMinutes = it.originalRefreshInterval,
                flightChanges = emptyList(),
                // 重置表单为默认状态，下次打开时不保留上次配置
                isFutureReferenceEnabled = false,
                futureReferenceStartTime = 0L,
                futureReferenceEndTime = 0L,
                futureReferenceTaskTypes = TaskType.entries.toSet(),
                ignoredFutureTaskIds = emptySet(),
                landingMonitorMode = LandingMonitorMode.OFF,
                subscribedTaskIds = emptySet(),
                monitoringError = null,
                isRefreshing = false,
                notifiedMissingScheduleTaskIds = emptySet()
            )
        }
        // Cleared so that statuses from a previous session are not compared against this one.
        aircraftStatusTracker.clear() // 1. 清空上一轮的追踪数据
        // 所有配置设置完毕后，再去启动和配置后台服务
        val serviceIntent = Intent(context, FlightMonitoringService::class.java).apply {
            action = "ACTION_START"
            putExtra(
                "EXTRA_INTERVAL_MS",
                TimeUnit.MINUTES.toMillis(_uiState.value.monitoringIntervalMinutes.toLong().coerceAtLeast(1))
            )
        }
        context.startService(serviceIntent)

        // 3. 立即发出第一次拉取请求
        triggerManualRefresh(context)

        Toast.makeText(context, "已保存筛选条件并开始监控", Toast.LENGTH_LONG).show()
    }

    fun debugClearCredentials(context: Context) {
        // Token and cookie are set to empty, not null, and session data is kept, so monitoring is
        // not stopped by this call.
        _uiState.update {
            it.copy(
                monitoringCookie = "",
                monitoringToken = ""
            )
        }

        // 1. 暴力清除 Android WebView 底层的 Cookie 数据库
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        // removeAllCookies works asynchronously. flush writes the cookie store to disk so the
        // removal survives a process restart.
        cookieManager.flush()

        // 2. 清除 WebView 底层的 LocalStorage / SessionStorage / IndexedDB
        WebStorage.getInstance().deleteAllData()

        Toast.makeText(context, "已清除本地 Token 及所有网页的登录状态", Toast.LENGTH_LONG).show()
    }

    fun stopMonitoring(context: Context) {
        val serviceIntent = Intent(context, FlightMonitoringService::class.java).apply {
            action = "ACTION_STOP"
        }
        context.startService(serviceIntent)
        aircraftStatusTracker.clear() // 2. 停止时也清空一次
        // Clearing monitoringSessionData is what makes triggerManualRefresh and
        // updateMonitoringInterval stop sending intents to the service.
        _uiState.update { state ->
            state.copy(
                monitoredTasks = emptyList(),
                monitoringSessionData = null,
                monitoringCookie = null,
                monitoringPayload = null, // Token 保留不清除
                lastUpdateTime = 0L,
                futureReferenceStartTime = 0L,
                futureReferenceEndTime = 0L,
                futureReferenceTaskTypes = TaskType.entries.toSet(), // 重置为全部选中
                ignoredFutureTaskIds = emptySet(),
                monitoringError = null,
                isRefreshing = false
            )
        }
    }

    fun triggerManualRefresh(context: Context) {
        // Null session data means no monitoring is running. The service is then left untouched.
        if (_uiState.value.monitoringSessionData != null) {
            Toast.makeText(context, "正在手动刷新...", Toast.LENGTH_SHORT).show()
            val serviceIntent = Intent(context, FlightMonitoringService::class.java).apply {
                action = "ACTION_MANUAL_REFRESH"
            }
            context.startService(serviceIntent)
        } else {
            Toast.makeText(context, "没有活动的监控任务", Toast.LENGTH_SHORT).show()
        }
    }

    // --- 更新监控间隔的公共方法 ---
    fun updateMonitoringInterval(minutes: Int, context: Context) {
        _uiState.update { currentState ->
            currentState.copy(
                monitoringIntervalMinutes = minutes,
                refreshIntervalMs = minutes * 60 * 1000L
            )
        }

        // 监控进行中时用新间隔重启服务
        if (_uiState.value.monitoringSessionData != null) {
            val serviceIntent = Intent(context, FlightMonitoringService::class.java).apply {
                action = "ACTION_START"
                putExtra(
                    "EXTRA_INTERVAL_MS",
                    TimeUnit.MINUTES.toMillis(minutes.toLong())
                )
            }
            context.startService(serviceIntent)
        }

        Toast.makeText(context, "监控刷新间隔已更新为 $minutes 分钟", Toast.LENGTH_SHORT).show()
    }
}
