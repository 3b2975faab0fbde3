/*
 * Shows monitored tasks as a checklist in a dialog and returns the ones chosen for import. The
 * dialog keeps one piece of state, a set of selected task ids, read and replaced through
 * selectedIdsOf and setSelectedIds. Each card gets whether its id is in that set, plus callbacks
 * for toggling, assigning and ignoring. The import list is rebuilt on every recomposition from
 * that set and each task's ignored flag, so the confirm button's count and enabled state follow
 * both without extra bookkeeping.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.util.formatTimestampToTimeString

/**
 * Reading the value during composition subscribes the caller to the state, so replacing the set
 * recomposes the dialog.
 */
internal fun selectedIdsOf(selectedIdsState: MutableState<Set<String>>): Set<String> = selectedIdsState.value

/**
 * Assigning a new set is what notifies Compose; changing a set already held would go unnoticed.
 */
internal fun setSelectedIds(selectedIdsState: MutableState<Set<String>>, ids: Set<String>) {
    selectedIdsState.value = ids
}

/**
 * Import-from-monitoring selection dialog over the monitored tasks. Each card can be selected for
 * import, handed to manual assignment (onManualAssignConfirmed) or ignored / restored
 * (onIgnoreTask, e.g. the view model's toggleTaskIgnore). Confirm hands the selected tasks that are
 * not ignored to onConfirm.
 */
@Composable
fun MonitoringImportSelectionDialog(
    tasks: List<AircraftTask>,
    onDismiss: () -> Unit,
    onConfirm: (List<AircraftTask>) -> Unit,
    onManualAssignConfirmed: (AircraftTask) -> Unit,
    onIgnoreTask: (AircraftTask) -> Unit
) {
    // Every task that is neither ignored nor cancelled starts out selected.
    val selectedIdsState = remember {
        // A remember with no keys computes this once while the dialog stays in composition, so a
        // later tasks list does not reseed the selection. Example: tasks A (normal), B (ignored)
        // and C (cancelled) start as {A}, and C can still be toggled on because the card disables
        // only ignored tasks.
        mutableStateOf(tasks.filter { !it.isIgnored && !it.isCancelled }.map { it.id }.toSet())
    }
    // An ignored task is left out here even if its id is still in the set, so ignoring a selected
    // task drops it from the count and restoring it brings it back selected.
    val tasksToImport = tasks.filter { it.id in selectedIdsOf(selectedIdsState) && !it.isIgnored }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("从航班监控导入", fontWeight = FontWeight.Bold) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 480.dp)) {
                // Items are keyed by task id, so each card keeps its state when tasks reorder; ids
                // must be unique within tasks, because LazyColumn rejects duplicate keys.
                items(
                    tasks.size,
                    key = MonitoringImportSelectionDialogItemKey({ it.id }, tasks),
                    contentType = MonitoringImportSelectionDialogContentType(MonitoringImportSelectionDialogNoContentType, tasks)
                ) { i ->
                    MonitoringImportSelectionDialogItemContent(tasks, onManualAssignConfirmed, onIgnoreTask, selectedIdsState)(this, i)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(tasksToImport) }, enabled = tasksToImport.isNotEmpty()) {
                Text("导入 (${tasksToImport.size})")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}

/**
 * One monitored task in the selection dialog: checkbox, flight, window and gate, an assign button
 * and the [ × ] ignore button. An ignored task is drawn half transparent, cannot be selected or
 * assigned, and shows an eye icon that restores it.
 */
@Composable
internal fun MonitoringTaskSelectionCard(
    task: AircraftTask,
    isSelected: Boolean,
    onToggle: () -> Unit,
    onAssign: () -> Unit,
    onIgnore: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .alpha(if (task.isIgnored) 0.5f else 1f)
            .clickable(enabled = !task.isIgnored, onClick = onToggle),
        border = if (isSelected && !task.isIgnored) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null
    ) {
        Row(modifier = Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The checked state is masked by the ignored flag, so an ignored task shows unchecked
            // while its id may still be in the selection.
            Checkbox(
                checked = isSelected && !task.isIgnored,
                onCheckedChange = { onToggle() },
                enabled = !task.isIgnored
            )
            Column(modifier = Modifier.weight(1f)) {
                // A null flight number leaves the part after the slash empty, e.g. "B-6501 / ".
                Text("${task.aircraftNumber} / ${task.flightNumber ?: ""}", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${formatTimestampToTimeString(task.arrivalTime)}-${formatTimestampToTimeString(task.departureTime)}  机位: ${task.gate}",
                    fontSize = 12.sp
                )
                // listOfNotNull drops missing fields and the filter drops blank ones, so a
                // cancelled A320 with a blank status shows "A320  已取消", and a task with none of
                // the three shows no line.
                val details = listOfNotNull(task.aircraftType, task.preciseStatus, if (task.isCancelled) "已取消" else null)
                    .filter { it.isNotBlank() }
                if (details.isNotEmpty()) Text(details.joinToString("  "), fontSize = 11.sp)
            }
            TextButton(onClick = onAssign, enabled = !task.isIgnored) { Text("安排") }
            // Unlike the other controls, this button stays enabled for ignored tasks, because it
            // is how they are restored.
            IconButton(onClick = onIgnore) {
                Icon(
                    if (task.isIgnored) Icons.Default.Visibility else Icons.Default.Close,
                    contentDescription = if (task.isIgnored) "恢复" else "忽略"
                )
            }
        }
    }
}
