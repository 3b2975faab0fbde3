/*
 * Shows a modal dialog for choosing which mechanics to assign to one aircraft task, and hands the
 * choice back to the caller through onAssign. Local Compose state holds the multi-person and
 * ignore-conflict flags, the selected mechanic ids, the pick-up and send-off id sets, the search
 * text, an error message and a forced-mode flag; all three mechanic lists render from the same
 * search-filtered list. A confirm button packs that state into one onAssign call; a null result
 * closes the dialog through onDismiss, and any other string is shown as an error. A result
 * starting with "CONFLICT_TIME:" swaps the two normal buttons for forced variants that repeat the
 * call with the fourth argument set to true.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.ui.theme.BrandBlue
import com.alsalin.FlightScheduler.util.formatTimestampToDateTimeString

/**
 * onAssign receives, in order: the task, the selected mechanic ids, the multi-person flag, the
 * force flag, the ignore-conflict flag, the pick-up ids, the send-off ids and the MRO dispatch
 * flag. It must return null on success and an error text otherwise; the dialog only reacts to the
 * "CONFLICT_TIME:" prefix of that text. The dialog never closes itself on success: it calls
 * onDismiss and relies on the caller to stop showing it.
 */
@Composable
fun MechanicAssignmentDialog(
    taskToEdit: AircraftTask,
    allMechanics: List<Mechanic>,
    allAssignedTasks: List<AircraftTask>,
    onAssign: (
        AircraftTask,
        Set<String>,
        Boolean,
        Boolean,
        Boolean,
        Set<String>,
        Set<String>,
        Boolean
    ) -> String?,
    onEditDetailsClicked: () -> Unit,
    onDismiss: () -> Unit
) {
    // 深色模式下使用主题主色, 浅色模式下使用固定蓝色
    val sectionBackgroundColor =
        if (isSystemInDarkTheme()) MaterialTheme.colorScheme.primary else BrandBlue

    // Starts checked when the task is flagged multi-person or belongs to a duplicate group. For
    // example, a task with isMultiPersonTask false but duplicateGroupId "g1" opens in multi-select
    // mode, because the group may already hold several mechanics. The remember has no key, so a
    // different taskToEdit passed to the same dialog instance keeps the first value.
    val isMultiPersonTask =


        remember {
            mutableStateOf(
                taskToEdit.isMultiPersonTask || taskToEdit.duplicateGroupId != null
            )
        }

    // Initialize ignoreConflict with the persisted value from the task
    val ignoreConflict = remember { mutableStateOf(taskToEdit.ignoreTimeConflict) }

    // Recomputed whenever the task or the task list changes, but only its first value ever reaches
    // selectedMechanicIds (see below). For a grouped task the ids are gathered only from
    // allAssignedTasks, so the edited task's own mechanic counts only if that task is in the list.
    val initialSelected = remember(taskToEdit, allAssignedTasks) {
        if (taskToEdit.duplicateGroupId != null) {
            val tasksInGroup =
                allAssignedTasks.filter { it.duplicateGroupId == taskToEdit.duplicateGroupId }
            // Tasks in the group without a mechanic are skipped by mapNotNull, and repeated ids
            // collapse into the set. For example, group tasks assigned to m1, m2 and null, plus
            // another to m1, give {m1, m2}.
            tasksInGroup.mapNotNull { it.assignedMechanicId }.toSet()
        } else if (taskToEdit.assignedMechanicId != null) {
            // Reached only for a task outside any group that already has a mechanic, so
            // single-task editing opens with that one mechanic preselected.
            setOf(taskToEdit.assignedMechanicId!!)
        } else {
            // An unassigned, ungrouped task opens with the "(不安排)" row selected, since that row is
            // shown as selected whenever the set is empty.
            emptySet()
        }
    }


    // Seeded once from initialSelected; later changes to initialSelected do not overwrite the
    // user's picks during the dialog's life. The set is replaced, never mutated, on every change,
    // which is what makes Compose see the update.
    val selectedMechanicIds = remember { mutableStateOf(initialSelected) }
    // The pick-up and send-off sets always start empty rather than being read from the
    // task. They are sent to onAssign even after "忽略冲突" is unchecked, with whatever was ticked
    // before.
    val pickUpMechanicIds = remember { mutableStateOf(emptySet<String>()) }
    // Pick-up and send-off sets are independent of each other and of selectedMechanicIds, so one
    // mechanic can appear in all three.
    val sendOffMechanicIds = remember { mutableStateOf(emptySet<String>()) }
    // Drives only which rows are visible; selections of mechanics hidden by the filter stay in
    // their sets and are still passed to onAssign.
    var searchText by remember { mutableStateOf("") }

    // Keeps the raw text returned by onAssign, including any "CONFLICT_TIME:" prefix; the prefix
    // is stripped only when the text is displayed.
    val dialogErrorMessage = remember { mutableStateOf<String?>(null) }

    // Once true, it stays true until the multi-person checkbox changes or a dismiss request
    // arrives; ticking "忽略冲突" or changing the selection does not reset it.
    val showForceAssignButton = remember { mutableStateOf(false) }

    // Matches the search text as a case-insensitive substring of either the name or the MRO id.
    // For example, "ab" matches a mechanic named "Abel" or one whose MRO id contains "AB". Text
    // made only of spaces counts as blank and shows everyone.
    val filteredMechanics = remember(searchText, allMechanics) {
        if (searchText.isBlank()) {
            allMechanics
        } else {
            allMechanics.filter {
                it.name.contains(searchText, ignoreCase = true) || it.mroId.contains(
                    searchText,
                    ignoreCase = true
                )
            }
        }
    }

    // Also runs on the first composition, where it only clears the already-empty error and forced
    // flag; the trimming matters when the user unchecks "多人任务" with several mechanics chosen.
    LaunchedEffect(isMultiPersonTask.value) {
        // Leaving multi-person mode keeps only one mechanic so the selection fits single-select
        // rules.
        if (!isMultiPersonTask.value && selectedMechanicIds.value.size > 1) {
            val firstSelected = selectedMechanicIds.value.firstOrNull()
            // Kotlin's set builders keep insertion order, so the earliest added id survives. For
            // example, {m1, m2, m3} becomes {m1}.
            selectedMechanicIds.value = if (firstSelected != null) setOf(firstSelected) else setOf()
        }
        dialogErrorMessage.value = null
        // Switching modes returns to the normal buttons, so a new conflict check is needed before
        // forcing again.
        showForceAssignButton.value = false // Reset button state on mode change
    }

    // The outside-tap and back path clears the error and forced flag before calling onDismiss, so
    // if the caller keeps this dialog instance shown, it returns to its normal buttons.
    AlertDialog(
        onDismissRequest = {
            dialogErrorMessage.value = null
            showForceAssignButton.value = false
            onDismiss()
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        // --- 标题实现 (安排: aircraftNumber + 编辑按钮) ---
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight with fill = false lets a long aircraft number shrink rather than pushing
                // the edit button out of the row.
                Text(
                    "安排: ${taskToEdit.aircraftNumber}",
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = 16.sp
                )
                // Calls onEditDetailsClicked directly without closing the dialog or clearing its
                // state; the caller decides what happens to this dialog.
                TextButton(
                    onClick = onEditDetailsClicked,
                    modifier = Modifier.height(32.dp),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = sectionBackgroundColor
                    )
                ) {
                    MechanicAssignmentDialogSingletons.editDetailsText(this)
                }
            }
        },
        // --- 内容实现 (高度约束, 紧凑型布局) ---
        text = {
            Column(
                modifier = Modifier.heightIn(max = 400.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // These three lines are read-only task details; nothing in the dialog edits them.
                Text("机位: ${taskToEdit.gate}", fontSize = 12.sp)
                Text(
                    "到达: ${formatTimestampToDateTimeString(taskToEdit.arrivalTime)}",
                    fontSize = 12.sp
                )
                Text(
                    "起飞: ${formatTimestampToDateTimeString(taskToEdit.departureTime)}",
                    fontSize = 12.sp
                )
                // The info lines above sit outside the LazyColumn, so they stay in view while the
                // mechanic lists scroll.
                Spacer(Modifier.height(8.dp))

                // "多人任务" 复选框
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { isMultiPersonTask.value = !isMultiPersonTask.value }
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Both the whole row and the checkbox itself toggle the flag, so a tap
                    // anywhere on the label works; the change then triggers the LaunchedEffect
                    // above.
                    Checkbox(
                        checked = isMultiPersonTask.value,
                        onCheckedChange = { isMultiPersonTask.value = it },
                        modifier = Modifier.size(20.dp),
                        colors = CheckboxDefaults.colors(checkedColor = sectionBackgroundColor)
                    )
                    // The label has no click handler of its own; taps on it are handled by the
                    // row.
                    Text(
                        "多人任务",
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }


                // "忽略冲突" 复选框

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { ignoreConflict.value = !ignoreConflict.value }
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // This flag controls whether the pick-up and send-off lists are emitted below,
                    // and it is sent as the fifth onAssign argument.
                    Checkbox(
                        checked = ignoreConflict.value,
                        onCheckedChange = { ignoreConflict.value = it },
                        modifier = Modifier.size(20.dp),
                        colors = CheckboxDefaults.colors(checkedColor = sectionBackgroundColor)
                    )
                    // The label tells the user that this checkbox also reveals the pick-up and
                    // send-off lists.
                    Text(
                        "忽略冲突 (显示接送机选项)",
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // Separates the fixed task details and checkboxes above from the scrolling
                // mechanic lists below.
                Spacer(Modifier.height(8.dp))
                // Drawn with the outline colour at half opacity, so the line stays faint against
                // the surface.
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant.copy(
                        alpha = 0.5f
                    )
                )

                // Inside a Column capped at 400 dp, weight with fill = false lets the list take
                // only the height left over and scroll past it, instead of forcing the dialog to
                // its full cap.
                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    // 1. 指派工作者标题和搜索框 (非浮动头部)
                    item {
                        // The header and search box are an ordinary first item, so they scroll
                        // away with the list rather than staying pinned.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    top = 8.dp,
                                    bottom = 4.dp
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Plain bold label; the search field beside it is the only input in
                            // this header row.
                            Text(
                                "指派工作者:",
                                fontWeight = FontWeight.Bold,
                                fontSize = 13.sp
                            )
                            // A BasicTextField is used so the field can be 28 dp high; the
                            // decorationBox below supplies the placeholder and clear icon that
                            // such a field lacks.
                            BasicTextField(
                                value = searchText,
                                onValueChange = { searchText = it },
                                modifier = Modifier
                                    .width(140.dp)
                                    .height(28.dp)
                                    .background(
                                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                                        RoundedCornerShape(14.dp)
                                    )
                                    .border(
                                        1.dp,
                                        sectionBackgroundColor.copy(alpha = 0.3f),
                                        RoundedCornerShape(14.dp)
                                    )
                                    .padding(horizontal = 10.dp),
                                textStyle = MaterialTheme.typography.bodyMedium.copy(
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 12.sp
                                ),
                                singleLine = true,
                                decorationBox = { innerTextField ->
                                    Row(
                                        modifier = Modifier.fillMaxSize(),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Taking the remaining width keeps the clear icon at the
                                        // right edge however long the text is.
                                        Box(
                                            modifier = Modifier.weight(1f),
                                            contentAlignment = Alignment.CenterStart
                                        ) {
                                            // 搜索框为空时显示占位提示
                                            if (searchText.isEmpty()) {
                                                // Drawn under the text field in the same Box and
                                                // only while the field is empty, so it disappears as
                                                // soon as the user types.
                                                Text(
                                                    "搜索姓名/MRO ID",
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                                    fontSize = 11.sp
                                                )
                                            }
                                            // The actual editable text; it must always be drawn,
                                            // or the field cannot be typed into.
                                            innerTextField()
                                        }
                                        // The clear icon appears only when there is text to clear.
                                        if (searchText.isNotEmpty()) {
                                            // Tapping the icon empties searchText, which makes
                                            // filteredMechanics show every mechanic again.
                                            Icon(
                                                Icons.Default.Close,
                                                contentDescription = "清除",
                                                modifier = Modifier
                                                    .size(14.dp)
                                                    .clickable { searchText = "" },
                                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                    }
                                }
                            )
                        }
                    }

                    // 2. 不安排选项
                    item {
                        // Selected whenever no mechanic is chosen. Tapping it clears the whole
                        // selection even in multi-person mode, and in single-select mode it is the
                        // only way to go back to nobody.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = selectedMechanicIds.value.isEmpty(),
                                    onClick = { selectedMechanicIds.value = emptySet() }
                                )
                                .padding(vertical = 2.dp)
                        ) {
                            // Has the same click action as its row, so tapping either the button
                            // or the row clears the selection.
                            RadioButton(
                                selected = selectedMechanicIds.value.isEmpty(),
                                onClick = { selectedMechanicIds.value = emptySet() },
                                modifier = Modifier.size(16.dp),
                                colors = RadioButtonDefaults.colors(selectedColor = sectionBackgroundColor)
                            )
                            // The label is "(不安排)" with a leading space, the same suffix shown
                            // after special mechanics' names in the list below.
                            Text(
                                " (不安排)",
                                modifier = Modifier.padding(start = 8.dp),
                                fontSize = 12.sp
                            )
                        }
                    }


                    // Indexes into filteredMechanics, so rows follow the search filter and keep
                    // the order of allMechanics.
                    items(filteredMechanics.size) { index ->
                        val mechanic = filteredMechanics[index]
                        // Read during composition and captured by the click handler below, which
                        // toggles based on the state shown when the row was drawn.
                        val isSelected = mechanic.id in selectedMechanicIds.value
                        // Special mechanics (left out of auto-assign) are still selectable. The flag
                        // only adds the "(不安排)" suffix and greys the detail line.
                        val isSchedulable = !mechanic.isSpecial

                        // Multi-person mode toggles the tapped id; single mode replaces the set.
                        // For example, in multi mode with {m1}, tapping m2 gives {m1, m2} and
                        // tapping m1 then gives {m2}. In single mode, tapping the already chosen
                        // m1 leaves {m1}, so that tap cannot deselect.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Assigning a new set instead of changing the old one triggers
                                    // recomposition of every row that reads the selection.
                                    selectedMechanicIds.value =
                                        if (isMultiPersonTask.value) {
                                            // Multi-select mode: Toggle the mechanic's ID
                                            if (isSelected) {
                                                // Removing an id that would leave the set empty also
                                                // makes the "(不安排)" row show as selected.
                                                selectedMechanicIds.value - mechanic.id
                                            } else {
                                                // New ids are appended at the end of the ordered
                                                // set, which affects which id survives the trim when
                                                // multi-person mode is switched off.
                                                selectedMechanicIds.value + mechanic.id
                                            }
                                        } else {
                                            // Single-select mode: Set the mechanic's ID as the only one
                                            setOf(mechanic.id)
                                        }
                                }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The row handles the tap, so the button follows its single or multi-person rule.
                            RadioButton(
                                selected = isSelected,
                                onClick = null,
                                modifier = Modifier.size(16.dp),
                                colors = RadioButtonDefaults.colors(selectedColor = sectionBackgroundColor)
                            )

                            // Taking the remaining width with weight lets long names wrap inside
                            // the row instead of pushing past the edge.
                            Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                                val displayName = when {
                                    // The suffix is only a label; the click handler above treats
                                    // special mechanics the same as any other.
                                    !isSchedulable -> "${mechanic.name} (不安排)"

                                    else -> mechanic.name
                                }

                                // The name line, with the suffix for special mechanics, is shown
                                // in bold above the MRO line.
                                Text(
                                    text = displayName,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 12.sp
                                )

                                // Only the MRO line changes colour; the name line keeps the
                                // default text colour.
                                val textColor = when {
                                    !isSchedulable -> Color.Gray
                                    else -> Color.Black
                                }

                                // The MRO id is shown because search also matches it, so users can
                                // tell apart mechanics with the same name.
                                Text(
                                    "MRO: ${mechanic.mroId}",
                                    fontSize = 10.sp,
                                    color = textColor
                                )
                            }
                        }
                    }

                    // 忽略冲突时显示的附加选择列表：创建接飞机 / 送飞机任务的机务
                    if (ignoreConflict.value) {
                        // Unchecking "忽略冲突" only hides these sections; the ticked pick-up and
                        // send-off ids stay in their sets.
                        item(content = MechanicAssignmentDialogSingletons.pickUpSectionDivider)
                        // The header for the pick-up list sits directly under its divider.
                        item(content = MechanicAssignmentDialogSingletons.pickUpSectionHeader)
                        // Reuses filteredMechanics, so the search box filters this list too. Each
                        // tap toggles, whatever the multi-person mode, so any number of mechanics
                        // can be ticked.
                        items(filteredMechanics.size) { index ->
                            val mechanic = filteredMechanics[index]
                            // Read during composition and captured by the click handler, which
                            // toggles based on it.
                            val isChecked = mechanic.id in pickUpMechanicIds.value
                            // The whole row handles the tap, so tapping a name toggles the
                            // mechanic as well.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // For example, with {m1} ticked, tapping m1 gives an empty
                                        // set and tapping m2 gives {m1, m2}.
                                        pickUpMechanicIds.value =
                                            if (isChecked) {
                                                pickUpMechanicIds.value - mechanic.id
                                            } else {
                                                pickUpMechanicIds.value + mechanic.id
                                            }
                                    }
                                    .padding(vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // onCheckedChange is null so the row alone handles the tap and a
                                // single tap toggles the id only once.
                                Checkbox(
                                    checked = isChecked,
                                    onCheckedChange = null,
                                    modifier = Modifier.size(16.dp),
                                    colors = CheckboxDefaults.colors(checkedColor = sectionBackgroundColor)
                                )
                                // Only the name is shown here; MRO ids and the special-mechanic
                                // suffix appear only in the main list.
                                Text(
                                    mechanic.name,
                                    modifier = Modifier.padding(start = 8.dp),
                                    fontSize = 12.sp
                                )
                            }
                        }
                        // The send-off section follows the whole pick-up list and works the same
                        // way, but on sendOffMechanicIds.
                        item(content = MechanicAssignmentDialogSingletons.sendOffSectionDivider)
                        // The header for the send-off list sits directly under its divider.
                        item(content = MechanicAssignmentDialogSingletons.sendOffSectionHeader)
                        // Uses the same filtered list and the same free toggling as the pick-up
                        // section.
                        items(filteredMechanics.size) { index ->
                            val mechanic = filteredMechanics[index]
                            // Read during composition and captured by the click handler, which
                            // toggles based on it.
                            val isChecked = mechanic.id in sendOffMechanicIds.value
                            // The whole row handles the tap, as in the pick-up list.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // For example, with {m3} ticked, tapping m3 gives an empty
                                        // set and tapping m4 gives {m3, m4}.
                                        sendOffMechanicIds.value =
                                            if (isChecked) {
                                                sendOffMechanicIds.value - mechanic.id
                                            } else {
                                                sendOffMechanicIds.value + mechanic.id
                                            }
                                    }
                                    .padding(vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // As in the pick-up list, onCheckedChange is null so the row's
                                // click handler is the only toggle.
                                Checkbox(
                                    checked = isChecked,
                                    onCheckedChange = null,
                                    modifier = Modifier.size(16.dp),
                                    colors = CheckboxDefaults.colors(checkedColor = sectionBackgroundColor)
                                )
                                // Only the name is shown, matching the pick-up list.
                                Text(
                                    mechanic.name,
                                    modifier = Modifier.padding(start = 8.dp),
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }

                // Shown under the list, outside the scroll area, so it stays visible however far
                // the list is scrolled.
                if (dialogErrorMessage.value != null) {
                    Spacer(Modifier.height(4.dp))
                    // The internal prefix is stripped before display. For example,
                    // "CONFLICT_TIME:abc" is shown as "abc", while a text without the prefix is
                    // shown unchanged.
                    Text(
                        text = if (dialogErrorMessage.value!!.startsWith("CONFLICT_TIME:")) {
                            dialogErrorMessage.value!!.removePrefix("CONFLICT_TIME:")
                        } else {
                            dialogErrorMessage.value!!
                        },
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp
                    )
                }
            }
        },
        confirmButton = {
            if (showForceAssignButton.value) {
                // Forced variants: the fourth argument to onAssign is true only here. The last
                // argument (MRO dispatch) is true for 强制安排并MRO派工 and false for 强制安排, the same
                // split as 安排并MRO派工 and 安排 below.
                // Unlike those, the earlier message is not cleared before the call, so it stays
                // visible until replaced or the dialog closes.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // 强制安排并MRO派工按钮
                    Button(
                        onClick = {
                            val error = onAssign(
                                taskToEdit,
                                selectedMechanicIds.value,
                                isMultiPersonTask.value,
                                true,
                                ignoreConflict.value,
                                pickUpMechanicIds.value,
                                sendOffMechanicIds.value,
                                true
                            )
                            if (error == null) {
                                // A successful forced assignment closes the dialog through the
                                // caller.
                                onDismiss()
                            } else {
                                // A failed forced call keeps forced mode on, so a further conflict
                                // leaves the forced buttons showing instead of the normal ones.
                                dialogErrorMessage.value = error
                            }
                        },
                        modifier = Modifier.height(32.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = sectionBackgroundColor
                        )
                    ) {
                        // Label of the forced button that also requests MRO dispatch.
                        MechanicAssignmentDialogSingletons.forceAssignAndDispatchText(this)
                    }

                    // 强制安排按钮
                    Button(
                        onClick = {
                            val error = onAssign(
                                taskToEdit,
                                selectedMechanicIds.value,
                                isMultiPersonTask.value,
                                true,
                                ignoreConflict.value,
                                pickUpMechanicIds.value,
                                sendOffMechanicIds.value,
                                false
                            )
                            if (error == null) {
                                // A successful forced assignment without dispatch also closes the
                                // dialog through the caller.
                                onDismiss()
                            } else {
                                // As with the other forced button, the new error replaces the old
                                // text and forced mode stays on.
                                dialogErrorMessage.value = error
                            }
                        },
                        modifier = Modifier.height(32.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = sectionBackgroundColor
                        )
                    ) {
                        // Label of the forced button without MRO dispatch.
                        MechanicAssignmentDialogSingletons.forceAssignText(this)
                    }
                }

            } else {
                // The normal path sends false as the force argument; the two buttons differ only
                // in the last argument, true for 安排并MRO派工 and false for 安排.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // 安排并MRO派工按钮
                    Button(
                        onClick = {
                            dialogErrorMessage.value = null // 重置错误

                            val error = onAssign(
                                taskToEdit,
                                selectedMechanicIds.value,
                                isMultiPersonTask.value,
                                false,
                                ignoreConflict.value,
                                pickUpMechanicIds.value,
                                sendOffMechanicIds.value,
                                true
                            )
                            if (error == null) {
                                // Success closes the dialog; the local state is then dropped with
                                // it unless the caller keeps the dialog shown.
                                onDismiss()
                            } else {
                                // Every error is shown, but only one carrying the "CONFLICT_TIME:"
                                // prefix offers forcing.
                                dialogErrorMessage.value = error
                                // Errors without the prefix leave the normal buttons in place, so
                                // the user must change the selection or flags and try again.
                                if (error.startsWith("CONFLICT_TIME:")) {
                                    // Setting this flag makes the confirm area show the two forced
                                    // buttons in place of the normal ones.
                                    showForceAssignButton.value = true // 触发强制分配按钮
                                }
                            }
                        },
                        modifier = Modifier.height(32.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = sectionBackgroundColor
                        )
                    ) {
                        // Label of the normal button that also requests MRO dispatch.
                        MechanicAssignmentDialogSingletons.assignAndDispatchText(this)
                    }

                    // 安排按钮
                    Button(
                        onClick = {
                            dialogErrorMessage.value = null // 重置错误
                            val error = onAssign(
                                taskToEdit,
                                selectedMechanicIds.value,
                                isMultiPersonTask.value,
                                false,
                                ignoreConflict.value,
                                pickUpMechanicIds.value,
                                sendOffMechanicIds.value,
                                false
                            )
                            if (error == null) {
                                // Success closes the dialog, as with 安排并MRO派工.
                                onDismiss()
                            } else {
                                // The earlier error was cleared at the start of this click, so the
                                // text shown is always the result of this call.
                                dialogErrorMessage.value = error
                                // 保持与“安排并MRO派工”按钮相同的逻辑
                                if (error.startsWith("CONFLICT_TIME:")) {
                                    // Same rule as 安排并MRO派工: only a "CONFLICT_TIME:" result switches the
                                    // dialog to the forced buttons.
                                    showForceAssignButton.value = true // 触发强制分配按钮
                                }
                            }
                        },
                        modifier = Modifier.height(32.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = sectionBackgroundColor
                        )
                    ) {
                        // Label of the normal button without MRO dispatch.
                        MechanicAssignmentDialogSingletons.assignText(this)
                    }
                }
            }
        },

        dismissButton = {
            OutlinedButton(
                onClick = { onDismiss() },
                modifier = Modifier.height(32.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = sectionBackgroundColor
                ),
                border = BorderStroke(1.dp, sectionBackgroundColor.copy(alpha = 0.4f))
            ) {
                // The cancel button calls onDismiss directly, without the state resets that
                // onDismissRequest does.
                MechanicAssignmentDialogSingletons.cancelText(this)
            }
        }
    )
}
