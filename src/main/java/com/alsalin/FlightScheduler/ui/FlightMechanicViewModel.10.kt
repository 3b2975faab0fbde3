package com.alsalin.FlightScheduler.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.LandingMonitorMode
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.service.FlightMonitoringService
import com.alsalin.FlightScheduler.util.findOptimalAssignment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This file shows part of the class FlightMechanicViewModel. This part holds the
// setters for its UI state flags and the builder of the schedule comparison report.
// Members used here but declared in other parts:
//   private fun refreshMissingScheduleTasksManually()
class FlightMechanicViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(FlightMechanicUiState())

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
        fun getTaskTypeName(type: TaskType): String {
            return when (type) {
                TaskType.Normal -> "短停"
                TaskType.PreFlight -> "航前"
                TaskType.PostFlight -> "航后"
                TaskType.PickUp -> "接机"
                TaskType.SendOff -> "送机"
            }
        }

        val currentState = _uiState.value
        val activeMechanics = currentState.mechanics.filter { !it.isSpecial }
        
        // 获取所有当前排班中存在的可见任务作为对比对象
        val displayTasks = (currentState.assignedTasks + currentState.unassignedTasks + currentState.conflictingTasks)
            .filter { !it.isCancelled && !it.isIgnored }
        
        // When no visible task remains, nothing is built or copied.
        if (displayTasks.isEmpty()) {
            Toast.makeText(context, "当前没有可排班的任务数据", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 筛选未来航班参考数据
        val refStart = currentState.futureReferenceStartTime
        val refEnd = currentState.futureReferenceEndTime
        val isCustom = currentState.isFutureCustomRangeEnabled
        val inWindowFutureTasks = if (currentState.isFutureRhythmEnabled) {
            // A bound of 0L leaves that side open. Bounds apply only when the custom range is
            // enabled, and both ends are inclusive.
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
            tasks = displayTasks,
            manualAssignments = emptyList(),
            allMechanics = activeMechanics,
            referenceFutureTasks = inWindowFutureTasks,
            isRadicalMode = currentState.isRadicalModeEnabled,
            runNumber = 2
        )
        
        // A null solution makes every task's recommendation "unassigned". The recommendation is
        // computed with no manual assignments, so it is not pulled toward the current manual
        // choices.
        val aiAssignments = aiSolution?.assignments ?: emptyMap()
        val aiTaskMechanicMap = mutableMapOf<String, String>() // taskId -> mechanicName
        aiAssignments.forEach { (mechId, tasks) ->
            val mech = activeMechanics.find { it.id == mechId }
            // A mechanic id that is not among the non-special mechanics gets this placeholder. The
            // placeholder never equals an actual name, so those tasks count as adjusted.
            val mechName = mech?.name ?: "未知机务"
            tasks.forEach { task ->
                aiTaskMechanicMap[task.id] = mechName
            }
        }
        
        // 当前实际手动分配
        val actualTaskMechanicMap = mutableMapOf<String, String>() // taskId -> mechanicName
        // Only tasks held by a non-special mechanic are recorded. Any other assigned task shows as
        // unassigned in the actual column.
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
            // Pre-flight tasks sort by departure time and all others by arrival time. The time
            // column prints the same value.
            if (it.taskType == TaskType.PreFlight) it.departureTime else it.arrivalTime
        })
        
        val tableContent = StringBuilder()
        tableContent.append("| 航班号 | 飞机号 | 机位 | 任务类型 | 计划时间 | AI 推荐人员 | 人工实际人员 | 对比结果 |\n")
        tableContent.append("| --- | --- | --- | --- | --- | --- | --- | --- |\n")
        
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        
        sortedTasks.forEach { task ->
            val recommended = aiTaskMechanicMap[task.id] ?: "未分配"
            val actual = actualTaskMechanicMap[task.id] ?: "未分配"
            // Names are compared, not ids. A task that is unassigned on both sides counts as a
            // match.
            val isSame = recommended == actual
            val result = if (isSame) "✅ 一致" else "⚠️ 人工调整"
            
            val taskTypeStr = getTaskTypeName(task.taskType)

            if (isSame) {
                matchCount++
            } else {
                adjustCount++
                adjustDetails.add("- **${task.flightNumber ?: "未编号"}(${task.aircraftNumber})**: AI 推荐 `[$recommended]` ➔ 人工调整为 `[$actual]` (机位: ${task.gate}, 类型: $taskTypeStr)")
            }
            
            val timeStr = try {
                val time = if (task.taskType == TaskType.PreFlight) task.departureTime else task.arrivalTime
                // A zero or negative timestamp prints as the placeholder instead of a clock time.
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
        // Example: 7 matches out of 9 tasks gives "77.8%", using the default locale's decimal
        // separator.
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
        activeMechanics.forEach { mech ->
            val actualCount = currentState.assignedTasks.count { it.assignedMechanicId == mech.id }
            val recommendedTasks = aiAssignments[mech.id]
            val recommendedCount = recommendedTasks?.size ?: 0
            val diff = actualCount - recommendedCount
            // Negative values carry their own minus sign and zero prints as "0". Example: 3 actual
            // against 5 recommended gives "-2".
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
        
        // If the clipboard service is unavailable, only a toast is shown and the report is
        // discarded.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard != null) {
            val clip = ClipData.newPlainText("SchedulingComparisonReport", reportBuilder.toString())
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "✅ 排班对比报告已成功复制到剪贴板！", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, "无法获取剪贴板服务", Toast.LENGTH_SHORT).show()
        }
    }

    fun setMissingScheduleAlertEnabled(enabled: Boolean) {
        _uiState.update { it.copy(isMissingScheduleAlertEnabled = enabled) }
        // This runs after the update so the refresh sees the new flag value.
        refreshMissingScheduleTasksManually()
    }

    fun setFutureRhythmEnabled(enabled: Boolean) {
        _uiState.update { it.copy(isFutureRhythmEnabled = enabled) }
    }

    fun setRadicalModeEnabled(enabled: Boolean) {
        _uiState.update { it.copy(isRadicalModeEnabled = enabled) }
    }

    fun setLandingMonitorMode(mode: LandingMonitorMode, context: Context) {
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
            // GLOBAL polls every 30_000 ms even though the minutes field shows 1. SUBSCRIBED gives
            // 1 × 60 × 1000 = 60_000 ms. OFF with a saved 5 restores 300_000 ms.
            state.copy(
                landingMonitorMode = mode,
                originalRefreshInterval = newRefreshInterval,
                monitoringIntervalMinutes = newRefreshIntervalByMode,
                monitoringIntervalMs = if (mode == LandingMonitorMode.GLOBAL) 30_000L else newRefreshIntervalByMode * 60L * 1000L
            )
        }
        // The new interval is sent to the service only while a monitoring session exists.
        // Otherwise it just waits in state.
        if (_uiState.value.monitoringSessionData != null) {
            val stopIntent = Intent(context, FlightMonitoringService::class.java).apply { action = "ACTION_START" }
            stopIntent.putExtra("EXTRA_INTERVAL_MS", if (mode == LandingMonitorMode.GLOBAL) 30_000L else _uiState.value.monitoringIntervalMs)
            context.startService(stopIntent)
        }
    }

}
