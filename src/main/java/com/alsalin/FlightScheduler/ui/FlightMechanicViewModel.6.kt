package com.alsalin.FlightScheduler.ui

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import com.alsalin.FlightScheduler.MainActivity
import com.alsalin.FlightScheduler.R
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.FlightChange
import com.alsalin.FlightScheduler.model.Mechanic
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class FlightMechanicViewModel : ViewModel() {
    internal val _uiState: MutableStateFlow<FlightMechanicUiState> = MutableStateFlow(FlightMechanicUiState())

    private fun cancelTasks(
        activeFlights: List<AircraftTask?>,
        currentAssigned: List<AircraftTask>
    ): List<AircraftTask> {
        return currentAssigned.map { task ->
            // 机号和航班号都能在 activeFlights 中匹配到的任务标记为已取消
            val isActuallyCancelledInLatest = activeFlights.any {
                // A task is flagged only when both its aircraft number and its flight number match
                // a single entry.
                it?.aircraftNumber == task.aircraftNumber && task.flightNumber == it?.flightNumber
            }
            
            if (isActuallyCancelledInLatest) {
                task.copy(isCancelled = true)
            } else {
                task
            }
        }
    }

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
            
            // Tasks that are not cancelled pass through unchanged.
            if (task.isCancelled && resumedHere) {
                // 重新出现的已取消任务只清除取消标记
                task.copy(isCancelled = false)
            } else {
                task
            }
        }
    }

    fun clearFlightChanges() {
        _uiState.update {
            it.copy(flightChanges = emptyList())
        }
    }


    private fun sendTimeoutNotification(context: Context) {
        // The cast throws if the system returns no NotificationManager.
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java) as NotificationManager
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("NAVIGATE_TO_MONITORING", true)
        }
        // Request code 2 and notification id 3 keep this alert apart from the change alert (1 and
        // 2), so neither replaces the other. A repeat timeout replaces the earlier one.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(context, "FLIGHT_CHANGE_ALERTS_CHANNEL")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("航班监控刷新失败")
            .setContentText("刷新超时，请检查网络或重新导入数据")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(3, notification)
    }

    private fun sendChangeNotification(context: Context, changes: List<FlightChange>) {
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java) as NotificationManager
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("NAVIGATE_TO_MONITORING", true)
        }
        val pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The when must cover every ChangeType, so adding a type means adding a label here.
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

        val notification = NotificationCompat.Builder(context, "FLIGHT_CHANGE_ALERTS_CHANNEL")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("航班信息变更")
            .setContentText("检测到 ${changes.size} 项更新: $changeDescription...")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // A fixed id means each new change alert replaces the previous one.
        notificationManager.notify(2, notification)
    }


    fun addMechanic(name: String, context: Context) {
        // Blank names are ignored. The random UUID keeps two mechanics with the same name apart.
        if (name.isNotBlank()) {
            val newMechanic = Mechanic(id = UUID.randomUUID().toString(), name = name)
            _uiState.update { it.copy(mechanics = it.mechanics + newMechanic, autoMatchCandidate = null) }
            clearUndoState()
        }
    }

    fun updateMechanic(updatedMechanic: Mechanic) {
        _uiState.update { currentState ->
            val updatedMechanics = currentState.mechanics.map {
                // Matched by id, so an unknown id leaves the list unchanged.
                if (it.id == updatedMechanic.id) updatedMechanic else it
            }
            currentState.copy(mechanics = updatedMechanics)
        }
    }

    fun removeMechanic(mechanicToRemove: Mechanic) {
        // This reads the state before the update, so these copies still carry the tasks' other
        // fields.
        val tasksToUnassign = _uiState.value.assignedTasks
            .filter { it.assignedMechanicId == mechanicToRemove.id }
            .map { it.copy(assignedMechanicId = null) }

        _uiState.update {
            val updatedAssignedTasks = it.assignedTasks.filterNot { task -> task.assignedMechanicId == mechanicToRemove.id }
            val updatedUnassignedTasks = (it.unassignedTasks + tasksToUnassign)
                .distinctBy { task -> task.id }
                .sortedBy { task -> task.arrivalTime }
            it.copy(
                mechanics = it.mechanics.filterNot { m -> m.id == mechanicToRemove.id },
                assignedTasks = updatedAssignedTasks,
                unassignedTasks = updatedUnassignedTasks,
                conflictingTasks = it.conflictingTasks,
                autoMatchCandidate = null,
                selectedTaskIds = it.selectedTaskIds - tasksToUnassign.map { task -> task.id }.toSet()
            )
        }
        // The refresh runs only after the mechanic and its tasks are gone, so it sees the new
        // lists.
        refreshMissingScheduleTasksManually()
        clearUndoState()
    }

    fun addUnassignedTask(task: AircraftTask) {
        // Enrichment runs first because it may set assignedMechanicId, which decides the target
        // list. The lists are not checked for duplicates.
        val enrichedTask = enrichTaskWithMonitoredData(task, _uiState.value.monitoredTasks)
        _uiState.update {
            if (enrichedTask.assignedMechanicId != null) {
                // 已指定机务 → 直接归入 assignedTasks
                it.copy(assignedTasks = it.assignedTasks + enrichedTask)
            } else {
                it.copy(unassignedTasks = it.unassignedTasks + enrichedTask)
            }
        }
    }

    fun deleteTask(taskToDelete: AircraftTask) {
        _uiState.update {
            // A task is removed by id from every list, whichever one holds it.
            val newUnassigned = it.unassignedTasks.filter { task -> task.id != taskToDelete.id }
            val newAssigned = it.assignedTasks.filter { task -> task.id != taskToDelete.id }
            val newConflicting = it.conflictingTasks.filter { task -> task.id != taskToDelete.id }

            it.copy(
                unassignedTasks = newUnassigned,
                assignedTasks = newAssigned,
                conflictingTasks = newConflicting,
                autoMatchCandidate = null,
                selectedTaskIds = it.selectedTaskIds - taskToDelete.id
            )
        }
        refreshMissingScheduleTasksManually()
        clearUndoState()
    }

}
