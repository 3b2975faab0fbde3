package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.util.AssignmentSolution
import com.alsalin.FlightScheduler.util.doesTaskConflictWithMechanicSchedule
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class FlightMechanicViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(FlightMechanicUiState())


    /**
     * The three backups are filled together by autoAssignTasks and cleared together. Null means
     * there is nothing to undo.
     */
    private var unassignedTasksBackup: List<AircraftTask>? = null

    private var assignedTasksBackup: List<AircraftTask>? = null

    private var conflictingTasksBackup: List<AircraftTask>? = null


    private var pendingDiff1Solution: AssignmentSolution? = null

    private var pendingDiff2Solution: AssignmentSolution? = null

    fun autoAssignTasks() {
        // --- 1. 备份当前列表以便撤回，并标记分派进行中 ---
        unassignedTasksBackup = _uiState.value.unassignedTasks
        assignedTasksBackup = _uiState.value.assignedTasks
        conflictingTasksBackup = _uiState.value.conflictingTasks
        _uiState.update {
            it.copy(
                isAutoAssigning = true
            )
        }

        // --- 2. 准备待分派数据 ---
        val tasksToAssign = (_uiState.value.unassignedTasks + _uiState.value.conflictingTasks)
            .filter { !it.isCancelled && !it.isIgnored }.toList()
        // Filter out special mechanics before optimization
        val mechanicsToAssign = _uiState.value.mechanics.filter { !it.isSpecial }

        // Nothing would change, so the snapshot is dropped to keep undo from restoring a state
        // that was never replaced.
        if (tasksToAssign.isEmpty() || mechanicsToAssign.isEmpty()) {
            clearUndoState()
            return
        }

        // --- 3. 获取执行分派所需的数据
        val excludedIds = tasksToAssign.map { it.id }.toSet()

        // Already assigned tasks are passed separately as existingAssignedTasks, so they are kept
        // out of the future reference to avoid counting them twice.
        val existingTaskIds = _uiState.value.assignedTasks.map { it.id }.toSet()

        val futureReferenceStart = _uiState.value.futureReferenceStartTime

        val futureReferenceEnd = _uiState.value.futureReferenceEndTime

        val futureTasksForOptimizer =

            if (_uiState.value.isFutureRhythmEnabled) {
                val isCustomRangeEnabled = _uiState.value.isFutureCustomRangeEnabled


                // A bound of 0L leaves that side of the range open. With the custom range off,
                // arrival time is not checked at all. An empty futureReferenceTaskTypes yields no
                // reference tasks.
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

            tasksToAssign = tasksToAssign,

            existingAssignedTasks = _uiState.value.assignedTasks,

            mechanics = mechanicsToAssign,

            futureTasksReference = futureTasksForOptimizer,

            useStandardDuration = _uiState.value.isRadicalModeEnabled,

            modelType = 1

        )


        // Call 2: solve with optimizer model 2.
        val diff2Solution = com.alsalin.FlightScheduler.util.findOptimalAssignment(

            tasksToAssign = tasksToAssign,

            existingAssignedTasks = _uiState.value.assignedTasks,

            mechanics = mechanicsToAssign,

            futureTasksReference = futureTasksForOptimizer,

            useStandardDuration = _uiState.value.isRadicalModeEnabled,

            modelType = 2

        )


        // --- Check for workload imbalance ---
        val rawDiffMax1 = diff1Solution?.assignments?.values?.sumOf { it.size } ?: 0
        // A null solution counts as 0 placed tasks, so a null model 1 beside any non-empty model 2
        // passes the "more tasks" test.
        val rawDiffMax2 = diff2Solution?.assignments?.values?.sumOf { it.size } ?: 0
        // Per-mechanic task counts after applying the model 2 solution.
        val allTasksForBalanceDiff1 = (_uiState.value.assignedTasks + (diff2Solution?.assignments?.values?.flatten() ?: emptyList()))
        // Counts include tasks already assigned before this run, and any mechanic holding none
        // counts as 0. So one idle mechanic alone can make the gap exceed 1.
        val mechanicTaskCountsDiff1 = mechanicsToAssign.associate { mech ->
            mech.id to allTasksForBalanceDiff1.count { task -> task.assignedMechanicId == mech.id }
        }
        val maxTasksDiff1 = mechanicTaskCountsDiff1.values.maxOrNull() ?: 0
        val minTasksDiff1 = mechanicTaskCountsDiff1.values.minOrNull() ?: 0
        // Counts {A:3, B:1, C:2} give max 3 and min 1. The gap of 2 is more than 1, so this is an
        // imbalance. Counts {2,1,2} are not.
        val diff1HasImbalance = (maxTasksDiff1 - minTasksDiff1) > 1

        // PRIORITY CHECK: If model 2 assigns more tasks than model 1 but leaves the
        // per-mechanic task counts more than one apart, let the user choose between the two solutions.
        if (diff2Solution != null && rawDiffMax2 > rawDiffMax1 && diff1HasImbalance) {
            // Both solutions are held for the dialog's choice. The undo backups stay set, and
            // isAutoAssigning is not reset on this path.
            pendingDiff1Solution = diff1Solution
            pendingDiff2Solution = diff2Solution
            _uiState.update {
                it.copy(
                    showTieBreakerDialog = true,
                    maxQueueDiff1 = maxTasksDiff1,
                    minQueueDiff1 = minTasksDiff1,
                    totalWorkloadDiff2 = rawDiffMax2 - rawDiffMax1
                )
            }
            return
        }


        // Model 1 wins whenever it returns a solution. Model 2 is applied here only when model 1
        // returned null.
        val bestSolution = diff1Solution ?: diff2Solution

        // --- 6. Check for errors and execute ---
        if (bestSolution != null) {
            applyAssignmentSolution(bestSolution)
            return
        }
        else {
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
        // A manual change would be overwritten by restoring the auto-assign snapshot, so undo is
        // disabled from here on.
        clearUndoState()

        // --- 预检查：在开始后续流程前，对手动分派/交换的最终结果进行一次预检查 ---
        // 将 ignoreConflict 标记带入预检查
        val taskForPreCheck = originalTask.copy(ignoreConflict = ignoreConflict)
        // Only a single-person, non-forced assignment to a named mechanic is pre-checked.
        // Unassigning, shared and forced assignments skip it.
        if (!isNowMultiPerson && newMechanicIds.isNotEmpty() && !isForced) { // 仅对单人手动分派/交换进行预检查并且未被强制
            // With more than one id but isNowMultiPerson false, only the set's first element is
            // checked, and later only that element is assigned.
            val targetMechanicId = newMechanicIds.first()
            val targetMechanic = _uiState.value.mechanics.find { it.id == targetMechanicId }
                ?: return "选择的机务不存在。"

            val targetMechanicCurrentTasks = _uiState.value.assignedTasks
                .filter {
                    // If the target mechanic already holds this task or a part of its group, that
                    // task is left out, so it cannot conflict with itself.
                    it.assignedMechanicId == targetMechanicId &&
                        (if (originalTask.duplicateGroupId != null) it.duplicateGroupId != originalTask.duplicateGroupId else it.id != originalTask.id)
                } // 排除与原始任务同属一个组的任务（无分组时排除原始任务本身），因为原始任务即将被移动或替换
            if (doesTaskConflictWithMechanicSchedule(
                    taskToAssign = taskForPreCheck,
                    existingTasksForMechanic = targetMechanicCurrentTasks,
                    isRadicalModeEnabled = _uiState.value.isRadicalModeEnabled
                )
            ) {
                // The prefix sets a time conflict apart from the missing-mechanic message, which
                // has none.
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
            val testTask = existingGroupTasks.firstOrNull() ?: originalTask

            // 基础任务对象，带上来自UI的 ignoreConflict 标记
            val groupTask = testTask.copy(ignoreConflict = ignoreConflict)

            // 从已分配列表中移除旧的分组任务
            newAssignedTasks.removeAll(existingGroupTasks)

            // Remove the original task object from the unassigned and conflicting lists
            newUnassignedTasks.removeIf { it.id == originalTask.id }
            newConflictingTasks.removeIf { it.id == originalTask.id }

            // --- 核心分派逻辑 ---
            if (newMechanicIds.isEmpty()) {
                // 取消分派，将任务移回未分配列表
                newUnassignedTasks.add(
                    groupTask.copy(
                        assignedMechanicId = null,
                        isDoubleShift = false,
                        duplicateGroupId = null
                    )
                )
            } else if (isNowMultiPerson && newMechanicIds.size != 1) {
                // --- SHARED TASK LOGIC ---
                val sharedGroupId = originalTask.duplicateGroupId ?: UUID.randomUUID().toString()

                // Every part gets a fresh id, so the removed group's ids no longer exist. The new
                // ids are added to the selection below.
                val createdTasks = newMechanicIds.map { mechId ->
                    groupTask.copy(
                        id = UUID.randomUUID().toString(),
                        assignedMechanicId = mechId,
                        isDoubleShift = true,
                        duplicateGroupId = sharedGroupId // All parts share the same group ID
                    )
                }
                newAssignedTasks.addAll(createdTasks)
                newlyCreatedTaskIds.addAll(createdTasks.map { it.id })
            } else {
                // 单人勤务，直接分派
                val newTask = groupTask.copy(
                    assignedMechanicId = newMechanicIds.first(),
                    isDoubleShift = false,
                    duplicateGroupId = null
                )
                newAssignedTasks.add(newTask)
                newlyCreatedTaskIds.add(newTask.id)
            }


            // --- 接送/送离任务处理逻辑 ---
            for (mechId in pickUpMechanicIds) {
                // Pick-up and send-off copies are always inactive and never exempt from conflict
                // checks, whatever the flag on the main task.
                val pickUpTask = groupTask.copy(
                    id = UUID.randomUUID().toString(),
                    assignedMechanicId = mechId,
                    taskType = TaskType.PickUp,
                    isDoubleShift = false,
                    duplicateGroupId = null,
                    ignoreConflict = false,
                    isActive = false
                )
                newAssignedTasks.add(pickUpTask)
                newlyCreatedTaskIds.add(pickUpTask.id)
            }

            for (mechId in sendOffMechanicIds) {
                val sendOffTask = groupTask.copy(
                    id = UUID.randomUUID().toString(),
                    assignedMechanicId = mechId,
                    taskType = TaskType.SendOff,
                    isDoubleShift = false,
                    duplicateGroupId = null,
                    ignoreConflict = false,
                    isActive = false
                )
                newAssignedTasks.add(sendOffTask)
                newlyCreatedTaskIds.add(sendOffTask.id)
            }

            currentState.copy(
                unassignedTasks = newUnassignedTasks,
                assignedTasks = newAssignedTasks,
                conflictingTasks = newConflictingTasks,
                taskBeingAssigned = null,
                batchSelectedTaskIds = emptySet(), // 每次处理完后清空批量选择
                selectedTaskIds = currentState.selectedTaskIds + newlyCreatedTaskIds
            )
        }
        refreshMissingScheduleTasksManually()
        return null // 返回null表示成功，没有错误
    }

    fun undoLastAssignment(context: Context) {
        // Undo works once per auto-assign, since the backups are cleared after restoring.
        if (unassignedTasksBackup == null || assignedTasksBackup == null || conflictingTasksBackup == null) {

            return // Nothing to undo

        }


        _uiState.update {

            it.copy(

                unassignedTasks = unassignedTasksBackup!!,

                assignedTasks = assignedTasksBackup!!,

                conflictingTasks = conflictingTasksBackup!!,

                taskBeingAssigned = null

            )

        }
        Toast.makeText(context, "上次安排已撤回。", Toast.LENGTH_SHORT).show()

        clearUndoState() // Clear backups after use


    }

}
