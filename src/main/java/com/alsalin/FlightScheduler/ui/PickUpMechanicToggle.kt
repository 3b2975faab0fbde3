/*
 * Toggles a mechanic's id in the pick-up set, removing it if present and adding it otherwise, by
 * assigning a new set.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.runtime.MutableState
import com.alsalin.FlightScheduler.model.Mechanic

internal class PickUpMechanicToggle(
    private val mechanic: Mechanic,
    private val pickUpState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        pickUpState.value = if (pickUpState.value.contains(mechanic.id)) pickUpState.value - mechanic.id else pickUpState.value + mechanic.id
    }
}
