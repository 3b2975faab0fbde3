/*
 * Flips a mechanic's id in the send-off set, assigning a new set on each call so observers see the
 * change; tapping id b on {a} gives {a, b}.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.runtime.MutableState
import com.alsalin.FlightScheduler.model.Mechanic

internal class SendOffMechanicToggle(
    private val mechanic: Mechanic,
    private val sendOffState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        sendOffState.value = if (sendOffState.value.contains(mechanic.id)) {
            sendOffState.value - mechanic.id
        } else {
            sendOffState.value + mechanic.id
        }
    }
}
