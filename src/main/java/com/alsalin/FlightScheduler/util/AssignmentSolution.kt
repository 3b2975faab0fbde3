package com.alsalin.FlightScheduler.util

import com.alsalin.FlightScheduler.model.AircraftTask

/**
 * Per-aircraft task lists, the tasks left unplaced, and a score.
 */
data class AssignmentSolution(
    val assignments: Map<String, List<AircraftTask>>, // Maps aircraftId to a list of assigned tasks
    val unassignedTasks: List<AircraftTask>,
    val score: Double
)
