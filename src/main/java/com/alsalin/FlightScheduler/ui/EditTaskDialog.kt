/*
 * Shows a Compose dialog for editing one aircraft task and hands the edited copy back through
 * onSave. The form fields are local text states seeded once from taskToEdit, and typing in any of
 * them clears the error message. A side effect keeps the task type in step with the entered times
 * until the type is set by hand. An aircraft-number field offers up to five matching monitored
 * tasks, and picking one fills the whole form from it. On save, the fields are checked in a fixed
 * order, and the first failure shows a message and stops the save.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.util.formatTimestampToDateString
import com.alsalin.FlightScheduler.util.formatTimestampToTimeString
import com.alsalin.FlightScheduler.util.parseDateTimeInputToTimestamp
import com.alsalin.FlightScheduler.util.determineTaskType

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditTaskDialog(
    taskToEdit: AircraftTask,
    allMechanics: List<Mechanic>,
    monitoredTasks: List<AircraftTask> = emptyList(), // 监控组中的所有任务，用于建议
    onSave: (AircraftTask) -> Unit,
    onDismiss: () -> Unit
) {
    // remember is called without keys, so each field is seeded from taskToEdit only when the
    // dialog enters composition. If a different task is passed while the dialog is still shown,
    // the fields keep their earlier values.
    var aircraftNumber by remember { mutableStateOf(taskToEdit.aircraftNumber) }
    // The date and time of each timestamp are held as two separate strings. Both are joined again
    // by parseDateTimeInputToTimestamp, both in the effect and at save.
    var arrivalDateInput by remember { mutableStateOf(formatTimestampToDateString(taskToEdit.arrivalTime)) }
    var arrivalTimeInput by remember { mutableStateOf(formatTimestampToTimeString(taskToEdit.arrivalTime)) }
    var departureDateInput by remember { mutableStateOf(formatTimestampToDateString(taskToEdit.departureTime)) }
    var departureTimeInput by remember { mutableStateOf(formatTimestampToTimeString(taskToEdit.departureTime)) }
    var gate by remember { mutableStateOf(taskToEdit.gate) }
    var selectedTaskType by remember { mutableStateOf(taskToEdit.taskType) }
    var typeExpanded by remember { mutableStateOf(false) }
    var suggestionsExpanded by remember { mutableStateOf(false) }
    // The type counts as manual if it was marked so before, or if the stored type is anything but
    // Normal. An existing non-Normal type is therefore never overwritten by the automatic rule.
    // Once this flag is true, nothing in the dialog sets it back to false.
    var isTaskTypeManuallySet by remember { mutableStateOf(taskToEdit.isTaskTypeManuallyModified || taskToEdit.taskType != TaskType.Normal) }

    // Null means no error is shown. Each check in the save handler sets it, and every field edit
    // clears it.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // 计算可建议的任务，基于输入的飞机号和已监控的任务
    val suggestions = remember(aircraftNumber, monitoredTasks) {
        // Fewer than two characters gives no suggestions. For example, "b1" matches any monitored
        // aircraft number that contains "B1" in any case. Only the first five matches are kept, in
        // the order of monitoredTasks. The list is recomputed only when the aircraft number or
        // monitoredTasks changes.
        if (aircraftNumber.length >= 2) { // 至少输入2个字符才开始建议
            monitoredTasks.filter { 
                it.aircraftNumber.contains(aircraftNumber, ignoreCase = true) // 按飞机号进行匹配
            }.take(5) // 限制建议的数量，避免列表过长
        } else {
            emptyList()
        }
    }

    // 自动更新任务类型的逻辑
    LaunchedEffect(arrivalDateInput, arrivalTimeInput, departureDateInput, departureTimeInput, isTaskTypeManuallySet) {
        // The effect reruns on any change to the four time inputs or to the manual flag. It only
        // writes a type while the flag is false. After the user picks a type, or fills the form
        // from a suggestion, later edits to the times no longer change it.
        if (!isTaskTypeManuallySet) {
            if (arrivalTimeInput.isNotBlank() && departureTimeInput.isNotBlank()) {
                val arrivalTs = parseDateTimeInputToTimestamp(arrivalDateInput, arrivalTimeInput)
                val departureTs = parseDateTimeInputToTimestamp(departureDateInput, departureTimeInput)
                // A result of 0L is taken to mean that parsing failed. The departure must also be
                // strictly later than the arrival. In every other case the type falls back to
                // Normal, so a half-typed time shows Normal until both timestamps are valid.
                if (arrivalTs != 0L && departureTs != 0L && departureTs > arrivalTs) {
                    selectedTaskType = determineTaskType(arrivalTs, departureTs)
                } else {
                    selectedTaskType = TaskType.Normal // 时间无效或逻辑错误时重置为短停
                }
            } else {
                 selectedTaskType = TaskType.Normal // 时间不完整时重置为短停
            }
        }
    }


    // Dismissing the dialog, by tapping outside or pressing Cancel, calls onDismiss and does not
    // save anything.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    errorMessage = null
                    // 1. Validate non-blank fields
                    if (aircraftNumber.isBlank() ||
                        arrivalDateInput.isBlank() ||
                        arrivalTimeInput.isBlank() ||
                        departureDateInput.isBlank() ||
                        departureTimeInput.isBlank() ||
                        gate.isBlank()) {
                        // Blank fields are rejected before any parsing. Text made only of spaces
                        // counts as blank here.
                        errorMessage = "所有字段均为必填项。"
                        return@Button
                    }

                    // 2. Validate and parse dates/times
                    val arrivalTs = parseDateTimeInputToTimestamp(arrivalDateInput, arrivalTimeInput)
                    if (arrivalTs == 0L) {
                        // The arrival is checked before the departure, so when both are invalid
                        // only the arrival message appears.
                        errorMessage = "到达日期或时间格式/数值无效。"
                        return@Button
                    }
                    val departureTs = parseDateTimeInputToTimestamp(departureDateInput, departureTimeInput)
                    if (departureTs == 0L) {
                        errorMessage = "起飞日期或时间格式/数值无效。"
                        return@Button
                    }
                    
                    // 3. Validate time logic (departure after arrival)
                    if (departureTs <= arrivalTs) {
                        // Equal timestamps are rejected as well, which matches the strict
                        // comparison the effect uses.
                        errorMessage = "起飞日期时间必须晚于到达日期时间。"
                        return@Button
                    }

                    val finalTaskType = if (isTaskTypeManuallySet) {
                        selectedTaskType
                    } else {
                        determineTaskType(arrivalTs, departureTs)
                    }
                    
                    val updatedTask = taskToEdit.copy(
                        aircraftNumber = aircraftNumber,
                        arrivalTime = arrivalTs,
                        departureTime = departureTs,
                        gate = gate,
                        taskType = finalTaskType,
                        isTaskTypeManuallyModified = isTaskTypeManuallySet
                    )
                    onSave(updatedTask)
                },
                modifier = Modifier.height(36.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
            ) {
                Text("保存")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.height(36.dp)) {
                Text("取消")
            }
        },
        title = { Text("编辑任务详情: ${taskToEdit.aircraftNumber}", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
            ) {
                // Task-type picker. The text field is read-only, so the type can only be changed
                // by choosing a menu item.
                ExposedDropdownMenuBox(
                    expanded = typeExpanded,
                    onExpandedChange = { typeExpanded = !typeExpanded },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // This when must cover every TaskType constant to compile. It has to be kept
                    // the same as the one in the menu below, or the field and the menu will show
                    // different labels for one type.
                    val selectedTypeText = when (selectedTaskType) {
                        TaskType.Normal -> "短停"
                        TaskType.PostFlight -> "航后"
                        TaskType.PreFlight -> "航前"
                        TaskType.PickUp -> "接飞机"
                        TaskType.SendOff -> "送飞机"
                    }
                    OutlinedTextField(
                        value = selectedTypeText,
                        onValueChange = {},
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        readOnly = true,
                        textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                        label = { Text("任务类型") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = typeExpanded) }
                    )
                    ExposedDropdownMenu(
                        expanded = typeExpanded,
                        onDismissRequest = { typeExpanded = false },
                        modifier = Modifier.background(MaterialTheme.colorScheme.surfaceContainer)
                    ) {
                        // Items are listed in the order the enum constants are declared.
                        TaskType.entries.forEach { type ->
                            val typeText = when (type) {
                                TaskType.Normal -> "短停"
                                TaskType.PostFlight -> "航后"
                                TaskType.PreFlight -> "航前"
                                TaskType.PickUp -> "接飞机"
                                TaskType.SendOff -> "送飞机"
                            }
                            // Choosing any item, including the type already shown, marks the type
                            // as manual and stops the automatic updates.
                            DropdownMenuItem(
                                text = { Text(typeText, fontSize = 14.sp) },
                                onClick = {
                                    selectedTaskType = type
                                    typeExpanded = false
                                    isTaskTypeManuallySet = true
                                }
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))

                // 飞机号输入框和建议列表
                ExposedDropdownMenuBox(
                    expanded = suggestionsExpanded && suggestions.isNotEmpty(),
                    onExpandedChange = { suggestionsExpanded = it },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Each keystroke reopens the suggestion menu, even if the user closed it
                    // earlier.
                    OutlinedTextField(
                        value = aircraftNumber,
                        onValueChange = {
                            aircraftNumber = it
                            errorMessage = null
                            suggestionsExpanded = true // 当用户输入时，显示建议
                        },
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                        label = { Text("飞机号") }
                    )
                    ExposedDropdownMenu(
                        expanded = suggestionsExpanded && suggestions.isNotEmpty(),
                        onDismissRequest = { suggestionsExpanded = false },
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceContainer)
                    ) {
                        // Each suggestion shows the aircraft number, the flight number and the
                        // gate, but the flight number is not copied into the form.
                        suggestions.forEach { task ->
                            DropdownMenuItem(
                                text = { 
                                    Column {
                                        Text("${task.aircraftNumber} (${task.flightNumber})", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                        Text("机位: ${task.gate}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                },
                                onClick = {
                                    // 用户点击建议后，自动填充并关闭下拉菜单
                                    aircraftNumber = task.aircraftNumber // 填充飞机号
                                    arrivalDateInput = formatTimestampToDateString(task.arrivalTime)
                                    arrivalTimeInput = formatTimestampToTimeString(task.arrivalTime)
                                    departureDateInput = formatTimestampToDateString(task.departureTime)
                                    departureTimeInput = formatTimestampToTimeString(task.departureTime)
                                    gate = task.gate // 复制机位
                                    selectedTaskType = task.taskType // 复制任务类型
                                    isTaskTypeManuallySet = true // 认为这是手动设置的类型，避免被自动规则覆盖
                                    suggestionsExpanded = false
                                }
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))

                // Both fields use weight 1f, so they split the width of the row equally after the
                // 4.dp gap.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Each edit clears the current error at once, before the user presses save
                    // again.
                    OutlinedTextField(
                        value = arrivalDateInput,
                        onValueChange = { arrivalDateInput = it; errorMessage = null },
                        modifier = Modifier.weight(1f),
                        textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                        label = { Text("到达日期") }
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    OutlinedTextField(
                        value = arrivalTimeInput,
                        onValueChange = { arrivalTimeInput = it; errorMessage = null },
                        modifier = Modifier.weight(1f),
                        textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                        label = { Text("到达时间") }
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                // This row has the same layout for the departure inputs, and its order matches the
                // arrival row.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    OutlinedTextField(
                        value = departureDateInput,
                        onValueChange = { departureDateInput = it; errorMessage = null },
                        modifier = Modifier.weight(1f),
                        textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                        label = { Text("起飞日期") }
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    OutlinedTextField(
                        value = departureTimeInput,
                        onValueChange = { departureTimeInput = it; errorMessage = null },
                        modifier = Modifier.weight(1f),
                        textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                        label = { Text("起飞时间") }
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                // The gate is checked for blank text only, and it is saved exactly as typed.
                OutlinedTextField(
                    value = gate,
                    onValueChange = { gate = it; errorMessage = null },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                    label = { Text("机位") }
                )

                // The spacer and the message are added only while an error is set, so the dialog
                // content grows by their height when a save check fails.
                errorMessage?.let {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp)
                    )
                }
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp
    )
}
