package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.util.AssignmentSolution
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class FlightMechanicViewModel : ViewModel() {

    private var unassignedTasksBackup: List<AircraftTask>? = null
    private var assignedTasksBackup: List<AircraftTask>? = null
    private var conflictingTasksBackup: List<AircraftTask>? = null

    private var pendingDiff1Solution: AssignmentSolution? = null
    private var pendingDiff2Solution: AssignmentSolution? = null

    private val _uiState = MutableStateFlow(FlightMechanicUiState())

    fun updateTask(updatedTask: AircraftTask) {
        val currentState = _uiState.value

        // 查找旧任务（可能在任意列表中）
        val oldTask = (currentState.unassignedTasks + currentState.assignedTasks + currentState.conflictingTasks)
            .find { it.id == updatedTask.id }
        // Only an aircraft number change on a task that already exists forces the monitored data
        // to override the user's gate and times.
        val aircraftChanged = oldTask != null && oldTask.aircraftNumber != updatedTask.aircraftNumber

        // Replaces the task by id in one list; lists that lack the id come back unchanged, so an
        // unknown id changes no list.
        fun updateList(task: AircraftTask, list: List<AircraftTask>): List<AircraftTask> {
            val index = list.indexOfFirst { it.id == task.id }
            if (index == -1) return list
            val new = list.toMutableList()
            new[index] = task
            return new
        }

        // 机号变更时强制用监控数据补全
        val enrichedUpdatedTask = enrichTaskWithMonitoredData(updatedTask, currentState.monitoredTasks, aircraftChanged)
        // If nothing changed after enrichment, return before clearUndoState, so the undo backup
        // survives a no-op edit.
        if (oldTask == enrichedUpdatedTask) return
        _uiState.update { state ->
            val newConflicting = updateList(enrichedUpdatedTask, state.conflictingTasks)

            state.copy(
                unassignedTasks = updateList(enrichedUpdatedTask, state.unassignedTasks),
                assignedTasks = updateList(enrichedUpdatedTask, state.assignedTasks),
                conflictingTasks = newConflicting,
                assignmentWarning = null
            )
        }
        refreshMissingScheduleTasksManually()
        clearUndoState()
    }

    private fun enrichTaskWithMonitoredData(
        task: AircraftTask,
        monitoredTasks: List<AircraftTask>,
        forceEnrich: Boolean = false,
        isSync: Boolean = false
    ): AircraftTask {

        // Strips hyphens and spaces and upper-cases, so "b-1234" and "B 1234" both become "B1234"
        // and match each other.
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
            // A gate typed by the user is kept only in a normal edit; a forced enrich or a sync
            // always takes the monitored gate, and blank, "待定" or "N/A" count as no gate.
            val shouldRespectUserGate = !forceEnrich && !isSync && !task.gate.isNullOrBlank() && task.gate != "待定" && task.gate != "N/A"
            // In a normal edit the user's times are kept, and only a forced enrich or a sync takes
            // the monitored times.
            val shouldUseMonitorTime = forceEnrich || isSync

            val cleanTask = task.copy(
                aircraftNumber = match.aircraftNumber,
                flightNumber = match.flightNumber ?: task.flightNumber,
                arrivalTime = if (shouldUseMonitorTime) match.arrivalTime else task.arrivalTime,
                departureTime = if (shouldUseMonitorTime) match.departureTime else task.departureTime,
                gate = if (shouldRespectUserGate) task.gate else match.gate,
                taskType = if (task.taskType != TaskType.Normal) task.taskType else match.taskType,
                isMuted = false,

                // 🔥 关键：把底表拉下来的精准状态(如恢复、取消)灌进来
                preciseStatus = match.preciseStatus ?: task.preciseStatus,
                isIgnored = task.isIgnored
            )

            return cleanTask
        }

        return task

    }
    fun handleImportedTasks(importedTasks: List<AircraftTask>, context: Context) {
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
                    // A PreFlight with no direct match is tied to the PreFlight whose flight
                    // number equals that of a PostFlight on the same aircraft. Here aircraft
                    // numbers are compared raw, not normalized.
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
                    // Only imported schedule fields are overwritten; id, mechanic assignment and
                    // other state of the existing task are kept.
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
                    tasksToAdd.add(importedTask)
                    additionsCount++
                }
            }

            if (updatesCount > 0) Toast.makeText(context, "$updatesCount 条任务数据已更新。", Toast.LENGTH_SHORT).show()
            if (additionsCount > 0) Toast.makeText(context, "新增 $additionsCount 条任务。", Toast.LENGTH_SHORT).show()

            currentState.copy(
                unassignedTasks = newUnassigned + tasksToAdd,
                assignedTasks = newAssigned,
                conflictingTasks = newConflicting,
                assignmentWarning = null
            )
        }
        refreshMissingScheduleTasksManually()
    }
    fun deleteAllTasks(context: Context) {
        _uiState.update {
            it.copy(
                unassignedTasks = emptyList(),
                assignedTasks = emptyList(),
                conflictingTasks = emptyList(),
                assignmentWarning = null,
                newlyAssignedTaskIds = emptySet(),
                missingMechanicWarnings = emptySet(),
                blacklistedMonitoredTaskIds = emptySet()
            )
        }
        refreshMissingScheduleTasksManually()
        clearUndoState()
        Toast.makeText(context, "所有任务数据已删除。", Toast.LENGTH_SHORT).show()
    }

    fun clearUnassignedTasks(context: Context) {
        _uiState.update {
            it.copy(
                unassignedTasks = emptyList(),
                conflictingTasks = emptyList(),
                assignmentWarning = null
            )
        }
        clearUndoState()
        Toast.makeText(context, "待安排及冲突任务已清空。", Toast.LENGTH_SHORT).show()
    }

    private fun clearUndoState() {
        // Dropping the backups and setting hasMonitoringBackup to false together keeps the undo
        // flag in step with the data.
        unassignedTasksBackup = null
        assignedTasksBackup = null
        conflictingTasksBackup = null
        _uiState.update {
            it.copy(
                hasMonitoringBackup = false
            )
        }
    }

    fun confirmWorkloadDiffAssignment() {
        // With no pending second solution this does nothing and the dialog stays open.
        pendingDiff2Solution?.let {
            applyAssignmentSolution(it)
            pendingDiff2Solution = null
            pendingDiff1Solution = null
            _uiState.update { currentState -> currentState.copy(showWorkloadDiffDialog = false) }
        }
    }

    fun cancelWorkloadDiffAssignment() {
        // Cancelling falls back to the first solution if there is one; otherwise the undo state is
        // cleared.
        if (pendingDiff1Solution != null) {
            applyAssignmentSolution(pendingDiff1Solution!!)
        } else {
            clearUndoState()
        }
        pendingDiff2Solution = null
        pendingDiff1Solution = null
        _uiState.update { currentState -> currentState.copy(showWorkloadDiffDialog = false) }
    }

    private fun applyAssignmentSolution(bestSolution: AssignmentSolution) {
        // Special mechanics are left out of the balance check.
        val mechanicsToConsider = _uiState.value.mechanics.filter { !it.isSpecial }
        val newlyAssignedTasks = bestSolution.assignments.values.flatten()

        // 智能均衡预警
        _uiState.update { state ->

            // 计算分配后的任务均衡状态
            val newlyAssignedTaskCounts = mechanicsToConsider.associate { mechanic ->
                val preExistingCount = state.assignedTasks.count { it.assignedMechanicId == mechanic.id }
                val newCount = newlyAssignedTasks.count { it.assignedMechanicId == mechanic.id }.toLong()
                // Totals include tasks assigned before this solution, e.g. 3 existing plus 2 new
                // gives 5.
                mechanic.id to (preExistingCount + newCount).toInt()
            }

            var localAssignmentWarning: String? = null
            if (newlyAssignedTaskCounts.isNotEmpty()) {
                val maxTasks = newlyAssignedTaskCounts.values.maxOrNull() ?: 0
                val minTasks = newlyAssignedTaskCounts.values.minOrNull() ?: 0
                val taskDiff = maxTasks - minTasks

                // A gap above one warns, e.g. counts 5 and 3 give 2 and warn, while 4 and 3 do
                // not. With no non-special mechanics the map is empty and no warning is set.
                if (taskDiff > 1) {
                    localAssignmentWarning = "智能优化：任务分配不均，最大任务差距达 $taskDiff 个，建议人工审核！"
                }
            }

            val preCancelledUnassigned = state.unassignedTasks.filter { it.isCancelled() }
            val preCancelledConflicting = state.conflictingTasks.filter { it.isCancelled() }
            // Cancelled tasks from both lists are carried over; other tasks in them survive only
            // if the solution returns them as unassigned.
            val finalUnassignedList = bestSolution.unassignedTasks + preCancelledUnassigned + preCancelledConflicting
// 清空待安排列表，未能分配及已取消的任务放入冲突列表
            state.copy(
                unassignedTasks = emptyList(),
                assignedTasks = state.assignedTasks + newlyAssignedTasks,
                conflictingTasks = finalUnassignedList,
                assignmentWarning = localAssignmentWarning,
                newlyAssignedTaskIds = newlyAssignedTasks.map { it.id }.toSet()
            )
        }
        refreshMissingScheduleTasksManually()
    }

}
