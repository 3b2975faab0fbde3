package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.AircraftTask

import kotlin.comparisons.compareValues

/**
 * Sorts ascending by arrivalTime; compareValues ranks a null before any value.
 */
class ArrivalTimeComparator : Comparator<AircraftTask> {
	override fun compare(
		a: AircraftTask,
		b: AircraftTask
	): Int = compareValues(a.arrivalTime, b.arrivalTime)
}
