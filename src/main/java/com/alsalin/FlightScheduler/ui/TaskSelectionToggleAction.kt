/*
 * Group checkbox handler that copies the selection, then adds or removes a whole group of task ids
 * and reports the result.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.ui.state.ToggleableState

internal class TaskSelectionToggleAction(
    private val selectedTaskIds: Set<String>,
    private val checkboxState: ToggleableState,
    private val taskIds: Set<String>,
    private val onSelectedTaskIdsChange: (Set<String>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val newSelectedIds = selectedTaskIds.toMutableSet()
        // Partial selection selects all: with 2 of 3 group ids selected, all 3 end up selected.
        if (checkboxState == ToggleableState.Off || checkboxState == ToggleableState.Indeterminate) {
            newSelectedIds.addAll(taskIds) // 选择所有任务
        } else { // checkboxState == ToggleableState.On
            newSelectedIds.removeAll(taskIds) // 取消选择此组任务
        }
        onSelectedTaskIdsChange(newSelectedIds)
    }
}
