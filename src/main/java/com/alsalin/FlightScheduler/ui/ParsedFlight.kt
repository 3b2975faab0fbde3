/*
 * Turns one parsed schedule line into an aircraft task with a time window, or null when the line
 * had an error or its times can't be read. A flight leaving the Guangzhou literal gets a
 * pre-flight window ending at its departure time. Any other flight gets a transit window from
 * arrival to the next departure, typed by determineTaskType.
 */
package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.util.determineTaskType
import com.alsalin.FlightScheduler.util.formatTimeInputToHHmm
import com.alsalin.FlightScheduler.util.parseDateTimeInputToTimestamp
import java.util.UUID

data class ParsedFlight(
    val id: String = UUID.randomUUID().toString(),
    val originalLine: String,
    val tailNumber: String,
    val flightNumber: String,
    val aircraftType: String,
    val departureAirport: String,
    val flightDate: String,
    val etdEtaFull: String,
    val nextDeparture: String,
    val gate: String,
    var isSelected: Boolean = false,
    val parsingError: String? = null
) {
    fun toAircraftTask(): AircraftTask? {
        // A line that failed parsing never becomes a task.
        if (parsingError != null) return null

        val windowStartMillis: Long
        val windowEndMillis: Long
        val taskType: TaskType

        if (departureAirport == "广州") {
            // PreFlight case: flight departs from Guangzhou
            taskType = TaskType.PreFlight
            
            // Only the departure time before the "/" is used
            val depTimeStr = etdEtaFull.split("/").getOrNull(0)?.trim()
            val standardizedTime = formatTimeInputToHHmm(depTimeStr ?: "")
            
            if (standardizedTime == null) return null
            
            windowEndMillis = parseDateTimeInputToTimestamp(flightDate, standardizedTime)
            // A result of 0L from the timestamp parser counts as a failed parse throughout this
            // method.
            if (windowEndMillis == 0L) return null
            
            // Window opens two hours before departure
            windowStartMillis = windowEndMillis - (2 * 60 * 60 * 1000L)
        } else {
            // Transit flight: arrival time until the next departure
            val depTimeStr = etdEtaFull.split("/").getOrNull(0)?.trim()
            // In etdEtaFull the part before the slash is the departure time and the part after it
            // is the arrival time; a value with no slash has no arrival part, so getOrNull yields
            // null.
            val arrTimeStr = etdEtaFull.split("/").getOrNull(1)?.trim()
            
            val standardizedDep = formatTimeInputToHHmm(depTimeStr ?: "")
            val standardizedArr = formatTimeInputToHHmm(arrTimeStr ?: "")
            val standardizedNextEtd = formatTimeInputToHHmm(nextDeparture)
            
            if (standardizedDep == null) return null
            if (standardizedArr == null) return null
            if (standardizedNextEtd == null) return null
            
            val depTs = parseDateTimeInputToTimestamp(flightDate, standardizedDep)
            if (depTs == 0L) return null

            // Arrival and then next departure are each resolved against the timestamp before them,
            // passed as the third argument.
            windowStartMillis = parseDateTimeInputToTimestamp(flightDate, standardizedArr, depTs)
            if (windowStartMillis == 0L) return null
            
            windowEndMillis = parseDateTimeInputToTimestamp(flightDate, standardizedNextEtd, windowStartMillis)
            if (windowEndMillis == 0L) return null
            
            taskType = determineTaskType(windowStartMillis, windowEndMillis)
        }

        // Rejects empty or inverted windows, for example when the next departure resolves to the
        // same instant as the arrival.
        if (windowEndMillis <= windowStartMillis) return null

        // Stable ID from tail number, flight number, flight date and origin
        val stableId = generateStableId(tailNumber, flightNumber, flightDate, departureAirport)

        // Uses the ID built from the flight fields instead of the random per-instance id.
        return AircraftTask(
            stableId,
            tailNumber,
            flightNumber,
            windowStartMillis,
            windowEndMillis,
            gate,
            null,
            taskType,
            aircraftType = aircraftType
        )
    }
}
