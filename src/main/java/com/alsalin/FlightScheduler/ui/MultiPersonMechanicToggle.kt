/*
 * Handles a tap on a mechanic. In multi-person mode it adds or removes that id in the selection
 * set; otherwise it replaces the selection with only that id.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.runtime.MutableState
import com.alsalin.FlightScheduler.model.Mechanic

internal class MultiPersonMechanicToggle(
    private val mechanic: Mechanic,
    private val multiPersonState: MutableState<Boolean>,
    private val selectedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (multiPersonState.value) {
            selectedState.value = if (selectedState.value.contains(mechanic.id)) selectedState.value - mechanic.id else selectedState.value + mechanic.id
        } else {
            selectedState.value = setOf(mechanic.id)
        }
    }
}
