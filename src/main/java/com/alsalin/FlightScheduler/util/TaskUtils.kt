/*
 * Decides whether aircraft tasks clash in time, with all times in epoch milliseconds. Gate numbers
 * are parsed from strings, and each task is classified by its ground time. Each task type is then
 * mapped to fixed time windows, and checkConflict compares two tasks using those windows plus
 * aircraft, gate and mode rules. doesTaskConflictWithMechanicSchedule applies that check to every
 * task already in a list.
 */
package com.alsalin.FlightScheduler.util

import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.TaskType
import kotlin.math.abs

/**
 * Only a leading G or g is dropped, then leading digits are read, so "G12A" gives 12 while "A12"
 * gives null.
 */
fun parseGateNumber(gate: String): Int? {
    if (gate.isEmpty()) return null

    var numStr = gate
    if (gate.first().equals('G', ignoreCase = true)) {
        numStr = gate.substring(1)
    }

    val numericPart = numStr.takeWhile { it.isDigit() }
    return numericPart.toIntOrNull()
}

/**
 * A zero time is treated as unknown and falls back to Normal; a 5 hour gap gives PostFlight, while
 * exactly 4 hours stays Normal because the test is strict.
 */
fun determineTaskType(arrivalTime: Long, departureTime: Long): TaskType {
    if (arrivalTime == 0L || departureTime == 0L || departureTime <= arrivalTime) {
        return TaskType.Normal
    }

    val duration = departureTime - arrivalTime
    val fourHoursInMillis = 4 * 60 * 60 * 1000L

    return if (duration > fourHoursInMillis) {
        TaskType.PostFlight
    } else {
        TaskType.Normal
    }
}

/**
 * Arrival window is 15 minutes either side of arrival; departure window is the 20 minutes up to
 * departure; Normal gets both, the other types get one.
 */
fun getCoreTimeBlocks(task: AircraftTask): List<Pair<Long, Long>> {
    val arrivalPass = 15 * 60 * 1000L
    val departurePass = 20 * 60 * 1000L

    return when (task.taskType) {
        TaskType.Normal -> {
            listOf(
                (task.arrivalTime - arrivalPass) to (task.arrivalTime + arrivalPass),
                (task.departureTime - departurePass) to task.departureTime
            )
        }
        TaskType.PostFlight -> listOf((task.arrivalTime - arrivalPass) to (task.arrivalTime + arrivalPass))
        TaskType.PreFlight -> listOf((task.departureTime - departurePass) to task.departureTime)
        TaskType.PickUp -> listOf((task.arrivalTime - arrivalPass) to (task.arrivalTime + arrivalPass))
        TaskType.SendOff -> listOf((task.departureTime - departurePass) to task.departureTime)
    }
}

/**
 * Unlike the core blocks, Normal becomes one span from 15 minutes before arrival to departure,
 * covering the whole ground time.
 */
fun getEffectiveTimeRange(task: AircraftTask): Pair<Long, Long> {
    val arrivalPass = 15 * 60 * 1000L
    val departurePass = 20 * 60 * 1000L

    return when (task.taskType) {
        TaskType.Normal -> (task.arrivalTime - arrivalPass) to task.departureTime
        TaskType.PostFlight -> (task.arrivalTime - arrivalPass) to (task.arrivalTime + arrivalPass)
        TaskType.PreFlight -> (task.departureTime - departurePass) to task.departureTime
        TaskType.PickUp -> (task.arrivalTime - arrivalPass) to (task.arrivalTime + arrivalPass)
        TaskType.SendOff -> (task.departureTime - departurePass) to task.departureTime
    }
}

/**
 * Check order matters: a Pre/PostFlight pair on the same aircraft conflicts before any gate or
 * time test is reached.
 */
fun checkConflict(task: AircraftTask, otherTask: AircraftTask, isRadicalMode: Boolean = false): Boolean {
    if (task.id == otherTask.id) return false

    if (task.ignoreTimeConflict || otherTask.ignoreTimeConflict) {
        return false
    }

    // Dashes, underscores and case are ignored, so "ab-12" and "AB_12" count as the same aircraft.
    val formattedNumber1 = task.aircraftNumber.replace("-", "").replace("_", "").uppercase()
    val formattedNumber2 = otherTask.aircraftNumber.replace("-", "").replace("_", "").uppercase()

    if (formattedNumber1 == formattedNumber2) {
        val isConflictingPair =
            (task.taskType == TaskType.PreFlight && otherTask.taskType == TaskType.PostFlight) ||
                    (task.taskType == TaskType.PostFlight && otherTask.taskType == TaskType.PreFlight)
        if (isConflictingPair) {
            return true
        }
    }

    // Tasks at the same non-blank gate never conflict, whatever their times.
    if (task.gate.isNotBlank() && task.gate == otherTask.gate) {
        return false
    }
    // Adjacent gates only conflict when their core time blocks overlap
    if (isRadicalMode && task.gate.isNotBlank() && otherTask.gate.isNotBlank()) {
        val gate1 = parseGateNumber(task.gate)
        val gate2 = parseGateNumber(otherTask.gate)

        // For example, G5 and G6 are adjacent; when they are adjacent, only overlapping core
        // blocks let the check fall through to the full-range test.
        if (gate1 != null && gate2 != null && abs(gate1 - gate2) == 1) {
            val mustFollowGoAroundRule = getCoreTimeBlocks(task).any { block1 ->
                getCoreTimeBlocks(otherTask).any { block2 ->
                    isTimeConflict(block1.first, block1.second, block2.first, block2.second)
                }
            }

            if (!mustFollowGoAroundRule) {
                return false
            }
        }
    }

    val (start1, end1) = getEffectiveTimeRange(task)
    val (start2, end2) = getEffectiveTimeRange(otherTask)

    if (isTimeConflict(start1, end1, start2, end2)) {
        // Overlapping PostFlight tasks are allowed together.
        if (task.taskType == TaskType.PostFlight && otherTask.taskType == TaskType.PostFlight) {
            return false
        }
        return true
    }
    return false
}

fun doesTaskConflictWithMechanicSchedule(newTask: AircraftTask, mechanicSchedule: List<AircraftTask>, isRadicalMode: Boolean = false): Boolean {
    if (mechanicSchedule.isEmpty()) return false

    return mechanicSchedule.any { existingTask ->
        checkConflict(newTask, existingTask, isRadicalMode)
    }
}

/**
 * Ranges are half-open, so 10–20 and 20–30 touch without conflicting.
 */
fun isTimeConflict(task1StartTime: Long, task1EndTime: Long, task2StartTime: Long, task2EndTime: Long): Boolean {
    return task1StartTime < task2EndTime && task2StartTime < task1EndTime
}
