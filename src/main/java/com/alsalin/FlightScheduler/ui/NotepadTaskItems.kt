/*
 * Adds one editable row per task to a lazy list and turns each row's checkbox change into a new
 * selection set sent back through the callback. The caller owns the selection state and must pass
 * the updated set back in.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.alsalin.FlightScheduler.model.AircraftTask
import java.text.SimpleDateFormat

fun LazyListScope.notepadTaskItems(
    items: List<AircraftTask>,
    key: ((AircraftTask) -> Any)? = null,
    selectedTaskIds: Set<String>,
    onSelectedTaskIdsChange: (Set<String>) -> Unit,
    onUpdateTask: (AircraftTask) -> Unit,
    onDeleteTask: (AircraftTask) -> Unit,
    monitoredTasks: List<AircraftTask>,
    timeFormatter: SimpleDateFormat
) {
    items(items, key = key) { task ->
        val isSelected = selectedTaskIds.contains(task.id)
        // Keyed on the current set, so the closure never adds to a stale selection and drops other
        // checked tasks.
        val onCheckedChange = remember(selectedTaskIds, task, onSelectedTaskIdsChange) {
            { checked: Boolean ->
                val newSet = selectedTaskIds.toMutableSet()
                if (checked) newSet.add(task.id) else newSet.remove(task.id)
                onSelectedTaskIdsChange(newSet)
            }
        }
        EditableTaskRow(task, isSelected, onCheckedChange, onUpdateTask, onDeleteTask, monitoredTasks, timeFormatter)
    }
}
