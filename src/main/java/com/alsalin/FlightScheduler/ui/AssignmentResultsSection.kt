/*
 * Renders the assignment results screen: a toolbar with MRO login status, a search field, a view
 * toggle and workload figures, then a batch-action row that acts on the selected task ids, and
 * finally either a notepad view or a lazy list grouped by mechanic. The caller owns selection,
 * view mode and every task change, and receives them back through callbacks; only the search text
 * is local state. Search text, tasks, mechanics and the radical-mode flag feed one remembered list
 * of headers and task rows, which both views read. Newly assigned ids are merged into the
 * selection once and then reported as consumed, so the caller can clear them.
 */
package com.alsalin.FlightScheduler.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.ui.theme.orangeWarning
import com.alsalin.FlightScheduler.util.checkConflict
import java.util.Locale

// ===================================
// 指派结果
// ===================================
@Composable
fun AssignmentResultsSection(
    modifier: Modifier = Modifier,
    assignedTasks: List<AircraftTask>,
    mechanics: List<Mechanic>,
    onTaskClick: (AircraftTask) -> Unit,
    assignmentReviewMessage: String? = null,
    onCopyPostFlightToPreFlight: ((Set<String>) -> Unit)? = null,
    newlyAssignedTaskIds: Set<String>,
    onNewAssignmentsConsumed: () -> Unit,

    // 批量操作参数
    selectedTaskIds: Set<String>,
    onSelectedTaskIdsChange: (Set<String>) -> Unit,
    effectiveTaskCounts: Map<String, Double>,
    averageTasksPerMechanic: Double,
    onBatchUnassign: () -> Unit,
    onMroDispatch: (List<AircraftTask>) -> Unit,
    onMroRecall: (List<AircraftTask>) -> Unit,

    // MRO 相关
    isMroLoggedIn: Boolean,
    isMroChecking: Boolean,
    onMroLoginClick: () -> Unit,
    isRadicalModeEnabled: Boolean,

    // 编辑相关参数
    isNotepadView: Boolean,
    onNotepadViewChange: (Boolean) -> Unit,
    onUpdateTask: (AircraftTask) -> Unit,
    onDeleteTask: (AircraftTask) -> Unit,
    onAddTask: (AircraftTask) -> Unit,
    monitoredTasks: List<AircraftTask>,

    // 调试模式
    isDebugMode: Boolean = false,
    onExportComparisonReport: (() -> Unit)? = null
) {
    // The context is used by the batch buttons below for toasts and for the clipboard service.
    val context = LocalContext.current
    // Handle newly assigned tasks
    LaunchedEffect(newlyAssignedTaskIds) {
        // This effect runs each time the set of newly assigned ids changes. Reporting consumption
        // lets the caller reset the set; when it comes back empty the effect restarts, and this
        // check makes that pass do nothing, so each batch is merged only once. The merge adds to
        // the current selection rather than replacing it.
        if (newlyAssignedTaskIds.isNotEmpty()) {
            // Append new IDs to preserve manual selection
            onSelectedTaskIdsChange(selectedTaskIds + newlyAssignedTaskIds)
            onNewAssignmentsConsumed()
        }
    }
    // 搜索状态
    var searchQuery by remember { mutableStateOf("") }

    // 计算过滤和分组逻辑
    val listItems = remember(assignedTasks, mechanics, isRadicalModeEnabled, searchQuery) {
        // The list is rebuilt only when tasks, mechanics, radical mode or search text change.
        // Selection is not a key, so ticking boxes does not redo grouping or conflict checks. With
        // no assigned tasks at all, the list is a single placeholder.
        if (assignedTasks.isEmpty()) {
            listOf(AssignmentListItem.NoAssignmentsPlaceholder)
        } else {
            // Calculate matched mechanic IDs based on search
            val matchedMechanicIds = if (searchQuery.isBlank()) {
                // Null means no search filter at all. It differs from an empty set, which would
                // hide every mechanic.
                null // No filtering
            } else {
                // A mechanic matches directly when its name or its MRO id contains the query,
                // ignoring case.
                val mechIds = mechanics
                    .filter { it.name.contains(searchQuery, ignoreCase = true) || it.mroId.contains(searchQuery, ignoreCase = true) }
                    .map { it.id }.toSet()

                // A matching task pulls in its mechanic, so searching an aircraft number, flight
                // number or gate shows that mechanic's whole task list, not only the matching
                // task. Tasks with a null flight number are tested on aircraft number and gate
                // alone. Tasks with no assigned mechanic add nothing. Example: a query of 21 that
                // hits gate 215 adds that task's mechanic even when the mechanic's name lacks 21.
                val directTaskMechIds = assignedTasks
                    .filter { it.aircraftNumber.contains(searchQuery, ignoreCase = true) || it.flightNumber?.contains(searchQuery, ignoreCase = true) == true || it.gate.contains(searchQuery, ignoreCase = true) }
                    .mapNotNull { it.assignedMechanicId }
                    .toSet()

                // The union means a mechanic appears once whether it matched by name, by MRO id,
                // by a task, or by several of these.
                mechIds + directTaskMechIds
            }

            // Tasks are grouped by assigned mechanic id. Groups whose key has no entry in the
            // mechanics list, including the null group, are never visited below, so those tasks
            // get no row.
            val tasksByMechanic = assignedTasks.groupBy { it.assignedMechanicId }
            val result = mutableListOf<AssignmentListItem>()

            // The loop walks mechanics rather than groups, so headers follow the order of the
            // mechanics list.
            mechanics.forEach { mechanic ->
                // Filter Logic: Skip if not in matched set (when searching)
                if (matchedMechanicIds != null && !matchedMechanicIds.contains(mechanic.id)) {
                    // When a search is active, mechanics outside the matched set are skipped
                    // together with all their tasks.
                    return@forEach
                }

                val mechanicTasks = tasksByMechanic[mechanic.id]
                // Mechanics with no tasks get no header, so empty groups never show.
                if (!mechanicTasks.isNullOrEmpty()) {
                    // Rows inside a group use the same time ordering as the copy action and the
                    // notepad view.
                    val sortedTasks = sortTasksByTypeSpecificTime(mechanicTasks)
                    result.add(AssignmentListItem.MechanicHeader(mechanic))
                    // A row is flagged when checkConflict, called with the radical-mode flag,
                    // returns true against any task in the same mechanic's sorted list. Tasks of
                    // different mechanics are never compared. The work grows with the square of
                    // the group size: 6 tasks make 36 calls.
                    sortedTasks.forEach { task ->
                        val hasConflict = sortedTasks.any { other -> checkConflict(task, other, isRadicalModeEnabled) }
                        // The mechanic name is stored on each row so the row content can show it
                        // without a lookup.
                        result.add(AssignmentListItem.TaskItem(task, hasConflict, mechanic.name))
                    }
                }
            }
            // A search can filter out every mechanic. The placeholder then replaces the empty
            // list, so the lazy list always has at least one item.
            if (result.isEmpty()) listOf(AssignmentListItem.NoAssignmentsPlaceholder) else result
        }
    }

    Column(modifier = modifier.background(MaterialTheme.colorScheme.background)) {

        // 1. 顶部工具栏
        Surface(
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 4.dp
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // The debug banner shows only in debug mode and animates in and out. Its export
                // button does nothing when no export callback was given.
                AnimatedVisibility(visible = isDebugMode) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.4f)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                "🛠️ 开发者模式",
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )

                            // 导出对比报告按钮
                            Button(
                                onClick = { onExportComparisonReport?.invoke() },
                                modifier = Modifier.height(32.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.error
                                ),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                                content = exportButtonText
                            )
                        }
                    }
                }

                // 第一行: [MRO标签] - [搜索框] - [视图切换(记事本/卡片)+总数+均值]
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // MRO 状态标签
                    MroStatusTag(
                        isLoggedIn = isMroLoggedIn,
                        isChecking = isMroChecking,
                        onClick = onMroLoginClick
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    // A bare BasicTextField lets the field be only 28dp tall. Its decorationBox
                    // draws the search icon, the hint and the clear button around innerTextField.
                    // The query is held with remember, so it resets when this composable leaves
                    // composition.
                    BasicTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.weight(1f).height(28.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), RoundedCornerShape(14.dp))
                            .padding(horizontal = 10.dp),
                        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp),
                        singleLine = true,
                        decorationBox = { innerTextField ->
                            Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.Search, "搜索", modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha=0.6f))
                                Spacer(modifier = Modifier.width(6.dp))
                                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                                    // The hint shares the Box with the text field and is drawn
                                    // only while the query is empty, so it takes no extra space.
                                    if (searchQuery.isEmpty()) Text("搜索", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha=0.6f), fontSize = 11.sp)
                                    innerTextField()
                                }
                                if (searchQuery.isNotEmpty()) {
                                    // The clear icon appears only when there is text. Clearing
                                    // changes a key of the remembered list, which then rebuilds
                                    // without a filter.
                                    Icon(Icons.Default.Close, "清除", modifier = Modifier.size(14.dp).clickable { searchQuery = "" }, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    )
                    Spacer(modifier = Modifier.width(8.dp))

                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Notepad / List Toggle Button
                        IconButton(
                            onClick = { onNotepadViewChange(!isNotepadView) },
                            modifier = Modifier.size(28.dp)
                        ) {
                            // The icon and its description name the view a tap switches to, not
                            // the current view.
                            Icon(
                                if (isNotepadView) Icons.Outlined.ViewAgenda else Icons.AutoMirrored.Outlined.Notes,
                                if (isNotepadView) "切换卡片视图" else "切换记事本视图",
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }

                        Spacer(modifier = Modifier.width(4.dp))

                        // Total Count Chip
                        Surface(
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                            shape = RoundedCornerShape(4.dp)
                        ) {
                            // The total sums every value in the effective-count map and formats it
                            // with one decimal in the device locale. For example, 1.0, 0.5 and 2.0
                            // show 3.5, or 3,5 in a locale that uses comma decimals.
                            Text(
                                text = "总: ${String.format(Locale.getDefault(), "%.1f", effectiveTaskCounts.values.sum())}",
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }

                        Spacer(modifier = Modifier.width(6.dp))

                        // Average Chip
                        Text(
                            text = "均: ${String.format(Locale.getDefault(), "%.1f", averageTasksPerMechanic)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // 第二行: [批量操作工具栏]
                val allSelected = assignedTasks.isNotEmpty() && selectedTaskIds.size == assignedTasks.size
                // allSelected, just above, is true when the number of selected ids equals the
                // number of assigned tasks, e.g. 4 of 4. hasPostFlight is true when at least one
                // selected assigned task is post-flight; it decides whether the post-flight to
                // pre-flight button shows.
                val hasPostFlight = assignedTasks.any { selectedTaskIds.contains(it.id) && it.taskType == TaskType.PostFlight }

                // The row scrolls sideways, so the buttons stay reachable when together they are
                // wider than the screen.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 全选
                    val interactionSource = remember { MutableInteractionSource() }
                    // The whole checkbox-and-label row is the tap target, with no ripple. The
                    // Checkbox has a null onCheckedChange, so it only shows state. A tap clears
                    // the selection when all are selected; otherwise it selects every assigned
                    // task, including tasks hidden by the search.
                    Row(
                        modifier = Modifier
                            // 无点击波纹
                            .clickable(interactionSource = interactionSource, indication = null) {
                                if (allSelected) onSelectedTaskIdsChange(emptySet()) else onSelectedTaskIdsChange(assignedTasks.map{it.id}.toSet())
                            }
                            .padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = allSelected,
                            onCheckedChange = null,
                            modifier = Modifier.size(32.dp),
                            colors = CheckboxDefaults.colors(
                                checkedColor = MaterialTheme.colorScheme.primary
                            )
                        )
                        Text(
                            text = "全选",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // The dispatch, recall, reset and copy buttons exist only while at least one
                    // task is selected.
                    if (selectedTaskIds.isNotEmpty()) {
                        // Dispatch checks three cases in order. While the MRO status check runs, a
                        // toast asks the user to wait. When not logged in, a toast points to the
                        // status tag. Only when logged in are the selected tasks passed on, in
                        // assignedTasks order, including any hidden by the search.
                        TextButton(onClick = {
                            if (isMroChecking) {
                                android.widget.Toast.makeText(context, "正在检测MRO状态", android.widget.Toast.LENGTH_SHORT).show()
                            } else if (isMroLoggedIn) {
                                onMroDispatch(assignedTasks.filter { selectedTaskIds.contains(it.id) })
                            } else {
                                android.widget.Toast.makeText(context, "MRO未登录，请先点击右上角状态标签进行登录", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.primary), contentPadding = PaddingValues(horizontal = 4.dp)) {
                            Text(
                                text = "派工",
                                style = MaterialTheme.typography.labelSmall,
                                fontSize = 11.sp
                            )
                        }

                        // Recall uses the same three-way guard as dispatch and hands the same
                        // selected task list to the recall callback.
                        TextButton(onClick = {
                            if (isMroChecking) {
                                android.widget.Toast.makeText(context, "正在检测MRO状态", android.widget.Toast.LENGTH_SHORT).show()
                            } else if (isMroLoggedIn) {
                                onMroRecall(assignedTasks.filter { selectedTaskIds.contains(it.id) })
                            } else {
                                android.widget.Toast.makeText(context, "MRO未登录，请先点击右上角状态标签进行登录", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }, colors = ButtonDefaults.textButtonColors(contentColor = orangeWarning), contentPadding = PaddingValues(horizontal = 4.dp)) {
                            Text(
                                text = "撤销",
                                style = MaterialTheme.typography.labelSmall,
                                fontSize = 11.sp
                            )
                        }

                        // Unlike dispatch and recall, reset needs no MRO login and passes no task
                        // list.
                        TextButton(onClick = onBatchUnassign, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error), contentPadding = PaddingValues(horizontal = 4.dp)) {
                            Text(
                                text = "重置",
                                style = MaterialTheme.typography.labelSmall,
                                fontSize = 11.sp
                            )
                        }

                        // 复制：按机械师分组并附类型简写
                        TextButton(onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val sb = StringBuilder()

                            // 按机械师分组并按规则输出
                            mechanics.forEach { mechanic ->
                                val mechanicTasks = sortTasksByTypeSpecificTime(
                                    assignedTasks.filter { it.assignedMechanicId == mechanic.id && selectedTaskIds.contains(it.id) }
                                )

                                // Copy builds plain text per mechanic, in mechanics order, from
                                // the selected tasks only, sorted by the same time rule as the
                                // list. A mechanic with no selected tasks gets no block. After the
                                // clipboard is written and a toast is shown, the selection is
                                // cleared, so copying again needs a new selection.
                                if (mechanicTasks.isNotEmpty()) {
                                    // 1. 名字+中文冒号（全角）
                                    sb.append("${mechanic.name}：").append('\n')

                                    mechanicTasks.forEach { task ->
                                        // 类型简写映射逻辑
                                        val typeShort = when (task.taskType) {
                                            // This when is an expression with no else branch, so
                                            // it must name every TaskType. A new type needs a
                                            // short label here, or the code stops compiling.
                                            TaskType.PreFlight -> "航前"
                                            TaskType.SendOff -> "送机"
                                            TaskType.Normal -> "短停"
                                            TaskType.PostFlight -> "航后"
                                            TaskType.PickUp -> "接机"
                                        }
                                        // 2. 输出：飞机号空格停机位空格(简写)
                                        sb.append("${task.aircraftNumber} ${task.gate} ($typeShort)").append('\n')
                                    }
                                    // Example: a mechanic with two selected tasks yields the name
                                    // with a full-width colon, then lines such as B1234 215 (航后),
                                    // then a blank line. The trim that follows removes the last
                                    // blank line, so blocks are separated by exactly one empty
                                    // line.
                                    sb.append('\n') // 任务行结束，空行分隔
                                }
                            }
                            // 去除结尾多余换行
                            val exportContent = sb.toString().trim()

                            clipboard.setPrimaryClip(ClipData.newPlainText("tasks", exportContent))
                            android.widget.Toast.makeText(context, "已复制", android.widget.Toast.LENGTH_SHORT).show()
                            onSelectedTaskIdsChange(emptySet())
                        }, contentPadding = PaddingValues(horizontal = 4.dp)) {
                            Text(
                                text = "复制",
                                style = MaterialTheme.typography.labelSmall,
                                fontSize = 11.sp
                            )
                        }
                    }

                    // This button shows when its callback exists and a selected task is
                    // post-flight. It receives the full selected id set, not only the post-flight
                    // ids.
                    if (onCopyPostFlightToPreFlight != null && hasPostFlight) {
                        TextButton(onClick = { onCopyPostFlightToPreFlight(selectedTaskIds) }, contentPadding = PaddingValues(horizontal = 4.dp)) {
                            Text(
                                text = "航后转航前",
                                style=MaterialTheme.typography.labelSmall,
                                fontSize = 11.sp
                            )
                        }
                    }
                }

                // The review message appears as an error-tinted banner under the toolbar whenever
                // the caller supplies one.
                if (assignmentReviewMessage != null) {
                    Spacer(Modifier.height(8.dp))
                    Surface(color = MaterialTheme.colorScheme.error.copy(alpha = 0.1f), shape = RoundedCornerShape(8.dp)) {
                        Text(assignmentReviewMessage, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp).fillMaxWidth())
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // --- 核心列表区 ---
        if (isNotepadView) {
            // The notepad view gets the task rows of the remembered list. Search filtering,
            // mechanic order and time sorting therefore carry over, while headers and the
            // placeholder are dropped by the type filter.
            NotepadView(
                assignedTasks = listItems.filterIsInstance<AssignmentListItem.TaskItem>().map { it.task },
                mechanics = mechanics,
                selectedTaskIds = selectedTaskIds,
                onSelectedTaskIdsChange = onSelectedTaskIdsChange,
                effectiveTaskCounts = effectiveTaskCounts,
                onUpdateTask = onUpdateTask,
                onDeleteTask = onDeleteTask,
                onAddTask = onAddTask,
                monitoredTasks = monitoredTasks,
                modifier = Modifier.weight(1f)
            )
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // Keys carry a kind prefix, so a mechanic and a task with the same id string stay
                // distinct. Stable keys let the list keep item state when rows move.
                // AssignmentResultsItemContent builds item content from the whole list and is
                // invoked with this item scope and the index.
                items(
                    count = listItems.size,
                    key = { index ->
                        when (val item = listItems[index]) {
                            is AssignmentListItem.MechanicHeader -> "mech_${item.mechanic.id}"
                            is AssignmentListItem.TaskItem -> "task_${item.task.id}"
                            is AssignmentListItem.NoAssignmentsPlaceholder -> "none"
                        }
                    }
                ) { index ->
                    AssignmentResultsItemContent(
                        items = listItems,
                        assignedTasks = assignedTasks,
                        effectiveTaskCounts = effectiveTaskCounts,
                        selectedTaskIds = selectedTaskIds,
                        onSelectedTaskIdsChange = onSelectedTaskIdsChange,
                        onTaskClick = onTaskClick
                    )(this, index)
                }
            }
        }
    }
}

// 航前/送机按起飞时间排序，其余按到达时间排序
private fun sortTasksByTypeSpecificTime(list: List<AircraftTask>): List<AircraftTask> = list.sortedBy {
    // Pre-flight and send-off tasks sort by departure time, all other types by arrival time, in a
    // single ascending sort. A pre-flight leaving at 08:00 therefore comes before a post-flight
    // arriving at 09:00. sortedBy is stable, so equal times keep their input order.
    if (it.taskType == TaskType.PreFlight || it.taskType == TaskType.SendOff) it.departureTime else it.arrivalTime
}

/**
 * Shows the MRO state as a coloured pill. The checking state takes priority over logged-in in
 * every when below, so with both flags true the pill shows checking colours, text and icon.
 */
@Composable
fun MroStatusTag(isLoggedIn: Boolean, isChecking: Boolean, onClick: () -> Unit) {
    val bgColor = when {
        isChecking -> Color(0xFFFFF3E0) // Light Orange
        isLoggedIn -> Color(0xFFE8F5E9) // Light Green
        else -> Color(0xFFFDECEA)       // Light Red
    }
    val contentColor = when {
        isChecking -> Color(0xFFE65100)
        isLoggedIn -> Color(0xFF2E7D32)
        else -> Color(0xFFD32F2F)
    }

    val text = when {
        isChecking -> "MRO检测中"
        isLoggedIn -> "MRO已登录"
        else -> "MRO未登录"
    }

    val icon = when {
        isChecking -> Icons.Filled.Refresh
        isLoggedIn -> Icons.Filled.LockOpen
        else -> Icons.Filled.Lock
    }

    // The pill is clickable only in the not-logged-in state; while checking or logged in, taps are
    // ignored.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = bgColor,
        contentColor = contentColor,
        modifier = Modifier.clickable(enabled = !isLoggedIn && !isChecking, onClick = onClick)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, modifier = Modifier.size(14.dp))
            Spacer(modifier = Modifier.width(4.dp))
            Text(text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * This is the row content for the debug export button in the toolbar banner.
 */
internal val exportButtonText: @Composable RowScope.() -> Unit = {
    Text("📊 导出排班对比报告", fontSize = 11.sp)
}

/**
 * This lambda and the ones below are Row-scoped button contents: an icon, a 4dp gap and a label.
 * Each has no click handling of its own; the action comes from the button it is placed in.
 */
internal val mroAssignButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Send, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("MRO派工", fontSize = 12.sp)
}

internal val mroRevokeButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.DeleteSweep, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("MRO撤回", fontSize = 12.sp)
}

internal val assignmentRevokeButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.DeleteSweep, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("安排撤回", fontSize = 12.sp)
}

/**
 * This one uses a smaller 16dp icon than the dispatch and revoke contents.
 */
internal val copyButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("复制", fontSize = 12.sp)
}

/**
 * This one pairs a file-copy icon with its label, at the same 16dp size as the copy content.
 */
internal val beforeTransferButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.FileCopy, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("转航前", fontSize = 12.sp)
}
