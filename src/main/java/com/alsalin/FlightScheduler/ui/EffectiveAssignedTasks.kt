/*
 * Suspend lambda that reads the state's assigned tasks but returns Unit.
 */
package com.alsalin.FlightScheduler.ui

private val effectiveAssignedTasks: suspend (FlightMechanicUiState) -> Unit = { state ->
    state.assignedTasks
}
