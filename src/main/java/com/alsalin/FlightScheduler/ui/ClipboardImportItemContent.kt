package com.alsalin.FlightScheduler.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders one row of the clipboard import list; all rows share the same selectedIds state.
 */
internal class ClipboardImportItemContent(
    private val items: List<ParsedFlight>,
    private val selectedIds: MutableState<Set<String>>,
    private val context: Context
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // index must be within items' bounds, or this throws IndexOutOfBoundsException.
        ClipboardImportItem(item = items[index], selectedIds = selectedIds, context = context)
    }
}

/**
 * One row of the clipboard import list: a checkbox and the flight's card.
 */
@Composable
internal fun ClipboardImportItem(
    item: ParsedFlight,
    selectedIds: MutableState<Set<String>>,
    context: Context
) {
    // Selection is tracked by id, so items with the same id are checked and unchecked
    // together.
    val isSelected = readSelectedIds(selectedIds).contains(item.id)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Keyed on item and context only, so the callback survives recomposition; selectedIds
        // is the same state object for every row.
        val onCheckedChange = remember(item, context) {
            ClipboardImportCheckedChange(
                item = item,
                context = context,
                selectedIds = selectedIds
            )
        }
        // Flights that failed to parse cannot be selected for import
        Checkbox(
            checked = isSelected,
            onCheckedChange = onCheckedChange,
            enabled = item.parsingError == null
        )
        // weight(1f) gives the card all width left after the checkbox.
        Card(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            colors = if (item.parsingError != null) {
                CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.4f)
                )
            } else {
                CardDefaults.cardColors()
            }
        ) {
            ClipboardImportCardContent(item)
        }
    }
}

/** Reads the shared selection; reading it in composition makes the row follow its changes. */
internal fun readSelectedIds(selectedIds: MutableState<Set<String>>): Set<String> = selectedIds.value

/**
 * Checkbox callback of one row: adds the row's id to the selection or removes it. A new set is
 * assigned each time so the state notices the change.
 */
internal class ClipboardImportCheckedChange(
    private val item: ParsedFlight,
    context: Context,
    private val selectedIds: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedIds.value = if (checked) selectedIds.value + item.id else selectedIds.value - item.id
    }
}

/** The card text of one parsed row; a row that failed to parse also shows its error and raw line. */
@Composable
internal fun ClipboardImportCardContent(item: ParsedFlight) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text("${item.tailNumber} / ${item.flightNumber}", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            "${item.aircraftType}  ${item.departureAirport}  ${item.flightDate}  ${item.etdEtaFull}  下段: ${item.nextDeparture}  机位: ${item.gate}",
            fontSize = 12.sp
        )
        if (item.parsingError != null) {
            Text("错误: ${item.parsingError}", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            Text(item.originalLine, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
