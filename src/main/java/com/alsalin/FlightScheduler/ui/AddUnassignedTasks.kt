/*
 * Adds tasks to the view model's unassigned pool one by one, skipping any already present in the
 * current UI state.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.alsalin.FlightScheduler.model.AircraftTask

suspend fun addUnassignedTasks(
    unassignedTasksListForAdding: SnapshotStateList<AircraftTask>,
    uiState: State<FlightMechanicUiState>,
    viewModel: FlightMechanicViewModel
) {
    // 过滤出不重复的任务
    val uniqueTasks = unassignedTasksListForAdding.filter { task ->
        task !in uiState.value.unassignedTasks
    }

    // 逐个添加到未分配任务池
    uniqueTasks.forEach { task ->
        viewModel.addUnassignedTask(task)
    }
}
