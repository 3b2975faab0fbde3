/*
 * Click handler that passes its stored task to onTaskClick.
 */
package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.AircraftTask

internal class TaskClickAction(
    private val onTaskClick: (AircraftTask) -> Unit,
    private val task: AircraftTask,
) : () -> Unit {
    override fun invoke() {
        onTaskClick(task)
    }
}
