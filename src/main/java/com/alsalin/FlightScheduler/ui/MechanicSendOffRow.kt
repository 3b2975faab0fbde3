/*
 * Draws one lazy-list row per mechanic, with a checkbox showing whether that mechanic's id is in
 * the shared send-off set. The row looks up the mechanic at the given index and reads the set
 * state. Clicks go to a SendOffMechanicToggle that adds or removes the id, so the checkbox only
 * reflects the state and never changes it directly.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalin.FlightScheduler.model.Mechanic

private class MechanicSendOffRow(
    private val items: List<Mechanic>,
    private val sendOffState: MutableState<Set<String>>,
    private val brandColor: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val mechanic = items[index]
        // Reading through the delegate makes the row recompose when the set changes.
        val sendOffStateValue by sendOffState
        // Keyed on the mechanic, so the toggle is rebuilt only when this row's mechanic changes,
        // not on every recomposition.
        val onToggle = remember(mechanic) {
            SendOffMechanicToggle(mechanic = mechanic, sendOffState = sendOffState)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // onCheckedChange is null, so the click on the whole Row does the toggling and the box
            // only displays.
            Checkbox(
                checked = sendOffStateValue.contains(mechanic.id),
                onCheckedChange = null,
                modifier = Modifier.size(16.dp),
                colors = CheckboxDefaults.colors(
                    checkedColor = brandColor,
                ),
            )
            Text(mechanic.name, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
        }
    }
}
