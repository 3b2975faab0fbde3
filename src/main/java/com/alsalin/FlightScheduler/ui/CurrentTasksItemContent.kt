/*
 * Renders the current task list and its task cards with Jetpack Compose. CurrentTasksSection
 * filters the incoming tasks by a local show-excluded toggle. It then feeds the visible list to a
 * LazyColumn, which takes its keys and content types from CurrentTasksItemsKey and
 * CurrentTasksItemsContentType. For each row, CurrentTasksItemContent casts the list entry back to
 * AircraftTask, binds the three handlers to that task and draws it with ModernTaskCard.
 * ModernTaskCard keeps no state of its own: its colours, labels, border and buttons come only from
 * the task and its parameters.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.ui.theme.taskNormalColor
import com.alsalin.FlightScheduler.ui.theme.taskPickUpColor
import com.alsalin.FlightScheduler.ui.theme.taskPostFlightColor
import com.alsalin.FlightScheduler.ui.theme.taskPreFlightColor
import com.alsalin.FlightScheduler.ui.theme.taskSendOffColor
import com.alsalin.FlightScheduler.util.formatTimestampToTimeString

/**
 * One card of the current task list, by index.
 */
internal class CurrentTasksItemContent(
    private val items: List<Any?>,
    private val onTaskClick: (AircraftTask) -> Unit,
    private val onDeleteTask: (AircraftTask) -> Unit,
    private val onIgnoreTask: (AircraftTask) -> Unit,
    private val mechanics: List<Mechanic>,
) {
    /**
     * Draws row index of items; the index must be in range and the entry must be an AircraftTask,
     * since the cast below throws ClassCastException on anything else.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index] as AircraftTask
        // Each callback is remembered and rebuilt only when its handler or the task changes.
        val onClick = remember(onTaskClick, task) { { onTaskClick(task) } }
        val onDelete = remember(onDeleteTask, task) { { onDeleteTask(task) } }
        val onIgnore = remember(onIgnoreTask, task) { { onIgnoreTask(task) } }
        // The card's onCompleteTask slot drives its trash icon, so it gets the delete handler; its
        // onDeleteTask slot drives the exclude/restore icon, so it gets the ignore handler.
        ModernTaskCard(
            task = task,
            onClick = onClick,
            showCompleteButton = true,
            onCompleteTask = onDelete,
            onDeleteTask = onIgnore,
            availableMechanics = mechanics,
        )
    }
}

/**
 * 任务列表：点击卡片打开安排弹窗；卡片上可删除任务、排除任务（[ × ]）或恢复已排除的任务（[ 👁 ]）。
 * 已排除的任务默认隐藏，点击 [显示已排除] 切换可见性。
 */
@Composable
fun CurrentTasksSection(
    tasks: List<AircraftTask>,
    mechanics: List<Mechanic>,
    onTaskClick: (AircraftTask) -> Unit,
    onDeleteTask: (AircraftTask) -> Unit,
    onIgnoreTask: (AircraftTask) -> Unit,
    modifier: Modifier = Modifier
) {
    // Held with remember rather than rememberSaveable, so the toggle starts unchecked again
    // whenever this section re-enters composition.
    var showIgnored by remember { mutableStateOf(false) }
    // Counted over the full tasks list, so the label shows excluded tasks even while they are
    // hidden: with 5 tasks, 2 of them excluded and the toggle off, the header reads 3 and this
    // label reads 2.
    val ignoredCount = tasks.count { it.isIgnored }
    // Refiltered only when tasks or showIgnored compares unequal to the previous keys, so a list
    // changed in place and passed again keeps the old result.
    val visibleTasks = remember(tasks, showIgnored) {
        if (showIgnored) tasks else tasks.filter { !it.isIgnored }
    }

    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count follows the visible list, so it changes when the toggle flips.
            Text(
                "任务列表 (${visibleTasks.size})",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The whole row, checkbox and label together, is the tap target for flipping
            // showIgnored.
            Row(
                modifier = Modifier.clickable { showIgnored = !showIgnored },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onCheckedChange is null so the row's clickable is the only toggle.
                Checkbox(checked = showIgnored, onCheckedChange = null, modifier = Modifier.size(32.dp))
                Text("显示已排除 ($ignoredCount)", fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(8.dp))

        // Also reached when every task is excluded and the toggle is off, so the placeholder can
        // show while the excluded count is above zero.
        if (visibleTasks.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("暂无任务", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        } else {
            // Needs a bounded height from the caller (not inside a verticalScroll).
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keys are task ids, so ids must be unique in tasks.
                items(
                    count = visibleTasks.size,
                    key = CurrentTasksItemsKey({ (it as AircraftTask).id }, visibleTasks),
                    contentType = CurrentTasksItemsContentType(CurrentTasksItemsNoContentType, visibleTasks)
                ) { i ->
                    CurrentTasksItemContent(visibleTasks, onTaskClick, onDeleteTask, onIgnoreTask, mechanics)(this, i)
                }
            }
        }
    }
}

/**
 * A task card. The task list shows the delete and exclude buttons; the assignment results show
 * selection, conflict and the assigned mechanic. An excluded (isIgnored) task is drawn half
 * transparent, and its exclude button becomes a restore button.
 */
@Composable
fun ModernTaskCard(
    task: AircraftTask,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showCompleteButton: Boolean = false,
    onCompleteTask: (() -> Unit)? = null,
    onDeleteTask: (() -> Unit)? = null,
    availableMechanics: List<Mechanic> = emptyList(),
    hasConflictWithMechanicsOtherTasks: Boolean = false,
    isSelected: Boolean = false,
    assignedMechanicName: String? = null
) {
    // Because when is used as an expression here, it must cover every TaskType, so a new type has
    // to be given a colour before this compiles.
    val taskColor = when (task.taskType) {
        TaskType.Normal -> taskNormalColor
        TaskType.PostFlight -> taskPostFlightColor
        TaskType.PreFlight -> taskPreFlightColor
        TaskType.PickUp -> taskPickUpColor
        TaskType.SendOff -> taskSendOffColor
    }
    // Same rule as the colour: every TaskType needs a label here.
    val typeLabel = when (task.taskType) {
        TaskType.Normal -> "短停"
        TaskType.PostFlight -> "航后"
        TaskType.PreFlight -> "航前"
        TaskType.PickUp -> "接机"
        TaskType.SendOff -> "送机"
    }
    // An explicit name wins; otherwise the assigned id is looked up in availableMechanics, giving
    // null when nothing matches, as with the default empty list, so the mechanic line is then left
    // out.
    val mechanicName = assignedMechanicName
        ?: availableMechanics.find { it.id == task.assignedMechanicId }?.name
    // Conflict is checked first, so a task that is both selected and in conflict gets the 1.5dp
    // error border rather than the 2dp primary one.
    val border = when {
        hasConflictWithMechanicsOtherTasks -> BorderStroke(1.5.dp, MaterialTheme.colorScheme.error)
        isSelected -> BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
        else -> BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    }
    // Only selection changes the fill; a conflict shows through the border and text alone.
    val containerColor = if (isSelected) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
    } else {
        MaterialTheme.colorScheme.surface
    }

    // The alpha covers the whole card, buttons included, and clickable comes after padding, so the
    // 2dp/4dp outer margin does not react to taps.
    OutlinedCard(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp, horizontal = 4.dp)
            .alpha(if (task.isIgnored) 0.5f else 1f)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.outlinedCardColors(containerColor = containerColor),
        border = border
    ) {
        // The text column takes the remaining width through weight(1f), leaving the icon buttons
        // at their fixed 32dp each on the right.
        Row(modifier = Modifier.padding(start = 10.dp, top = 6.dp, bottom = 6.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(task.aircraftNumber, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The !! below relies on this check, which also skips flight numbers that are
                    // empty or only spaces.
                    if (!task.flightNumber.isNullOrBlank()) {
                        Spacer(Modifier.width(6.dp))
                        Text(task.flightNumber!!, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Spacer(Modifier.width(6.dp))
                    Text(
                        typeLabel,
                        color = taskColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .background(taskColor.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 1.dp)
                    )
                    // A cancelled task still renders in full, with this error-coloured tag added
                    // after the type badge.
                    if (task.isCancelled) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "航班已移除",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // Both timestamps go through formatTimestampToTimeString, while the gate is
                // printed as it stands.
                Text(
                    "机位: ${task.gate}  到达: ${formatTimestampToTimeString(task.arrivalTime)}  起飞: ${formatTimestampToTimeString(task.departureTime)}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (mechanicName != null) {
                    Text("机务: $mechanicName", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                }
                // Paired with the error border chosen above, so a conflict shows in both places.
                if (hasConflictWithMechanicsOtherTasks) {
                    Text("时间冲突", fontSize = 11.sp, color = MaterialTheme.colorScheme.error)
                }
            }
            // Needs both the flag and a handler; CurrentTasksItemContent supplies both, while the
            // card's defaults hide this button.
            if (showCompleteButton && onCompleteTask != null) {
                IconButton(onClick = onCompleteTask, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Delete, contentDescription = "删除", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Shown whenever a handler is given, with no flag; the same handler runs in both
            // states, and only the icon and its description follow isIgnored.
            if (onDeleteTask != null) {
                IconButton(onClick = onDeleteTask, modifier = Modifier.size(32.dp)) {
                    if (task.isIgnored) {
                        Icon(Icons.Default.Visibility, contentDescription = "恢复", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                    } else {
                        Icon(Icons.Default.Close, contentDescription = "排除", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
