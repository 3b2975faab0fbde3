package com.alsalin.FlightScheduler.ui

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.FlightScheduler.MainActivity
import com.alsalin.FlightScheduler.R
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.DownloadState
import com.alsalin.FlightScheduler.model.LandingMonitorMode
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import com.alsalin.FlightScheduler.util.UpdateManager
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FlightMechanicViewModel(
    // 持久化状态的仓库
    private val repository: AppStateRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(FlightMechanicUiState())

    // 订阅指定ID 的任务，并通过 AppStateRepository 保存
    fun activateSubscribedLandingMonitor(taskIds: Set<String>, context: Context) {
        // Read before the update so the slider value is taken from the state as it was when the
        // call began.
        val currentInterval = _uiState.value.monitoringIntervalMinutes
        // 更新状态
        _uiState.update { oldState ->
            // 如果之前是关闭的，就用当前滑块的值；如果之前是开着的，就保持原样
            val safeInterval = if (oldState.landingMonitorMode == LandingMonitorMode.OFF) {
                currentInterval
            } else {
                // When monitoring is already on, keep the saved interval; otherwise a second
                // activation would store the 60000 ms subscribed interval as the one to restore.
                oldState.originalRefreshInterval
            }
            oldState.copy(
                landingMonitorMode = LandingMonitorMode.SUBSCRIBED,
                autoRefreshIntervalMs = 60000L,
                subscribedTaskIds = taskIds,
                originalRefreshInterval = safeInterval,
                manualRefreshCounter = 1
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            // 这一步确保了用户退出 App 重进时，能记住是"特定降落模式"
            val currentState = repository.load()
            repository.saveSynchronously(
                currentState.copy(
                    landingMonitorMode = LandingMonitorMode.SUBSCRIBED,
                    subscribedTaskIds = taskIds,
                    manualRefreshCounter = 1
                )
            )
            // The subscription callback is given a Context, so it is run back on the main thread.
            withContext(Dispatchers.Main) {
                onLandingMonitorSubscribed(this@FlightMechanicViewModel, context)
            }
        }
    }

    // 直接发送一条航班变动通知，点击后跳转到监控页面
    private fun sendDirectNotification(context: Context, title: String, content: String) {
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)!!
        val notifyIntent = Intent(context, MainActivity::class.java).apply {
            // These flags reuse a running MainActivity instead of stacking a new one, so the extra
            // reaches the existing instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("NAVIGATE_TO_MONITORING", true)
        }
        // Millisecond time cut to Int gives each notification its own request code, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's intent.
        val pendingIntent = PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), notifyIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(context, "FLIGHT_CHANGE_ALERTS_CHANNEL")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        // The id also comes from the clock, so each alert is added instead of replacing the last
        // one.
        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
    }


    /**
     * 切换忽略未来重点表中的任务
     * 只是" UI 状态"的切换 它不操作数据库 # 修改 UI 缓存 (UiState)
     */
    fun toggleIgnoredFutureTask(taskId: String) {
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
        // Ignore dashes, spaces and case, so "b-12 34" matches "B1234".
        val targetId = monitoredTask.aircraftNumber.replace("-", "").replace(" ", "").uppercase()
        if (assignedTasks.isEmpty()) return false

        return assignedTasks.any { scheduledTask ->
            val scheduledId =
                scheduledTask.aircraftNumber.replace("-", "").replace(" ", "").uppercase()
            val isSameAircraft = scheduledId == targetId
            // A match needs arrival or departure within 3600000 ms (one hour), inclusive, on
            // either side.
            val isTimeClose =
                abs(scheduledTask.arrivalTime - monitoredTask.arrivalTime) <= 3600000L ||
                        abs(scheduledTask.departureTime - monitoredTask.departureTime) <= 3600000L
            // Cancelled scheduled tasks never count as cover.
            isSameAircraft && isTimeClose && !scheduledTask.isCancelled
        }
    }

    // 下面是关于UI专属方法 分割线 ------------------------------------------------------

    /**
     * 手动刷新未排班表
     */
    private fun refreshMissingScheduleTasksManually() {
        val currentState = _uiState.value
        // When the alert is off, the list is emptied rather than left stale.
        if (!currentState.isMissingScheduleAlertEnabled) {
            _uiState.update { it.copy(missingScheduleTasks = emptyList()) }
            return
        }

        val now = System.currentTimeMillis()
        val thresholdMs = 60 * 60 * 1000L

        val scheduledTasks = currentState.assignedTasks
        val monitoredTasks = currentState.monitoredTasks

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
        val updatedTask = task.copy(isIgnored = newIgnoredStatus)
        // 保存更新后的任务
        updateTask(updatedTask)

        // 2. 【关键】立即更新 UI 列表中的显示
        _uiState.update { state ->
            val newMonitoredList = state.monitoredTasks.map {
                // Replace by id before the refresh below, because that refresh reads the new
                // ignore flag from _uiState.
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
        // Start and end are stored as given. Their order is not checked.
        _uiState.update {
            it.copy(
                futureReferenceStartMs = start,
                futureReferenceEndMs = end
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
        viewModelScope.launch(Dispatchers.IO) {
            runUpdateCheck(context, this@FlightMechanicViewModel)
        }
    }

    // 清除更新信息并重置下载状态
    fun clearUpdateState() {
        _uiState.update { it.copy(updateInfo = null, downloadState = DownloadState.Idle) }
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
                // Installation starts from the collector as soon as the download reports success.
                if (state is DownloadState.Success) {
                    UpdateManager.installApk(context, state.file)
                } else if (state is DownloadState.Error) {
                    // The error is shown on the main thread because the collector's dispatcher is
                    // not fixed here.
                    withContext(Dispatchers.Main) {
                        showDownloadError(context, state)
                    }

                }
            }
            .launchIn(viewModelScope)
    }

}
