/*
 * Renders one lazy-list row: it looks up the task by index, derives whether it is selected from
 * the shared set of ids, and passes a selection card callbacks to toggle that id, assign the task,
 * or ignore it.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsalin.FlightScheduler.model.AircraftTask

internal class MonitoringImportSelectionDialogItemContent(
    private val items: List<AircraftTask>,
    private val onManualAssignConfirmed: (AircraftTask) -> Unit,
    private val onIgnoreTask: (AircraftTask) -> Unit,
    private val selectedIdsState: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        val isSelected = selectedIdsOf(selectedIdsState).contains(task.id)
        // Adds the task to the selection, or removes it if it is already selected
        val onToggle = {
            val selectedIds = selectedIdsOf(selectedIdsState)
            if (selectedIds.contains(task.id)) {
                // The set is read again at click time, not taken from isSelected, so each toggle
                // works on the latest ids.
                setSelectedIds(selectedIdsState, selectedIds - task.id)
            } else {
                setSelectedIds(selectedIdsState, selectedIds + task.id)
            }
        }
        val onAssign = { onManualAssignConfirmed(task) }
        val onIgnore = { onIgnoreTask(task) }
        MonitoringTaskSelectionCard(
            task,
            isSelected,
            onToggle,
            onAssign,
            onIgnore
        )
    }
}
