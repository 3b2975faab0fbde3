/*
 * Renders a stateless settings panel for task monitoring: a polling-interval picker, two feature
 * switches, an advanced-settings entry and a dialog of reference parameters. Every setting value
 * comes in as a parameter and every change goes out through a callback, so the caller owns the
 * lasting state and must pass updated values back for the controls to move. Only menu expansion,
 * dialog visibility and the dialog's four date and time text fields are held here. The dialog
 * filters monitoredTasks by the reference range and task types, then lets the user mark each
 * listed task as ignored or selected through onToggleIgnoredTask.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.ui.theme.taskNormalColor
import com.alsalin.FlightScheduler.ui.theme.taskPickUpColor
import com.alsalin.FlightScheduler.ui.theme.taskPostFlightColor
import com.alsalin.FlightScheduler.ui.theme.taskPreFlightColor
import com.alsalin.FlightScheduler.ui.theme.taskSendOffColor
import com.alsalin.FlightScheduler.util.formatTimestampToDateString
import com.alsalin.FlightScheduler.util.formatTimestampToTimeString
import com.alsalin.FlightScheduler.util.parseUtcTimestamp

/**
 * Each value parameter is paired with the callback that changes it. For example, currentInterval
 * is only displayed: picking 5 in the menu calls onIntervalSelected(5), and the field keeps its
 * old text until the caller recomposes with 5. ignoredFutureTaskIds holds the ids the user
 * unchecked, and a task counts as selected when its id is absent. A futureReferenceStartTime or
 * futureReferenceEndTime of 0L means that bound is unset.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun MonitoringSettingsSection(
    currentInterval: Int,
    onIntervalSelected: (Int) -> Unit,
    isFutureRhythmEnabled: Boolean,
    onToggleFutureRhythm: (Boolean) -> Unit,
    monitoredTasks: List<AircraftTask>,
    ignoredFutureTaskIds: Set<String>,
    onToggleIgnoredTask: (String) -> Unit,
    isFutureCustomRangeEnabled: Boolean,
    onSetFutureCustomRangeEnabled: (Boolean) -> Unit,
    futureReferenceStartTime: Long,
    futureReferenceEndTime: Long,
    onSetFutureTimeRange: (Long, Long) -> Unit,
    futureReferenceTaskTypes: Set<TaskType>,
    onSetFutureTaskTypes: (Set<TaskType>) -> Unit,
    isMissingScheduleAlertEnabled: Boolean,
    onToggleMissingScheduleAlert: (Boolean) -> Unit,
    onAdvancedSettingsClick: () -> Unit
) {
    // Menu open state is local to this composable; remember keeps it across recompositions, but it
    // resets if the section leaves composition.
    var intervalExpanded by remember { mutableStateOf(false) }
    // These are the only choices the menu offers, in minutes. A currentInterval outside this list
    // is still shown as-is, but the menu cannot select it again.
    val intervals = listOf(1, 2, 5, 10, 30)
    // Shared visibility flag for the parameter dialog. The button inside the enabled
    // smart-scheduling card and the advanced settings card both set it; both dialog buttons and an
    // outside dismiss clear it.
    var showAlertDialog by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text("监控策略", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(8.dp))

        // onExpandedChange ignores the value it is given and flips the flag, so each tap on the
        // anchor field toggles the menu.
        ExposedDropdownMenuBox(
            expanded = intervalExpanded,
            onExpandedChange = { intervalExpanded = !intervalExpanded },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Read-only display field that acts as the menu anchor. menuAnchor places the dropdown
            // beneath it, and the no-op onValueChange means typing has no effect.
            OutlinedTextField(
                value = "$currentInterval 分钟",
                onValueChange = {},
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                readOnly = true,
                label = { } ,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = intervalExpanded) },
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface
                )
            )
            // Dismissing by tapping outside only closes the menu; no interval is reported.
            ExposedDropdownMenu(
                expanded = intervalExpanded,
                onDismissRequest = { intervalExpanded = false },
            ) {
                // Choosing an entry first reports the minutes and then closes the menu; the field
                // text changes only after the caller passes the new currentInterval back.
                intervals.forEach { i ->
                    DropdownMenuItem(
                        text = { Text("$i 分钟") },
                        onClick = { onIntervalSelected(i); intervalExpanded = false }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        Text("实验功能：智能预排班", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(8.dp))
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("智能预排班", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("根据当前航班监控列表，系统提前预定排班方案", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    // The switch is fully controlled by isFutureRhythmEnabled. The check icon
                    // appears in the thumb only while it is on, because thumbContent is null
                    // otherwise.
                    Switch(
                        checked = isFutureRhythmEnabled, 
                        onCheckedChange = onToggleFutureRhythm,
                        thumbContent = if (isFutureRhythmEnabled) {
                            {
                                Icon(Icons.Filled.Check, null, Modifier.size(14.dp), MaterialTheme.colorScheme.primary)
                            }
                        } else null
                    )
                }

                // The button that opens the parameter dialog appears, with animation, only while
                // smart scheduling is on. The advanced settings card below opens the same dialog
                // whatever this switch says.
                AnimatedVisibility(visible = isFutureRhythmEnabled) {
                    Column(modifier = Modifier) {
                        HorizontalDivider(Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                        OutlinedButton(
                            onClick = { showAlertDialog = true },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp)
                        ) { Text("调整算法参数") }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        Text("安全提醒", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(8.dp))
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("未安排提醒", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("1小时内落地且未安排机务时发出警告", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    // Same controlled pattern as the smart-scheduling switch: the state comes from
                    // isMissingScheduleAlertEnabled, and taps are only forwarded.
                    Switch(
                        checked = isMissingScheduleAlertEnabled, 
                        onCheckedChange = onToggleMissingScheduleAlert,
                        thumbContent = if (isMissingScheduleAlertEnabled) {
                            {
                                Icon(Icons.Filled.Check, null, Modifier.size(14.dp), MaterialTheme.colorScheme.primary)
                            }
                        } else null
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // The whole card is the click target for advanced settings: it opens the parameter dialog
        // below (task filter, reference period), then calls the callback.
        Card(
            modifier = Modifier.fillMaxWidth().clickable { showAlertDialog = true; onAdvancedSettingsClick() },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)),
        ) {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("高级设置", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("任务过滤 / 参考时段等", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    // The dialog is in composition only while the flag is set, so the remembered text fields
    // inside it are created fresh each time it opens. The confirm button and dismissal both just
    // close it. Every change made inside has already been sent through callbacks, and there is no
    // cancel path that reverts them.
    if (showAlertDialog) {
        AlertDialog(
            onDismissRequest = { showAlertDialog = false },
            confirmButton = {
                Button(onClick = { showAlertDialog = false }, modifier = Modifier.height(36.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) {
                    Text("返回", fontSize = 13.sp)
                }
            },
            title = { Text("预排班高级参数", fontWeight = FontWeight.SemiBold) },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                ) {
                    // 1. 自定义参考时间段
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text("1. 自定义参考时间段", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                        // This switch only enables and dims the fields and gates the range filter
                        // below. The entered range is reported whether it is on or off.
                        Switch(checked = isFutureCustomRangeEnabled, onCheckedChange = onSetFutureCustomRangeEnabled, modifier = Modifier.scale(0.8f))
                    }

                    // Computed once per dialog opening, so a dialog left open across midnight
                    // keeps the earlier day as its default.
                    val todayString = remember { formatTimestampToDateString(System.currentTimeMillis()) }
                    // The four text fields are seeded from the incoming timestamps when the dialog
                    // opens. A 0L bound falls back to today, with 0000 as the start time and 2359
                    // as the end time. Because remember has no keys, later changes to the
                    // timestamp parameters do not rewrite the text while the dialog stays open.
                    var startDateText by remember { mutableStateOf(if (futureReferenceStartTime == 0L) todayString else formatTimestampToDateString(futureReferenceStartTime)) }
                    var startTimeText by remember { mutableStateOf(if (futureReferenceStartTime == 0L) "0000" else formatTimestampToTimeString(futureReferenceStartTime)) }
                    var endDateText by remember { mutableStateOf(if (futureReferenceEndTime == 0L) todayString else formatTimestampToDateString(futureReferenceEndTime)) }
                    var endTimeText by remember { mutableStateOf(if (futureReferenceEndTime == 0L) "2359" else formatTimestampToTimeString(futureReferenceEndTime)) }

                    // Runs when the dialog first composes and again after any of the four texts
                    // changes, and reports both parsed bounds together. So opening the dialog with
                    // unset bounds already reports today's 0000 to 2359 range. Each keystroke also
                    // reports whatever parseUtcTimestamp returns for the partial text, with no
                    // check here.
                    LaunchedEffect(startDateText, startTimeText, endDateText, endTimeText) {
                        onSetFutureTimeRange(parseUtcTimestamp(startDateText, startTimeText), parseUtcTimestamp(endDateText, endTimeText))
                    }

                    // When the custom range is off, the fields are half transparent and disabled,
                    // but their text stays as last reported.
                    Column(modifier = Modifier.alpha(if (isFutureCustomRangeEnabled) 1f else 0.5f)) {
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            OutlinedTextField(value = startDateText, onValueChange = { startDateText = it }, modifier = Modifier.weight(1.5f), enabled = isFutureCustomRangeEnabled, textStyle = LocalTextStyle.current.copy(fontSize = 12.sp), label = { Text("起始日期", fontSize = 10.sp) }, singleLine = true)
                            Spacer(modifier = Modifier.width(4.dp))
                            OutlinedTextField(value = startTimeText, onValueChange = { startTimeText = it }, modifier = Modifier.weight(1f), enabled = isFutureCustomRangeEnabled, textStyle = LocalTextStyle.current.copy(fontSize = 12.sp), label = { Text("起始时间", fontSize = 10.sp) }, singleLine = true)
                        }
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            OutlinedTextField(value = endDateText, onValueChange = { endDateText = it }, modifier = Modifier.weight(1.5f), enabled = isFutureCustomRangeEnabled, textStyle = LocalTextStyle.current.copy(fontSize = 12.sp), label = { Text("结束日期", fontSize = 10.sp) }, singleLine = true)
                            Spacer(modifier = Modifier.width(4.dp))
                            OutlinedTextField(value = endTimeText, onValueChange = { endTimeText = it }, modifier = Modifier.weight(1f), enabled = isFutureCustomRangeEnabled, textStyle = LocalTextStyle.current.copy(fontSize = 12.sp), label = { Text("结束时间", fontSize = 10.sp) }, singleLine = true)
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // 2. 任务类型筛选
                    Text("2. 任务类型限制", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                    FlowRow(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Builds one chip per TaskType entry, so a new enum value gets a chip
                        // automatically. It would also force the exhaustive when blocks below to
                        // be extended.
                        TaskType.entries.forEach { type ->
                            val isSelected = futureReferenceTaskTypes.contains(type)
                            // A click builds a new set with the type removed or added and hands
                            // the whole set to the caller. Removing the last type is allowed, and
                            // then no task passes the filter below.
                            FilterChip(
                                selected = isSelected, 
                                onClick = {
                                    val newSet = if (isSelected) futureReferenceTaskTypes - type
                                                 else futureReferenceTaskTypes + type
                                    onSetFutureTaskTypes(newSet)
                                },
                                label = { 
                                    val label = when(type) {
                                        TaskType.PreFlight -> "航前"
                                        TaskType.PostFlight -> "航后"
                                        TaskType.PickUp -> "接机"
                                        TaskType.SendOff -> "送机"
                                        TaskType.Normal -> "短停"
                                    }
                                    Text(label, fontSize = 12.sp)
                                }
                            )
                        }
                    }

                    HorizontalDivider(Modifier.padding(top = 16.dp, bottom = 12.dp))

                    // 3. 航班明细列表
                    // 首选以当前监控列表展示，并附加勾选状态
                    val filteredTasks = monitoredTasks.filter { task ->
                        var include = true
                        // A task is kept only if its type is in futureReferenceTaskTypes and, when
                        // the custom range is on, its arrivalTime lies within the bounds, ends
                        // included. A 0L bound leaves that side open. With start 1000 and end
                        // 2000, arrivals 1000 and 2000 stay and 2001 is dropped; with end 0L, the
                        // 2001 arrival stays. Survivors are listed by ascending arrivalTime. The
                        // bounds come from the parameters, not the text fields, so the list
                        // follows typing only after the caller feeds the reported range back.
                        if (isFutureCustomRangeEnabled) {
                            val start = futureReferenceStartTime
                            val end = futureReferenceEndTime
                            if ((start != 0L && task.arrivalTime < start) || 
                                (end != 0L && task.arrivalTime > end)) {
                                include = false
                            }
                        }
                        if (!futureReferenceTaskTypes.contains(task.taskType)) include = false
                        include
                    }.sortedBy { it.arrivalTime }

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("3. 航班明细", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                        if (filteredTasks.isNotEmpty()) {
                            // Ids are collected into a set, so tasks that share an id count once.
                            val filtIds = filteredTasks.map { it.id }.toSet()
                            // The header box is checked only when no filtered task is ignored; a
                            // single ignored task is enough to clear it.
                            val allSelected = filtIds.isNotEmpty() && filtIds.all { !ignoredFutureTaskIds.contains(it) }
                            // A click moves every filtered task toward one target. If all are
                            // selected, it toggles each one not yet ignored; otherwise it toggles
                            // each ignored one. It calls onToggleIgnoredTask only for ids whose
                            // state differs from the target, so for three tasks with one ignored,
                            // one call is made. The checks read the ignoredFutureTaskIds passed
                            // into this composition. Tasks outside the filter are never touched,
                            // and indication is null so the row shows no ripple.
                            Row(modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { filtIds.forEach { if (allSelected) { if (!ignoredFutureTaskIds.contains(it)) onToggleIgnoredTask(it) } else { if (ignoredFutureTaskIds.contains(it)) onToggleIgnoredTask(it) } } }, verticalAlignment = Alignment.CenterVertically) {
                                // onCheckedChange is null, so the checkbox does not take the tap
                                // and the surrounding row receives it.
                                Checkbox(checked = allSelected, onCheckedChange = null, modifier = Modifier.size(32.dp))
                                Text("全选", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }

                    // Also shown when no task type is selected or the range excludes every
                    // arrival.
                    if (filteredTasks.isEmpty()) {
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                            Text("无符合筛选条件的航班", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    } else {
                        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            filteredTasks.forEach { task ->
                                val isIgnored = ignoredFutureTaskIds.contains(task.id)
                                // The tag colour and the label below use the same exhaustive
                                // mapping over TaskType as the chips above.
                                val taskColor = when(task.taskType) {
                                    TaskType.PreFlight -> taskPreFlightColor
                                    TaskType.PostFlight -> taskPostFlightColor
                                    TaskType.PickUp -> taskPickUpColor
                                    TaskType.SendOff -> taskSendOffColor
                                    TaskType.Normal -> taskNormalColor
                                }
                                // Tapping the card or its checkbox toggles the same id. The
                                // checkbox is checked when the task is not ignored, and ignored
                                // tasks get a faint tinted background instead of the surface
                                // colour.
                                OutlinedCard(
                                    modifier = Modifier.fillMaxWidth().clickable { onToggleIgnoredTask(task.id) },
                                    shape = RoundedCornerShape(8.dp),
                                    colors = CardDefaults.outlinedCardColors(containerColor = if (!isIgnored) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)),
                                ) {
                                    Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Checkbox(checked = !isIgnored, onCheckedChange = { onToggleIgnoredTask(task.id) })
                                        Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Text(task.aircraftNumber, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                                                // The flight number is added only when it is present
                                                // and not blank.
                                                if (!task.flightNumber.isNullOrBlank()) {
                                                    Text(" / ${task.flightNumber}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                                }
                                                Spacer(modifier = Modifier.width(6.dp))
                                                Surface(shape = RoundedCornerShape(4.dp), color = taskColor.copy(alpha = 0.15f)) {
                                                    val label = when(task.taskType) {
                                                        TaskType.PreFlight -> "航前"
                                                        TaskType.PostFlight -> "航后"
                                                        TaskType.PickUp -> "接机"
                                                        TaskType.SendOff -> "送机"
                                                        TaskType.Normal -> "短停"
                                                    }
                                                    Text(" $label ", fontSize = 9.sp, fontWeight = FontWeight.Bold, color = taskColor)
                                                }
                                            }
                                            // Only the arrival time is shown, not its date, so in
                                            // a range spanning several days, tasks on different
                                            // days are told apart only by their order.
                                            Text("机位: ${task.gate} | 到达: ${formatTimestampToTimeString(task.arrivalTime)}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp
        )
    }
}
