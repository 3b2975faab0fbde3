/*
 * Renders one row of the assignment results list, which has three kinds of row: a mechanic header,
 * a task row and an empty-result placeholder. The caller owns the selected task ids; this code
 * only reads them and reports changes through onSelectedTaskIdsChange. A header shows a tri-state
 * checkbox derived from how many of that mechanic's assigned tasks are selected. A task row pairs
 * a selection checkbox with a card whose click is forwarded separately through onTaskClick.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alsalin.FlightScheduler.model.AircraftTask

/**
 * Holds no state of its own: every value is read from the constructor, so a new instance with a
 * fresh selection set is needed for rows to reflect a changed selection.
 */
internal class AssignmentResultsItemContent(
    private val items: List<AssignmentListItem>,
    private val assignedTasks: List<AircraftTask>,
    private val effectiveTaskCounts: Map<String, Double>,
    private val selectedTaskIds: Set<String>,
    private val onSelectedTaskIdsChange: (Set<String>) -> Unit,
    private val onTaskClick: (AircraftTask) -> Unit,
) {
    /**
     * Called from a lazy list item block with its scope and the item index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items, or the list lookup throws IndexOutOfBoundsException.
        when (val item = items[index]) {
            is AssignmentListItem.MechanicHeader -> {
                val mechanic = item.mechanic
                // The mechanic's task ids come from assignedTasks, not from the items list, so a
                // header toggles tasks that are matched by assignedMechanicId even if no task row
                // for them is shown.
                val mechanicTaskIds = assignedTasks.filter { it.assignedMechanicId == mechanic.id }.map { it.id }.toSet()
                val mechanicSelectedCount = mechanicTaskIds.count { it in selectedTaskIds }
                // A mechanic with no entry in the map shows 0.0; the value is a Double, so
                // fractional counts pass through unchanged.
                val taskCount = effectiveTaskCounts[mechanic.id] ?: 0.0
                // Example: tasks {a, b}, selection {a} gives count 1, so Indeterminate; selection
                // {a, b} gives On. A mechanic with no tasks has count 0 and lands on Off at the
                // first branch.
                val toggleableState = when {
                    mechanicSelectedCount == 0 -> ToggleableState.Off
                    mechanicSelectedCount == mechanicTaskIds.size && mechanicTaskIds.isNotEmpty() -> ToggleableState.On
                    else -> ToggleableState.Indeterminate
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 16.dp, end = 12.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Keyed on the selection and the derived state so the handler is rebuilt when
                    // they change and never acts on a stale selection set.
                    val mechanicClick = remember(mechanicTaskIds, selectedTaskIds, toggleableState, onSelectedTaskIdsChange) {
                        TaskSelectionToggleAction(selectedTaskIds = selectedTaskIds, checkboxState = toggleableState, taskIds = mechanicTaskIds, onSelectedTaskIdsChange = onSelectedTaskIdsChange)
                    }
                    // Only the checkbox, icon, name and star are clickable; the count badge below
                    // sits outside this row and does not toggle.
                    Row(
                        modifier = Modifier.clickable(onClick = mechanicClick),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null so the checkbox is display-only and does not take its
                        // own clicks; taps anywhere on the enclosing clickable row go to
                        // mechanicClick instead.
                        TriStateCheckbox(
                            state = toggleableState,
                            onClick = null,
                            modifier = Modifier.size(24.dp),
                            colors = CheckboxDefaults.colors(
                                checkedColor = MaterialTheme.colorScheme.primary
                            )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = mechanic.name,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onBackground
                        )
                        // The star and its spacer appear only for mechanics flagged isSpecial; its
                        // content description is the only accessible label in the header icons.
                        if (mechanic.isSpecial) {
                            Spacer(modifier = Modifier.width(4.dp))
                            Icon(
                                imageVector = Icons.Default.Star,
                                contentDescription = "特殊人员",
                                modifier = Modifier.size(16.dp),
                                tint = Color(0xFFFFB300)
                            )
                        }
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        // Receives the effective task count for the mechanic, not
                        // mechanicSelectedCount, and the returned object is invoked immediately to
                        // emit its content.
                        SelectedCountLabel(taskCount)()
                    }
                }
            }
            is AssignmentListItem.TaskItem -> {
                val task = item.task
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val isSelected = task.id in selectedTaskIds
                    // Rebuilt whenever the task or the selection set changes, so toggling uses the
                    // current selection.
                    val taskClick = remember(task, selectedTaskIds, onSelectedTaskIdsChange) {
                        TaskCheckedAction(task = task, selectedTaskIds = selectedTaskIds, onSelectedTaskIdsChange = onSelectedTaskIdsChange)
                    }
                    // onCheckedChange passes the new Boolean to taskClick; the checked value
                    // itself comes only from selectedTaskIds.
                    Checkbox(
                        checked = isSelected,
                        onCheckedChange = taskClick,
                        colors = CheckboxDefaults.colors(checkedColor = MaterialTheme.colorScheme.primary)
                    )

                    // Kept separate from the checkbox handler: tapping the card reports the task
                    // through onTaskClick and does not change the selection.
                    val modernTaskClick = remember(task, onTaskClick) { TaskClickAction(onTaskClick, task) }

                    ModernTaskCard(
                        task = task,
                        onClick = modernTaskClick,
                        hasConflictWithMechanicsOtherTasks = item.hasConflictWithMechanicsOtherTasks,
                        isSelected = task.id in selectedTaskIds,
                        assignedMechanicName = item.assignedMechanicName
                    )
                }
            }
            is AssignmentListItem.NoAssignmentsPlaceholder -> {
                // Shown when the list holds only this placeholder; it has no click handling.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "暂无安排结果",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
