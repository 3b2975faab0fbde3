/*
 * Lets the user paste a tab-separated flight table, turns each row into a ParsedFlight with at
 * most one error message, and hands the chosen error-free rows back as AircraftTask objects. Four
 * remembered MutableStates (input text, parsed rows, a parsed flag and the selected ids) are
 * passed into the top-level helpers, which write them directly. Pasting or editing replaces the
 * text and clears the flag, which hides the results. Pressing recognise runs parseInput, which
 * fills the rows, preselects the valid ones and sets the flag. The import action converts the
 * selection, calls onImportTasks and then onDismiss.
 */
package com.alsalin.FlightScheduler.ui

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.util.formatTimeInputToHHmm

/**
 * Turns a date into eight digits when it has three parts. For example, "2024/7/22" becomes
 * "2024-7-22", then ["2024","7","22"], then "20240722". "99/1/2" gives "19990102" and "24-7-5"
 * gives "20240705".
 */
private fun normalizeDateToYYYYMMDD(dateStr: String): String {
    // 将斜杠替换为横杠，并去除首尾空格
    val cleaned = dateStr.replace("/", "-").trim()
    // Slashes are already turned into dashes, so "2024/07-22" still splits into three parts.
    val parts = cleaned.split("-")

    if (parts.size == 3) {
        // 确保月、日都是两位数
        val year = parts[0].trim()
        // padStart only adds zeros and never shortens, so a part such as "123" is kept at full
        // length.
        val month = parts[1].trim().padStart(2, '0')
        val day = parts[2].trim().padStart(2, '0')

        // 如果年份是两位数，转为四位数（大于50视为19xx年，否则为20xx年）
        // 其他长度则直接使用
        val fullYear = if (year.length == 4) year else if (year.length == 2) (if ((year.toIntOrNull() ?: 0) > 50) "19$year" else "20$year") else year

        // Any other shape, such as "2024.07.22", falls through to the line below, which removes
        // only dashes, slashes and spaces and leaves the dots.
        return "$fullYear$month$day" // 输出：20240722
    }

    // 如果格式不正确，移除所有横杠、斜杠和空格
    return dateStr.replace("-", "").replace("/", "").replace(" ", "")
}

/**
 * The same flight gives the same id however the fields are spaced or cased, e.g. ("B-1234", "mu
 * 501", "2024/7/22", "PEK") gives "B1234_MU501_20240722_PEK". The clipboard, HTML and API parsers
 * all build the ID here, so every path gives the same key for one flight.
 */
fun generateStableId(
    tail: String,
    flgNum: String,
    date: String,
    depAirport: String
): String {
    // Normalize values by removing spaces (and dashes in the tail) and converting to uppercase
    val normalizedTail = tail.replace("-", "").replace(" ", "").uppercase()
    // Dashes are kept in the flight number, and only the tail drops them, so "MU-501" and "MU501"
    // give different ids.
    val normalizedFlnum = flgNum.replace(" ", "").uppercase()
    // The date goes through the normaliser, so "2024-07-22" and "24/7/22" produce the same date
    // part.
    val normalizedDate = normalizeDateToYYYYMMDD(date)
    val normalizedDepApt = depAirport.replace(" ", "").uppercase()
    return "${normalizedTail}_${normalizedFlnum}_${normalizedDate}_${normalizedDepApt}"
}

/**
 * The slot contents are kept as top-level values and passed directly as the title, icon and text
 * content below.
 */
internal val clipboardImportTitleText: @Composable () -> Unit = {
    Text("从剪贴板导入任务", fontSize = 16.sp)
}

internal val clipboardImportBackIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "返回")
}

/**
 * The RowScope receiver matches the content parameter type of the Material3 Button, so these can
 * be passed as content= or called inside a Button body.
 */
internal val importSelectedButton: @Composable RowScope.() -> Unit = {
    Text("导入选中", fontSize = 12.sp)
}

internal val pasteClipboardContentText: @Composable () -> Unit = {
    Text("粘贴剪贴板内容")
}

internal val pasteFromClipboardButton: @Composable RowScope.() -> Unit = {
    Text("从剪贴板粘贴")
}

internal val recognizeTasksButton: @Composable RowScope.() -> Unit = {
    Text("识别任务")
}

private fun pasteFromClipboard(context: android.content.Context, input: MutableState<String>) {
    // Gets the system clipboard service through the context.
    val clipboardManager = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Reads only the first clip item. An empty clipboard, or an item without text, yields "".
    val pastedText = clipboardManager.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
    // The input is replaced, not appended to, so pasting overwrites anything typed or pasted
    // before.
    input.value = pastedText
}

private fun parseInput(
    tasks: MutableState<List<ParsedFlight>>,
    parsed: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    inputText: String
) {
    // Blank lines are dropped and every line is trimmed before the header check. Tabs inside the
    // line still split columns later.
    val lines = inputText.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
    val results = mutableListOf<ParsedFlight>()
    var foundHeader = false
    // The pattern looks for a leading number, whitespace, then "B" followed by digits or capital
    // letters. It is matched against the whole trimmed line.
    val headerPattern = Regex("^\\d+\\s+B[\\dA-Z]+\\s+.*") // Matches a line starting with a number and a registration like B1234

    for (line in lines) {
        if (!foundHeader) {
            // The first matching line is itself parsed as data, because control falls through to
            // the split below. Every later line is parsed whether it matches or not.
            if (headerPattern.matches(line)) {
                foundHeader = true
            } else {
                continue // Skip lines before the header
            }
        }

        val columns = line.split("\t")

        // A row needs at least 13 tab-separated columns, since column 12 is read. Shorter lines
        // either become "N/A" error rows or, if they hold the end marker, are dropped.
        if (columns.size >= 13) {
            // Extract columns based on their 0-indexed positions. The table is the portal's flight
            // table: 1 tail, 2 type, 4 flight number, 5 departure airport, 7 date, 9 ETD/ETA,
            // 11 gate, 12 next departure.
            val tailNumber = columns.getOrElse(1) { "" }.trim()
            val acType = columns.getOrElse(2) { "" }.trim()
            val flightNumber = columns.getOrElse(4) { "" }.trim()
            val departureAirport = columns.getOrElse(5) { "" }.trim()
            val date = columns.getOrElse(7) { "" }.trim()
            val flyTimeRaw = columns.getOrElse(9) { "" }.trim()
            val gate = columns.getOrElse(11) { "" }.trim()
            val nextDeparture = columns.getOrElse(12) { "" }.trim()

            var error: String? = null
            // The next-departure column and the aircraft type are not required here; only the six
            // fields listed are checked for blanks.
            if (tailNumber.isBlank() || flightNumber.isBlank() || departureAirport.isBlank() || date.isBlank() || flyTimeRaw.isBlank() || gate.isBlank()) {
                error = "缺少必填字段"
            }

            // Extract and validate flight times ("ETD/ETA")
            if (error == null) {
                // If there is no slash, rawEta is "".
                val flyTimes = flyTimeRaw.split("/")
                val rawEtd = flyTimes.getOrElse(0) { "" }.trim()
                val rawEta = flyTimes.getOrElse(1) { "" }.trim()

                val etd = formatTimeInputToHHmm(rawEtd)
                val eta = formatTimeInputToHHmm(rawEta)
                val takeoff = formatTimeInputToHHmm(nextDeparture)

                // Only the first error found is kept. The checks run in this order: missing
                // fields, then ETD, then ETA, then next departure.
                if (etd == null) error = "ETD时间格式无效"
                // Only validate ETA and next departure if not departing from Guangzhou (a pre-flight
                // row needs only its ETD)
                if (departureAirport != "广州") {
                    if (eta == null && error == null) error = "ETA时间格式无效"
                    if (takeoff == null && error == null) error = "起飞时间格式无效"
                }
            }

            results.add(
                ParsedFlight(
                    originalLine = line,
                    tailNumber = tailNumber,
                    flightNumber = flightNumber,
                    aircraftType = acType,
                    departureAirport = departureAirport,
                    flightDate = date,
                    etdEtaFull = flyTimeRaw,
                    nextDeparture = nextDeparture,
                    gate = gate,
                    parsingError = error
                )
            )
        } else if (!line.contains("没有更多的数据")) { // Ignore the ending message
            // The placeholder values fill the row so it can still be listed with its error.
            results.add(
                ParsedFlight(
                    originalLine = line,
                    tailNumber = "N/A", flightNumber = "N/A", departureAirport = "N/A", aircraftType = "", flightDate = "N/A", etdEtaFull = "N/A", nextDeparture = "N/A", gate = "N/A",
                    parsingError = "无法解析此行"
                )
            )
        }
    }
    // The rows are written first, then the flag that shows them, then a fresh selection. Any
    // earlier selection is discarded.
    tasks.value = results
    parsed.value = true
    // Every row without an error starts out selected.
    selectedIds.value = results.filter { it.parsingError == null }.map { it.id }.toSet()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClipboardImportScreen(
    onDismiss: () -> Unit,
    onImportTasks: (List<AircraftTask>) -> Unit
) {
    val context = LocalContext.current

    // These values are remembered across recompositions but not across configuration changes,
    // since remember, not rememberSaveable, is used.
    val input = remember { mutableStateOf("") }
    val tasks = remember { mutableStateOf<List<ParsedFlight>>(emptyList()) }
    val parsed = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = clipboardImportTitleText,
                navigationIcon = {
                    IconButton(onClick = onDismiss, content = clipboardImportBackIcon)
                },

                actions = {
                    if (parsed.value && tasks.value.isNotEmpty()) {
                        // Error-free rows are worked out again on each recomposition of the
                        // actions.
                        val validTasks = tasks.value.filter { it.parsingError == null }
                        // This compares counts only. For example, with 3 valid rows and 3 ids
                        // selected, it is true, and a click clears the set.
                        val isAllSelected = validTasks.isNotEmpty() && selectedIds.value.size == validTasks.size

                        val onSelectAllClicked = {
                            selectedIds.value = if (isAllSelected) {
                                emptySet()
                            } else {
                                validTasks.map { it.id }.toSet()
                            }
                        }

                        Row(
                            modifier = Modifier
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = onSelectAllClicked
                                )
                                .padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onCheckedChange is null, so taps reach the Row's clickable and the
                            // checkbox only shows state. indication = null removes the ripple from
                            // the row.
                            Checkbox(
                                checked = isAllSelected,
                                onCheckedChange = null,
                                modifier = Modifier.size(32.dp)
                            )
                            Text("全选", fontSize = 12.sp)
                        }

                        Spacer(modifier = Modifier.width(8.dp))

                        // Rows are filtered by selection and by having no error again, and rows
                        // whose conversion gives null are dropped by mapNotNull.
                        val onImportClicked = {
                            val selectedTasks = tasks.value
                                .filter { selectedIds.value.contains(it.id) && it.parsingError == null }
                                .mapNotNull { it.toAircraftTask() }

                            if (selectedTasks.isNotEmpty()) {
                                onImportTasks(selectedTasks)
                                // The count shown is taken after conversion, so it can be less
                                // than the number of rows selected.
                                Toast.makeText(context, "已成功导入 ${selectedTasks.size} 条任务", Toast.LENGTH_SHORT).show()
                                // The screen closes only after a non-empty import.
                                onDismiss()
                            } else {
                                // This can happen with the button enabled, if every selected row
                                // fails conversion.
                                Toast.makeText(context, "请选择要导入的有效任务", Toast.LENGTH_SHORT).show()
                            }
                        }

                        // The button is enabled when the selection set is non-empty, not when it
                        // holds valid rows.
                        Button(
                            onClick = onImportClicked,
                            enabled = selectedIds.value.isNotEmpty(),
                            content = importSelectedButton
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Editing hides the results but keeps the rows and selection until the next parse
            // overwrites them.
            val onInputChange = { newText: String ->
                input.value = newText
                parsed.value = false
            }
            // weight(1f) here and weight(2f) on the list split the free height one to two once
            // results are shown.
            OutlinedTextField(
                value = input.value,
                onValueChange = onInputChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                label = pasteClipboardContentText
            )

            Spacer(modifier = Modifier.height(8.dp))

            // A paste replaces the text, so it marks the results as stale like an edit does.
            val onPasteClicked = { pasteFromClipboard(context, input); parsed.value = false }
            // It always parses the current text, so repeated presses rebuild the rows and reset
            // the selection.
            val onParseClicked = {
                parseInput(tasks, parsed, selectedIds, input.value)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                Button(onClick = onPasteClicked) {
                    Icon(Icons.Default.ContentPaste, contentDescription = "粘贴", modifier = Modifier.size(ButtonDefaults.IconSize))
                    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
                    pasteFromClipboardButton()
                }
                Button(onClick = onParseClicked, content = recognizeTasksButton)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // The result area appears only after a parse, and only until the next edit or paste.
            if (parsed.value) {
                Text("识别结果:", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))

                if (tasks.value.isEmpty()) {
                    Text("未识别到任何任务。")
                } else {
                    LazyColumn(modifier = Modifier.weight(2f)) {
                        // Compose requires the keys in a LazyColumn to be distinct, so row ids
                        // must not repeat within one result list.
                        items(tasks.value, key = { it.id }) { item ->
                            ClipboardImportItem(
                                item = item,
                                selectedIds = selectedIds,
                                context = context
                            )
                        }
                    }
                }
            }
        }
    }
}
