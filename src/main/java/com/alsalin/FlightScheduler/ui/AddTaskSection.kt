/*
 * Renders a Compose form for entering one aircraft task and appends each valid entry to the
 * caller's unassigned-task list. Every field lives in a remembered MutableState holder. Text
 * fields write to these holders, a LaunchedEffect reads the four date and time fields to pick a
 * task type, and the add button validates the input, builds an AircraftTask and passes the same
 * holders to clearInputs for reset. Typing two or more characters of an aircraft number offers
 * matches from monitoredTasks, and picking one copies that task's fields into the form. A
 * manual-type flag, set by the type menu or by a suggestion pick, stops automatic type detection
 * until the form is cleared.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.util.determineTaskType
import com.alsalin.FlightScheduler.util.formatTimestampToDateString
import com.alsalin.FlightScheduler.util.formatTimestampToTimeString
import com.alsalin.FlightScheduler.util.normalizeAircraftNumber
import com.alsalin.FlightScheduler.util.parseDateTimeInputToTimestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * A successful add mutates unassignedTasks in place, so the caller owns that list and decides
 * whether the change is observable. monitoredTasks only feeds the aircraft-number suggestions, and
 * its empty default turns them off.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddTaskSection(
    mechanics: List<Mechanic>,
    unassignedTasks: MutableList<AircraftTask>,
    monitoredTasks: List<AircraftTask> = emptyList()
) {
    // Each field is a remembered MutableState so it survives recomposition. The holders themselves
    // are handed to clearInputs, which is why they are kept as MutableState objects rather than
    // delegated properties.
    val aircraftNumber = remember { mutableStateOf("") }
    val flightNumber = remember { mutableStateOf("") }
    // today is computed once, when this composable first enters composition. It is formatted as
    // two-digit year/month/day in the Asia/Shanghai time zone and reused as the default for both
    // date fields and on every reset. It does not roll over while the section stays composed.
    val today = remember { 
        SimpleDateFormat("yy/MM/dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }.format(Date())
    }
    val arrivalDate = remember { mutableStateOf(today) }
    val arrivalTime = remember { mutableStateOf("") }
    val departureDate = remember { mutableStateOf(today) }
    val departureTime = remember { mutableStateOf("") }
    val gate = remember { mutableStateOf("") }
    val selectedTaskType = remember { mutableStateOf(TaskType.Normal) }
    val isTaskTypeDropdownExpanded = remember { mutableStateOf(false) }
    val isAircraftSuggestionsExpanded = remember { mutableStateOf(false) }
    // While this is true, the LaunchedEffect below leaves selectedTaskType alone, so a type chosen
    // by hand or copied from a suggestion is kept.
    val isTaskTypeManuallySet = remember { mutableStateOf(false) }
    // A null value means no error row is shown, and every edit to a text field sets it back to
    // null.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // 机号联想功能
    val currentInput = aircraftNumber.value
    // This is recomputed only when the input text or the monitoredTasks reference changes. For
    // example, with input "12", tasks numbered "B-1234" and "B-5612" both match by
    // case-insensitive substring. At most the first five matches, in list order, are kept.
    // One-character input gives an empty list, which also keeps the menu closed.
    val aircraftSuggestions = remember(currentInput, monitoredTasks) {
        if (currentInput.length >= 2) {  // 至少输入2个字符才开始联想
            monitoredTasks.filter { task ->
                task.aircraftNumber.contains(currentInput, ignoreCase = true)
            }.take(5)  // 最多显示5个结果
        } else {
            emptyList()
        }
    }

    // 当到达/起飞时间变化时，自动更新任务类型
    LaunchedEffect(arrivalDate.value, arrivalTime.value, departureDate.value, departureTime.value, isTaskTypeManuallySet.value) {
        // The effect restarts whenever any of its five keys changes, so this check runs after each
        // keystroke in a date or time field and again when the manual flag is cleared.
        if (!isTaskTypeManuallySet.value) {
            if (arrivalTime.value.isNotBlank() && departureTime.value.isNotBlank()) {
                val arrivalTimestamp = parseDateTimeInputToTimestamp(arrivalDate.value, arrivalTime.value)
                val departureTimestamp = parseDateTimeInputToTimestamp(departureDate.value, departureTime.value)
                // The code treats a timestamp of 0L as a failed parse. Only a parsed pair with
                // departure strictly later than arrival goes to determineTaskType. For example,
                // arrival 10:00 and departure 09:00 on the same date falls back to Normal.
                if (arrivalTimestamp != 0L && departureTimestamp != 0L && departureTimestamp > arrivalTimestamp) {
                    selectedTaskType.value = determineTaskType(arrivalTimestamp, departureTimestamp)
                } else {
                    selectedTaskType.value = TaskType.Normal
                }
            } else {
                // Blank times also reset the type to Normal, so emptying a time field undoes a
                // type that was derived earlier.
                selectedTaskType.value = TaskType.Normal
            }
        }
    }

    Column {
        Text(
            text = "任务信息录入",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(8.dp))

        // 任务类型选择下拉框
        ExposedDropdownMenuBox(
            expanded = isTaskTypeDropdownExpanded.value,
            onExpandedChange = { isTaskTypeDropdownExpanded.value = !isTaskTypeDropdownExpanded.value },
            modifier = Modifier.fillMaxWidth()
        ) {
            // This field shows the current type read-only, and tapping it toggles the menu through
            // onExpandedChange. The when is exhaustive over TaskType, so a new enum entry needs a
            // label here and in the menu mapping below, or the code will not compile.
            OutlinedTextField(
                value = when (selectedTaskType.value) {
                    TaskType.Normal -> "短停"
                    TaskType.PostFlight -> "航后"
                    TaskType.PreFlight -> "航前"
                    TaskType.PickUp -> "接机"
                    TaskType.SendOff -> "送机"
                },
                onValueChange = { /* READONLY */ },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                label = { Text("任务类型", fontSize = 12.sp) },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isTaskTypeDropdownExpanded.value)
                },
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface),
                readOnly = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                )
            )
            ExposedDropdownMenu(
                expanded = isTaskTypeDropdownExpanded.value,
                onDismissRequest = { isTaskTypeDropdownExpanded.value = false },
                modifier = Modifier.background(MaterialTheme.colorScheme.surfaceContainer)
            ) {
                // Menu order follows the declaration order of the TaskType entries. Choosing any
                // entry, even the one already shown, sets the manual flag, so later time edits no
                // longer change the type.
                TaskType.entries.forEach { type ->
                    DropdownMenuItem(
                        text = { Text(text = when (type) {
                            TaskType.Normal -> "短停"
                            TaskType.PostFlight -> "航后"
                            TaskType.PreFlight -> "航前"
                            TaskType.PickUp -> "接机"
                            TaskType.SendOff -> "送机"
                        }, fontSize = 14.sp) },
                        onClick = {
                            selectedTaskType.value = type
                            isTaskTypeDropdownExpanded.value = false
                            isTaskTypeManuallySet.value = true
                        }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // 机号和航班号输入框
        Row(modifier = Modifier.fillMaxWidth()) {
            // The menu opens only while the flag is set and suggestions exist. An empty suggestion
            // list therefore hides it without resetting the flag.
            ExposedDropdownMenuBox(
                expanded = isAircraftSuggestionsExpanded.value && aircraftSuggestions.isNotEmpty(),
                onExpandedChange = { isAircraftSuggestionsExpanded.value = it },
                modifier = Modifier.weight(1f).padding(end = 4.dp)
            ) {
                // Every keystroke reopens the suggestion menu and clears any error. The field
                // stores the raw text, and normalization happens only when the task is added.
                OutlinedTextField(
                    value = aircraftNumber.value,
                    onValueChange = { 
                        aircraftNumber.value = it
                        errorMessage.value = null
                        isAircraftSuggestionsExpanded.value = true
                    },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                    label = { Text("机号", fontSize = 12.sp) },
                    singleLine = true,
                    readOnly = false,
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
                )
                
                // 机号联想下拉框
                ExposedDropdownMenu(
                    expanded = isAircraftSuggestionsExpanded.value && aircraftSuggestions.isNotEmpty(),
                    onDismissRequest = { isAircraftSuggestionsExpanded.value = false },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceContainer)
                ) {
                    // Picking a suggestion copies every form field from the monitored task and
                    // converts its timestamps back into date and time strings. It also sets the
                    // manual flag, so the effect above keeps the copied task type instead of
                    // recomputing it. The menu flag is turned off, so the new suggestion list
                    // caused by the changed aircraft text stays hidden.
                    aircraftSuggestions.forEach { task ->
                        DropdownMenuItem(
                            text = { 
                                Column {
                                    Text(
                                        text = "${task.aircraftNumber} (${task.flightNumber})",
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = "机位: ${task.gate}",
                                        fontSize = 12.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            },
                            onClick = {
                                // 自动填充任务信息
                                aircraftNumber.value = task.aircraftNumber
                                flightNumber.value = task.flightNumber ?: ""
                                arrivalDate.value = formatTimestampToDateString(task.arrivalTime)
                                arrivalTime.value = formatTimestampToTimeString(task.arrivalTime)
                                departureDate.value = formatTimestampToDateString(task.departureTime)
                                departureTime.value = formatTimestampToTimeString(task.departureTime)
                                gate.value = task.gate
                                selectedTaskType.value = task.taskType
                                isTaskTypeManuallySet.value = true
                                isAircraftSuggestionsExpanded.value = false
                            }
                        )
                    }
                }
            }
            // The flight number is optional: a blank value becomes null in the new task.
            OutlinedTextField(
                value = flightNumber.value,
                onValueChange = { 
                    flightNumber.value = it
                    errorMessage.value = null
                },
                modifier = Modifier.weight(1f).padding(start = 4.dp),
                label = { Text("航班号(选填)", fontSize = 12.sp) },
                singleLine = true,
                readOnly = false,
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // 到达日期和时间输入框
        Row(modifier = Modifier.fillMaxWidth()) {
            // Date fields take weight 1.5 against 1 for the time fields, so a date gets 1.5 / 2.5
            // = 60% of the row width. The date and time texts are passed unchanged to
            // parseDateTimeInputToTimestamp.
            OutlinedTextField(
                value = arrivalDate.value,
                onValueChange = { 
                    arrivalDate.value = it
                    errorMessage.value = null
                },
                modifier = Modifier.weight(1.5f).padding(end = 4.dp),
                label = { Text("到达日期", fontSize = 12.sp) },
                singleLine = true,
                readOnly = false,
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
            )
            OutlinedTextField(
                value = arrivalTime.value,
                onValueChange = { 
                    arrivalTime.value = it
                    errorMessage.value = null
                },
                modifier = Modifier.weight(1f),
                label = { Text("到达时间(HH:mm)", fontSize = 12.sp) },
                singleLine = true,
                readOnly = false,
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // 起飞日期和时间输入框
        Row(modifier = Modifier.fillMaxWidth()) {
            // This row mirrors the arrival row. Departure must come strictly after arrival, both
            // for the add to succeed and for any automatic type other than Normal.
            OutlinedTextField(
                value = departureDate.value,
                onValueChange = { 
                    departureDate.value = it
                    errorMessage.value = null
                },
                modifier = Modifier.weight(1.5f).padding(end = 4.dp),
                label = { Text("起飞日期", fontSize = 12.sp) },
                singleLine = true,
                readOnly = false,
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
            )
            OutlinedTextField(
                value = departureTime.value,
                onValueChange = { 
                    departureTime.value = it
                    errorMessage.value = null
                },
                modifier = Modifier.weight(1f),
                label = { Text("起飞时间(HH:mm)", fontSize = 12.sp) },
                singleLine = true,
                readOnly = false,
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The add check requires the gate, and it is stored exactly as typed, with no
        // normalization.
        OutlinedTextField(
            value = gate.value,
            onValueChange = { 
                gate.value = it
                errorMessage.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("机位", fontSize = 12.sp) },
            singleLine = true,
            readOnly = false,
            textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
        )

        // The error row takes up space only while a message is set. Validation sets the message,
        // and field edits or a reset clear it.
        errorMessage.value?.let { error ->
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Checks run in a fixed order and stop at the first failure: required fields, then
            // parse results, then time order. Only when all of them pass does the button build the
            // task. The task gets a random UUID string id, the normalized aircraft number, the
            // current type and the manual-type flag. It is then appended to unassignedTasks before
            // clearInputs resets the form.
            Button(
                onClick = {
                    errorMessage.value = null

                    // 1. 验证输入
                    val normalizedAircraftNumber = normalizeAircraftNumber(aircraftNumber.value)
                    if (normalizedAircraftNumber.isBlank() ||
                        arrivalDate.value.isBlank() || arrivalTime.value.isBlank() ||
                        departureDate.value.isBlank() || departureTime.value.isBlank() ||
                        gate.value.isBlank()) { // 机位是必填项
                        // The aircraft number is checked after normalization, so input that
                        // normalizes to blank is rejected as missing.
                        errorMessage.value = "除航班号外，所有字段均为必填项。"
                        return@Button
                    }

                    // 2. 解析时间
                    val arrivalTimestamp = parseDateTimeInputToTimestamp(arrivalDate.value, arrivalTime.value)
                    val departureTimestamp = parseDateTimeInputToTimestamp(departureDate.value, departureTime.value)

                    if (arrivalTimestamp == 0L || departureTimestamp == 0L) {
                        // If either timestamp is 0L, the date or time is treated as unparsable and
                        // no task is created.
                        errorMessage.value = "日期或时间格式无效。"
                        return@Button
                    }
                    if (departureTimestamp <= arrivalTimestamp) {
                        // Equal times are rejected as well: arrival and departure both at 08:30 on
                        // the same date fail here.
                        errorMessage.value = "起飞时间 must be after 到达时间。"
                        // return@Button leaves only the click lambda. The form keeps its values so
                        // the user can correct them.
                        return@Button
                    }
                    
                    // 3. 创建新任务
                    val newTask = AircraftTask(
                        id = UUID.randomUUID().toString(),
                        aircraftNumber = normalizedAircraftNumber,
                        flightNumber = flightNumber.value.takeIf { it.isNotBlank() },
                        arrivalTime = arrivalTimestamp,
                        departureTime = departureTimestamp,
                        gate = gate.value,
                        taskType = selectedTaskType.value,
                        isTaskTypeManuallyModified = isTaskTypeManuallySet.value
                        // 其他字段使用默认值
                    )
                    unassignedTasks.add(newTask)

                    // 4. 清空输入
                    clearInputs(today, aircraftNumber, flightNumber, arrivalDate, arrivalTime, departureDate, departureTime, gate, selectedTaskType, isTaskTypeDropdownExpanded, isAircraftSuggestionsExpanded, isTaskTypeManuallySet, errorMessage)

                },
                modifier = Modifier.weight(1f).height(40.dp)
            ) {
                Text("添加任务")
            }

            Spacer(modifier = Modifier.width(8.dp))

            // The clear button resets the same holders as a successful add, without validating or
            // adding anything.
            OutlinedButton(
                onClick = {
                    clearInputs(today, aircraftNumber, flightNumber, arrivalDate, arrivalTime, departureDate, departureTime, gate, selectedTaskType, isTaskTypeDropdownExpanded, isAircraftSuggestionsExpanded, isTaskTypeManuallySet, errorMessage)
                },
                modifier = Modifier.weight(1f).height(40.dp)
            ) {
                Text("清空")
            }
        }
    }
}

/**
 * Resets every form holder to its starting value: text fields to empty, both dates to defaultDate,
 * the task type to Normal, both menus closed and no error. Setting isTaskTypeManuallySet back to
 * false is what lets the LaunchedEffect derive the type again for the next entry. Because these
 * are Compose state writes, AddTaskSection recomposes with the emptied form.
 */
private fun clearInputs(
    defaultDate: String,
    aircraftNumber: MutableState<String>,
    flightNumber: MutableState<String>,
    arrivalDate: MutableState<String>,
    arrivalTime: MutableState<String>,
    departureDate: MutableState<String>,
    departureTime: MutableState<String>,
    gate: MutableState<String>,
    selectedTaskType: MutableState<TaskType>,
    isTaskTypeDropdownExpanded: MutableState<Boolean>,
    isAircraftSuggestionsExpanded: MutableState<Boolean>,
    isTaskTypeManuallySet: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    aircraftNumber.value = ""
    flightNumber.value = ""
    // Dates go back to the date captured when the section was first composed, not the current date
    // at reset time.
    arrivalDate.value = defaultDate
    arrivalTime.value = ""
    departureDate.value = defaultDate
    departureTime.value = ""
    gate.value = ""
    selectedTaskType.value = TaskType.Normal
    // Closing both menus keeps a dropdown from staying open over the emptied fields.
    isTaskTypeDropdownExpanded.value = false
    isAircraftSuggestionsExpanded.value = false
    isTaskTypeManuallySet.value = false
    errorMessage.value = null
}
