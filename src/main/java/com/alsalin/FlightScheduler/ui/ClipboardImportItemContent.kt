package com.alsalin.FlightScheduler.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
        val item = items[index]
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
}
