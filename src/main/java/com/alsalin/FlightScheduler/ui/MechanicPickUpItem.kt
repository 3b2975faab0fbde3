/*
 * Renders one tappable row per mechanic in a lazy list, with a checkbox that is ticked when the
 * mechanic's id is in the shared pick-up id set. Taps anywhere on the row go to a remembered
 * PickUpMechanicToggle, which gets the mechanic and that same state holder.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalin.FlightScheduler.model.Mechanic

/**
 * One row of the pick-up mechanic list: a checkbox followed by the mechanic's name.
 */
internal class MechanicPickUpItem(
    private val items: List<Mechanic>,
    private val pickUpMechanicIdsState: MutableState<Set<String>>,
    private val brandColor: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items: for a list of 3 mechanics, index 3 throws
        // IndexOutOfBoundsException.
        val mechanic = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(mechanic) {
                        // Keyed on mechanic, the same toggle instance is reused across
                        // recompositions and is rebuilt only when this row's mechanic changes.
                        PickUpMechanicToggle(mechanic, pickUpMechanicIdsState)
                    }
                )
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // With onCheckedChange null, the checkbox does not handle taps itself, so the whole
            // row is the tap target; reading the id set here makes the row recompose when that set
            // changes.
            Checkbox(
                checked = pickUpMechanicIdsState.value.contains(mechanic.id),
                onCheckedChange = null,
                modifier = Modifier.size(16.dp),
                colors = CheckboxDefaults.colors(
                    checkedColor = brandColor
                )
            )
            Text(
                text = mechanic.name,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
    }
}
