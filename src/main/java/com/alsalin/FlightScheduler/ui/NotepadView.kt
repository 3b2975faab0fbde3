/*
 * Renders an editable notepad of flight tasks grouped under each mechanic, where each task is one
 * line of text holding aircraft, gate, arrival, departure and type. NotepadView builds a
 * LazyColumn that, for every mechanic, holds a header, one EditableTaskRow per assigned task and a
 * NewTaskRow. Edits leave only through the onUpdateTask, onDeleteTask and onAddTask callbacks, and
 * the rows show whatever the caller passes back. Both row kinds turn typed text into tasks with
 * tryParseTask and offer up to five aircraft-number matches from monitoredTasks. Selection lives
 * with the caller: rows and headers send a whole new id set through onSelectedTaskIdsChange.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.util.BEIJING_TIME_ZONE
import com.alsalin.FlightScheduler.util.formatTimestampToDateString
import com.alsalin.FlightScheduler.util.normalizeAircraftNumber
import com.alsalin.FlightScheduler.util.parseDateTimeInputToTimestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lays out one section per entry of mechanics, in list order, each with a selection header, its
 * task rows and an input row for a new task. Tasks whose assignedMechanicId matches no listed
 * mechanic are grouped but never shown. effectiveTaskCounts is looked up by mechanic id for the
 * header badge, and a mechanic missing from it shows 0.0.
 */
@Composable
fun NotepadView(
    assignedTasks: List<AircraftTask>,
    mechanics: List<Mechanic>,
    selectedTaskIds: Set<String>,
    onSelectedTaskIdsChange: (Set<String>) -> Unit,
    effectiveTaskCounts: Map<String, Double> = emptyMap(), // 等效数量
    onUpdateTask: (AircraftTask) -> Unit,
    onDeleteTask: (AircraftTask) -> Unit,
    onAddTask: (AircraftTask) -> Unit,
    monitoredTasks: List<AircraftTask> = emptyList(), // 传入全局任务用于自动补全
    modifier: Modifier = Modifier
) {
    // "HHmm" yields four-digit times such as 0830, the form tryParseTask recognizes as a time, in
    // the Beijing time it parses them in. One formatter is shared by every row.
    val timeFormatter = remember { SimpleDateFormat("HHmm", Locale.getDefault()).apply { timeZone = BEIJING_TIME_ZONE } }
    
    // Group tasks by mechanic
    val mechTasks = remember(assignedTasks) {
        // Recomputed only when assignedTasks differs from the previous value; groupBy keeps each
        // mechanic's tasks in their original list order.
        assignedTasks.groupBy { it.assignedMechanicId }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 8.dp, vertical = 8.dp),
    ) {
        // Every list item below is emitted inside this loop, so a mechanic with no tasks still
        // gets a header and an input row.
        mechanics.forEach { mechanic ->
            val mechId = mechanic.id
            val tasks = mechTasks[mechId] ?: emptyList()
            // A set of this mechanic's ids lets the header count and toggle its own tasks without
            // touching selections that belong to other mechanics.
            val taskIds = tasks.map { it.id }.toSet()
            val selectedCount = taskIds.count { selectedTaskIds.contains(it) }

            // Determine header checkbox state
            val headerState = when {
                // Checked first, so a mechanic with no tasks (0 selected of 0) shows Off rather
                // than On.
                selectedCount == 0 -> ToggleableState.Off
                // Example: with 3 tasks, 3 selected gives On, while 1 selected falls through to
                // Indeterminate.
                selectedCount == taskIds.size -> ToggleableState.On
                else -> ToggleableState.Indeterminate
            }
            
            // This badge value is supplied by the caller and is not derived from the task list
            // shown here.
            val totalCount = effectiveTaskCounts[mechId] ?: 0.0

            // Mechanic Header Row
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 4.dp, top = 16.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Header Checkbox
                    Row(
                        modifier = Modifier.clickable {
                            // With no tasks there is nothing to select, so tapping an empty
                            // mechanic's header does nothing.
                            if (taskIds.isNotEmpty()) {
                                val newSet = selectedTaskIds.toMutableSet()
                                // Off and Indeterminate both select the whole group; only a fully
                                // selected group is cleared, and only of this mechanic's ids.
                                if (headerState == ToggleableState.Off || headerState == ToggleableState.Indeterminate) {
                                    newSet.addAll(taskIds)
                                } else {
                                    newSet.removeAll(taskIds)
                                }
                                // A new set is always passed up; selectedTaskIds itself is never
                                // mutated.
                                onSelectedTaskIdsChange(newSet)
                            }
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null so the checkbox takes no input of its own; the enclosing
                        // Row's clickable handles taps on the box, icon, name and badge alike.
                        TriStateCheckbox(
                            state = headerState,
                            onClick = null,
                            modifier = Modifier.size(24.dp),
                            colors = CheckboxDefaults.colors(checkedColor = MaterialTheme.colorScheme.primary)
                        )

                        Spacer(modifier = Modifier.width(8.dp))

                        Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)

                        Spacer(modifier = Modifier.width(4.dp))

                        Text(
                            text = mechanic.name,
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )

                        // Only special mechanics get the small star after their name.
                        if (mechanic.isSpecial) {
                        Spacer(modifier = Modifier.width(4.dp))
                            Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFFFFB300))
                        }

                        Spacer(modifier = Modifier.width(8.dp))
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant
                        ) {
                            // Counts are Doubles, so one decimal is shown: 2.5 becomes "2.5 项",
                            // and a mechanic with no entry shows "0.0 项".
                            Text(
                                text = String.format(java.util.Locale.getDefault(), "%.1f", totalCount) + " 项",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }

            // Task Rows
            items(tasks, key = { it.id }) { task ->
                EditableTaskRow(
                    task = task,
                    isSelected = selectedTaskIds.contains(task.id),
                    onSelectionChange = { checked ->
                        val newSet = selectedTaskIds.toMutableSet()
                        if (checked) newSet.add(task.id) else newSet.remove(task.id)
                        onSelectedTaskIdsChange(newSet)
                    },
                    onUpdateTask = onUpdateTask,
                    onDeleteTask = onDeleteTask,
                    monitoredTasks = monitoredTasks,
                    timeFormatter = timeFormatter
                )
            }

            // Always add a "New Task" row
            item {
                // The input row is bound to this mechanic, so any task it creates is assigned to
                // mechId.
                NewTaskRow(
                    mechanicId = mechId,
                    onAddTask = onAddTask,
                    monitoredTasks = monitoredTasks
                )
            }
        }

        // Tested against assignedTasks as a whole: one assigned task anywhere, even under an
        // unlisted mechanic, hides the message.
        if (assignedTasks.isEmpty()) {
            item {
                EmptyNotepadContent()
            }
        }
    }
}

/**
 * Shown under the mechanic sections when no task is assigned at all.
 */
@Composable
fun EmptyNotepadContent() {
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

/**
 * Blank input row that creates a task for mechanicId from typed text. On Done, or when it loses
 * focus with text in it, the line goes through tryParseTask. If that fails, the first
 * aircraft-number suggestion is copied instead; if neither applies, nothing is added and the text
 * stays. After an add the field clears for the next entry.
 */
@Composable
fun NewTaskRow(
    mechanicId: String,
    onAddTask: (AircraftTask) -> Unit,
    monitoredTasks: List<AircraftTask>
) {
    var text by remember { mutableStateOf("") }
    var suggestionsVisible by remember { mutableStateOf(false) }
    // Holds the previous focus state so onFocusChanged can tell a real focus loss from the first
    // unfocused callback.
    var hasFocus by remember { mutableStateOf(false) }
    val placeholderFocusRequester = remember { FocusRequester() }

    // 自动补全逻辑
    val suggestions = remember(text, monitoredTasks) {
        if (text.isBlank()) emptyList()
        else {
            // Only the first word is matched, and only from two characters up: "B1" can match,
            // while "B 1234" gives the single letter "B" and so no suggestions.
            val parts = text.split(" ").filter { it.isNotBlank() }
            if (parts.isNotEmpty() && parts[0].length >= 2) {
                val input = parts[0]
                // Substring match ignoring case, capped at the first five hits in monitoredTasks
                // order.
                monitoredTasks.filter {
                    it.aircraftNumber.contains(input, ignoreCase = true)
                }.take(5)
            } else emptyList()
        }
    }

    // Parsed with no original task, so the line must carry two four-digit times, and those times
    // are anchored to the clock as of the last text change.
    val parsedTask = remember(text) { tryParseTask(text, null) }
    
    // 提取解析逻辑，供回车和清除焦点时共同使用
    fun commitTaskFromText() {
        val parsed = parsedTask
        if (parsed != null) {
            // The parser has already given the new task a fresh id; the mechanic is set only here.
            onAddTask(parsed.copy(assignedMechanicId = mechanicId))
            text = ""
            suggestionsVisible = false
        } else if (suggestions.isNotEmpty()) {
            val first = suggestions.first()
            // A fresh id keeps the copy distinct from the monitored task it came from, so adding
            // the same suggestion twice yields two separate tasks.
            onAddTask(first.copy(id = java.util.UUID.randomUUID().toString(), assignedMechanicId = mechanicId))
            text = ""
            suggestionsVisible = false
        }
    }

    // The Box, not the text field, sets the 48dp minimum height and the 40dp indent that lines the
    // input up under the task rows' text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable {
                // Tapping anywhere in the padded row focuses the field, not only the text itself.
                placeholderFocusRequester.requestFocus()
            }
            .padding(start = 40.dp, end = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // 1. 新任务输入框
        val textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            fontSize = 14.sp
        )
        val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
        // Done and focus loss both go through commitTaskFromText, so they add tasks the same way.
        val keyboardActions = KeyboardActions(onDone = { commitTaskFromText() })

        // The suggestion menu below is a non-focusable popup, so the field keeps focus and the
        // keyboard while suggestions show.
        BasicTextField(
            value = text,
            onValueChange = { 
                text = it
                suggestionsVisible = true
            },
            readOnly = false,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(placeholderFocusRequester)
                .onFocusChanged { 
                    // 兜底：当处于聚焦且脱焦时兜底提交
                    if (hasFocus && !it.isFocused) {
                        // Empty input is skipped on blur, so tapping away from an unused row never
                        // tries to add anything.
                        if (text.isNotBlank()) {
                            commitTaskFromText()
                        }
                    }
                    // Updated after the check above, so that check compares against the state
                    // before this change.
                    hasFocus = it.isFocused
                },
            decorationBox = { innerTextField ->
                if (text.isEmpty()) {
                    Text(
                        "输入新任务 (飞机号 机位 到达 起飞 类别)...",
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                        fontSize = 13.sp
                    )
                }
                innerTextField()
            },
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true
        )

        // 2. 自动补全建议菜单
        DropdownMenu(
            expanded = suggestionsVisible && suggestions.isNotEmpty(),
            onDismissRequest = { suggestionsVisible = false },
            modifier = Modifier.fillMaxWidth(0.8f),
            offset = DpOffset(0.dp, 0.dp),
            properties = PopupProperties(focusable = false)
        ) {
            // Picking a suggestion adds it at once, with the same fresh-id copy used by
            // commitTaskFromText.
            suggestions.forEach { suggested ->
                DropdownMenuItem(
                    text = { 
                        Column {
                            Text("${suggested.aircraftNumber} (${suggested.flightNumber})", fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, fontSize = 14.sp)
                            Text("机位: ${suggested.gate}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    },
                    onClick = {
                        // 点击建议直接添加
                        onAddTask(suggested.copy(id = java.util.UUID.randomUUID().toString(), assignedMechanicId = mechanicId))
                        text = ""
                        suggestionsVisible = false
                    }
                )
            }
        }
    }
}

/**
 * Shows one assigned task as an editable line and sends each keystroke that parses straight back
 * through onUpdateTask. Text that does not parse is kept and drawn in the error color without
 * changing the task. On Done or focus loss, blank text deletes the task and unparsed text is
 * replaced by the first suggestion's flight fields. Once the row is unfocused, the line is rebuilt
 * from the task the caller passed back.
 */
@Composable
fun EditableTaskRow(
    task: AircraftTask,
    isSelected: Boolean,
    onSelectionChange: (Boolean) -> Unit,
    onUpdateTask: (AircraftTask) -> Unit,
    onDeleteTask: (AircraftTask) -> Unit,
    monitoredTasks: List<AircraftTask>,
    timeFormatter: SimpleDateFormat
) {
    // Builds the line shown in the row, e.g. "B1234 212 0830 0945 航前 CA123", with its fields in
    // the order tryParseTask reads them; the flight number is left off when null or blank.
    val taskLine = { t: AircraftTask ->
        val arr = timeFormatter.format(Date(t.arrivalTime))
        val dep = timeFormatter.format(Date(t.departureTime))
        val type = when (t.taskType) {
            // Normal is written as 短停, a word that tryParseTask also maps back to Normal.
            TaskType.Normal -> "短停"
            TaskType.PreFlight -> "航前"
            TaskType.PostFlight -> "航后"
            TaskType.PickUp -> "接机"
            TaskType.SendOff -> "送机"
        }
        val flightInfo = if (!t.flightNumber.isNullOrBlank()) " ${t.flightNumber}" else ""
        "${t.aircraftNumber} ${t.gate} $arr $dep $type$flightInfo"
    }
    
    // Keyed on task.id so the local text resets if this composable slot is reused for a different
    // task.
    var text by remember(task.id) { mutableStateOf(taskLine(task)) }
    // True while the text fails to parse; it drives the error color and lets commitChanges swap in
    // a suggestion.
    var editError by remember { mutableStateOf(false) }
    var suggestionsVisible by remember { mutableStateOf(false) }
    var hasFocus by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // 当 task 更新且当前行没有焦点时，覆盖本地缓存的文字
    LaunchedEffect(task, hasFocus) {
        // Skipped while focused so the caller's echo of each live update does not rewrite the line
        // under the cursor; typing "0830-0945" would otherwise be reformatted to "0830 0945"
        // mid-edit.
        if (!hasFocus) {
            val newLine = taskLine(task)
            if (text != newLine) {
                // After focus leaves, this restores the formatted line, so unparsed text that
                // commitChanges could not replace is dropped here and the error cleared.
                text = newLine
                editError = false
            }
        }
    }

    // 自动补全逻辑
    val suggestions = remember(text, monitoredTasks) {
        if (text.isBlank()) emptyList()
        else {
            val parts = text.split(" ").filter { it.isNotBlank() }
            if (parts.isNotEmpty() && parts[0].length >= 2) {
                val input = parts[0]
                monitoredTasks.filter {
                    it.aircraftNumber.contains(input, ignoreCase = true)
                }.take(5)
            } else emptyList()
        }
    }
    
    // 执行保存/删除的核心逻辑
    fun commitChanges() {
        // Clearing the whole line is how a task is deleted; this also runs when a blank row loses
        // focus.
        if (text.isBlank()) {
            onDeleteTask(task)
        } else if (editError && suggestions.isNotEmpty()) {
             val first = suggestions.first()
             text = taskLine(first)
             // Only flight fields come from the suggestion; the task's id, mechanic and every
             // field not listed stay as they were.
             val updated = task.copy(
                 aircraftNumber = first.aircraftNumber,
                 flightNumber = first.flightNumber,
                 arrivalTime = first.arrivalTime,
                 departureTime = first.departureTime,
                 gate = first.gate,
                 taskType = first.taskType
             )
             editError = false
             onUpdateTask(updated)
        }
        // Reached on every path, including when neither branch applies.
        suggestionsVisible = false
    }

    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = isSelected,
                onCheckedChange = onSelectionChange,
                modifier = Modifier.size(32.dp),
                colors = CheckboxDefaults.colors(checkedColor = MaterialTheme.colorScheme.primary)
            )
            
            // The weighted Box gives the text the rest of the row after the checkbox, and its
            // clickable makes that whole area focus the field.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clickable { // 点击文本空白区域时，强制拉起输入法并聚焦
                        focusRequester.requestFocus()
                    },
                contentAlignment = Alignment.CenterStart
            ) {
                // The error color marks a line that currently does not parse; it returns to normal
                // once a keystroke parses or the text is resynced.
                val textStyle = MaterialTheme.typography.bodyMedium.copy(
                    color = if (editError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp
                )
                val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
                // Done saves without giving up focus, so the text is not rebuilt until focus
                // actually moves elsewhere.
                val keyboardActions = KeyboardActions(onDone = { commitChanges() })

                // Each change is parsed against the current task, so parts the line omits, such as
                // the flight number, are kept from that task.
                BasicTextField(
                    value = text,
                    onValueChange = { 
                        text = it
                        suggestionsVisible = true
                        
                        // 实时解析输入并更新任务
                        val parsed = tryParseTask(it, task)
                        if (parsed != null) {
                            // Every parseable keystroke is sent, so the caller receives a run of
                            // intermediate updates while the user types.
                            editError = false
                            onUpdateTask(parsed)
                        } else {
                            // The task keeps its last parsed value; only the text and the error
                            // flag change.
                            editError = true
                        }
                    },
                    readOnly = false,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 4.dp, end = 16.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged {
                            // 当原本处于聚焦，现在脱离焦点时，说明完成了输入准备脱离
                            if (hasFocus && !it.isFocused) {
                                // Compared with the previous state so only a real change from
                                // focused to unfocused saves.
                                commitChanges()
                            }
                            // Set after commitChanges so the LaunchedEffect then sees false and
                            // resyncs the text.
                            hasFocus = it.isFocused
                        },
                    textStyle = textStyle,
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    singleLine = true
                )

                // 2. 自动补全建议菜单
                DropdownMenu(
                    expanded = suggestionsVisible && suggestions.isNotEmpty(),
                    onDismissRequest = { suggestionsVisible = false },
                    modifier = Modifier.fillMaxWidth(0.8f),
                    offset = DpOffset(4.dp, 0.dp), // 与输入文字对齐
                    properties = PopupProperties(focusable = false)
                ) {
                    // A picked suggestion overwrites the line and pushes the same flight fields as
                    // commitChanges, keeping this task's id and mechanic.
                    suggestions.forEach { suggested ->
                        DropdownMenuItem(
                            text = { 
                                Column {
                                    Text("${suggested.aircraftNumber} (${suggested.flightNumber})", fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, fontSize = 14.sp)
                                    Text("机位: ${suggested.gate}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            },
                            onClick = {
                                text = taskLine(suggested)
                                val updated = task.copy(
                                    aircraftNumber = suggested.aircraftNumber,
                                    flightNumber = suggested.flightNumber,
                                    arrivalTime = suggested.arrivalTime,
                                    departureTime = suggested.departureTime,
                                    gate = suggested.gate,
                                    taskType = suggested.taskType
                                )
                                editError = false
                                onUpdateTask(updated)
                                suggestionsVisible = false
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Parses a free-form line into a task or returns null. The first word is the aircraft number, or
 * "B" joined to the next word; the first two four-digit tokens after it are arrival and departure,
 * the words between them are the gate, and the two words after departure are the type and flight
 * number. With originalTask the result is a copy that keeps its id and other fields; without one,
 * a new task with a random id.
 */
fun tryParseTask(text: String, originalTask: AircraftTask?): AircraftTask? {
    try {
        // Hyphens become spaces, so a range such as 0830-0945 yields two separate four-digit
        // tokens for the time search below.
        val normalized = text.replace("-", " ")
        val tokens = normalized.split(" ").filter { it.isNotBlank() }
        // At least an aircraft word and one more token are needed.
        if (tokens.size < 2) return null

        var idx = 0
        var extractedAircraftNumber = ""
        
        // Example: "B 1234 212 0830 0945" reads the aircraft as B1234 and starts the remaining
        // fields at index 2; a lowercase "b" matches too.
        if (tokens[0].uppercase() == "B" && tokens.size >= 2) {
            extractedAircraftNumber = "B" + tokens[1]
            idx = 2
        } else {
            extractedAircraftNumber = tokens[0]
            idx = 1
        }
        
        val normalizedAircraftNumber = normalizeAircraftNumber(extractedAircraftNumber)

        // Exactly four digits, as the HHmm formatter writes them; "830" or "08:30" does not count
        // as a time.
        val timeRegex = "^\\d{4}$".toRegex()
        // Only tokens after the aircraft are searched, so a four-digit aircraft word is never
        // taken as a time.
        val timeIndices = tokens.withIndex()
            .filter { it.index >= idx && it.value.matches(timeRegex) }
            .map { it.index }

        var arrStr = ""
        var depStr = ""
        // Defaults used when a part is missing: gate 待定, type 短停 (Normal) and no flight number.
        var gate = "待定"
        var fltNo: String? = null
        var taskTypeStr = "短停"

        // Example: tokens B1234, 2, 12, 0830, 0945, 航后 give arrival 0830, departure 0945, gate "2
        // 12" and type 航后; a third four-digit token would sit in the type slot and map to Normal.
        if (timeIndices.size >= 2) {
            val tIdx1 = timeIndices[0]
            val tIdx2 = timeIndices[1]
            arrStr = tokens[tIdx1]
            depStr = tokens[tIdx2]
            // When the first time directly follows the aircraft there is no gate text, so 待定
            // stays.
            if (tIdx1 > idx) {
                gate = tokens.subList(idx, tIdx1).joinToString(" ")
            }
            if (tokens.size > tIdx2 + 1) {
                taskTypeStr = tokens[tIdx2 + 1]
                if (tokens.size > tIdx2 + 2) {
                    fltNo = tokens[tIdx2 + 2]
                }
            }
        } else {
            val haIdx = if (tokens.size >= idx + 2 && tokens.any { it.contains("-") && it.split("-").size == 2 }) {
                tokens.indexOf(tokens.first { it.contains("-") })
            } else -1
            if (haIdx != -1) {
                val split = tokens[haIdx].split("-")
                arrStr = split[0]
                depStr = split[1]
                if (haIdx > idx) {
                    gate = tokens.subList(idx, haIdx).joinToString(" ")
                }
                if (tokens.size > haIdx + 1) taskTypeStr = tokens[haIdx + 1]
                if (tokens.size > haIdx + 2) fltNo = tokens[haIdx + 2]
            } else {
                if (originalTask != null) {
                    // With fewer than two times, an edit reads a fixed order of gate, arrival,
                    // then departure, and a missing departure copies the arrival.
                    if (tokens.size > idx) gate = tokens[idx]
                    arrStr = if (tokens.size > idx + 1) tokens[idx + 1] else ""
                    depStr = if (tokens.size > idx + 2) tokens[idx + 2] else arrStr
                    
                    // Example: "B1234 212 0830 航前" puts 航前 in the departure slot and is rejected,
                    // while "B1234 212 0830" gives arrival and departure both 0830.
                    if (arrStr.isNotEmpty() && !arrStr.matches(timeRegex) || depStr.isNotEmpty() && !depStr.matches(timeRegex)) {
                        return null
                    }
                    if (tokens.size > idx + 3) taskTypeStr = tokens[idx + 3]
                } else {
                    // Without an original task this shorter layout is not accepted.
                    return null
                }
            }
        }

        // Any word outside these four, including 短停 or no type at all, gives Normal.
        val taskType = when (taskTypeStr) {
            "接机" -> TaskType.PickUp
            "航前" -> TaskType.PreFlight
            "航后" -> TaskType.PostFlight
            "送机" -> TaskType.SendOff
            else -> TaskType.Normal
        }

        // Edits anchor both times to the task's existing arrival; new tasks use the current clock.
        val refTime = originalTask?.arrivalTime ?: System.currentTimeMillis()
        val dateTimeForRef = formatTimestampToDateString(refTime)

        val arr = parseDateTimeInputToTimestamp(dateTimeForRef, arrStr, null)
        // Departure is parsed with the arrival timestamp passed in, and a 0 from either call
        // counts as a failed parse.
        val dep = parseDateTimeInputToTimestamp(dateTimeForRef, depStr, arr)

        if (arr == 0L || dep == 0L) return null

        // Leaving out the flight word keeps the original flight number; a new task then has none.
        val flight = fltNo ?: originalTask?.flightNumber

        // copy keeps the original id, assigned mechanic and any field not listed.
        return if (originalTask != null) {
            originalTask.copy(
                aircraftNumber = normalizedAircraftNumber,
                flightNumber = flight,
                arrivalTime = arr,
                departureTime = dep,
                gate = gate,
                taskType = taskType
            )
        } else {
            // A new task gets a random id and no mechanic here; NewTaskRow sets the mechanic
            // afterwards.
            AircraftTask(
                id = java.util.UUID.randomUUID().toString(),
                aircraftNumber = normalizedAircraftNumber,
                flightNumber = flight,
                arrivalTime = arr,
                departureTime = dep,
                gate = gate,
                taskType = taskType
            )
        }
    } catch (e: Exception) {
        // Any exception, whether from index access or the helper functions, is reported to callers
        // as an unparseable line.
        return null
    }
}
