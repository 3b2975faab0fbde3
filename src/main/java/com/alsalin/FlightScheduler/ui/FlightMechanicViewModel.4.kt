package com.alsalin.FlightScheduler.ui

import androidx.lifecycle.ViewModel
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.ChangeType
import com.alsalin.FlightScheduler.model.FlightChange
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class FlightMechanicViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(FlightMechanicUiState())

    /** Compare two task lists and return detected flight changes. */
    private fun compareFlightData(
        oldTasks: List<AircraftTask>,
        newTasks: List<AircraftTask>
    ): List<FlightChange> {
        val changes = mutableListOf<FlightChange>()
        // associateBy keeps only the last task for a repeated key, so duplicates are compared
        // once. Tasks without a flight number are keyed by aircraft number instead.
        val oldMap = oldTasks.associateBy { it.flightNumber ?: it.aircraftNumber }
        val newMap = newTasks.associateBy { it.flightNumber ?: it.aircraftNumber }

        // Removed flights and gate changes
        for ((key, oldTask) in oldMap) {
            val newTask = newMap[key]
            if (newTask == null) {
                changes.add(FlightChange(ChangeType.REMOVED, oldTask, null))
                continue
            }
            // Only a gate difference counts as a change here. Other field differences between
            // matched tasks are not reported.
            if (oldTask.gate != newTask.gate) {
                changes.add(FlightChange(ChangeType.GATE_CHANGED, oldTask, newTask))
            }
        }

        // Added flights
        for ((key, newTask) in newMap) {
            if (!oldMap.containsKey(key)) {
                changes.add(FlightChange(ChangeType.ADDED, null, newTask))
            }
        }

        // Removals and gate changes always come before additions in the returned list.
        return changes
    }

    /**
     * Bulk-sync the in-memory UI task lists against a freshly-loaded monitored task list.
     * Returns the number of tasks that were enriched (field changed).
     */
    private fun syncMonitoredDataWithMainLists(newMonitoredTasks: List<AircraftTask>): Int {
        var changeCount = 0
        // Nothing to sync unless at least one monitored task has a flight number.
        val monitoredMap = newMonitoredTasks
            .filter { !it.flightNumber.isNullOrBlank() }
            .associateBy { it.flightNumber }
        if (monitoredMap.isEmpty()) return 0

        _uiState.update { state ->
            fun List<AircraftTask>.enriched(): List<AircraftTask> = map { task ->
                val enriched = enrichTaskWithMonitoredData(task, newMonitoredTasks, fuzzyMatch = true)
                // Each list entry is counted separately, so a task present in two lists counts
                // twice.
                if (enriched != task) changeCount++
                enriched
            }
            state.copy(
                unassignedTasks = state.unassignedTasks.enriched(),
                assignedTasks = state.assignedTasks.enriched(),
                conflictingTasks = state.conflictingTasks.enriched()
            )
        }
        return changeCount
    }

}
