/*
 * Renders one tappable row per mechanic. The row shows a checkbox when the shared multi-person
 * flag is set and a radio button when it is not, and marks the control when the mechanic's id is
 * in the shared selected-id set. Taps on the whole row go to a remembered
 * MultiPersonMechanicToggle built from the mechanic and both state holders, while the controls
 * themselves have no handlers.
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
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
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
 * One row of the mechanic list: a checkbox for multi-person tasks,
 * a radio button otherwise, followed by the mechanic's name.
 */
internal class MechanicSelectionItem(
    private val items: List<Mechanic>,
    private val isMultiPersonTaskState: MutableState<Boolean>,
    private val selectedMechanicIdsState: MutableState<Set<String>>,
    private val brandColor: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or items[index] throws IndexOutOfBoundsException.
        val mechanic = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(mechanic) {
                        // The remember is keyed only on mechanic, so the toggle is not rebuilt
                        // when the flag or the set changes; it is handed the state holders
                        // themselves rather than their current values.
                        MultiPersonMechanicToggle(mechanic, isMultiPersonTaskState, selectedMechanicIdsState)
                    }
                )
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Reading the flag during composition makes every row recompose and swap its control
            // when the flag flips. Both controls read the same set, so the same ids stay marked
            // under either control.
            if (isMultiPersonTaskState.value) {
                Checkbox(
                    checked = selectedMechanicIdsState.value.contains(mechanic.id),
                    onCheckedChange = null,
                    modifier = Modifier.size(16.dp),
                    colors = CheckboxDefaults.colors(
                        checkedColor = brandColor
                    )
                )
            } else {
                // With onClick null, the radio button ignores taps of its own and relies on the
                // row's clickable.
                RadioButton(
                    selected = selectedMechanicIdsState.value.contains(mechanic.id),
                    onClick = null,
                    modifier = Modifier.size(16.dp),
                    colors = RadioButtonDefaults.colors(
                        selectedColor = brandColor
                    )
                )
            }
            // The name sits 8 dp after the 16 dp control in either mode.
            Text(
                text = mechanic.name,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
    }
}
