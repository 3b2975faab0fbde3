/*
 * Orders aircraft tasks by ascending arrivalTime, so earlier arrivals sort first.
 */
package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.AircraftTask

internal class ArrivalTimeComparator : Comparator<AircraftTask> {
    override fun compare(a: AircraftTask, b: AircraftTask) = compareValues(a.arrivalTime, b.arrivalTime)
}
