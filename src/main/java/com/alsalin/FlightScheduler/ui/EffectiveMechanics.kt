/*
 * Suspend lambda that reads the state's mechanics but returns Unit.
 */
package com.alsalin.FlightScheduler.ui

private val effectiveMechanics: suspend (FlightMechanicUiState) -> Unit = { state ->
    state.mechanics
}
