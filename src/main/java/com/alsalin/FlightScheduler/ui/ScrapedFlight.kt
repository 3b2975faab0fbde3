/*
 * Turns one scraped flight row into an AircraftTask maintenance window, or into null when the row
 * can't be used. Gson fills the annotated fields by their JSON keys. toAircraftTask normalizes the
 * date and parses the etdEta text through the util time helpers in the Beijing time zone. It then
 * picks the window and task type from the departure airport, the next departure and the
 * maintenance text.
 */
package com.alsalin.FlightScheduler.ui

import android.util.Log
import com.google.gson.annotations.SerializedName
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.util.BEIJING_TIME_ZONE
import com.alsalin.FlightScheduler.util.formatTimeInputToHHmm
import com.alsalin.FlightScheduler.util.parseDateTimeInputToTimestamp
import java.util.Calendar

data class ScrapedFlight(
    val id: String,
    @SerializedName("tailNumber") val tailNumber: String,
    @SerializedName("aircraftType") val aircraftType: String,
    @SerializedName("flightNumber") val flightNumber: String,
    @SerializedName("departureAirport") val departureAirport: String,
    @SerializedName("arrivalAirport") val arrivalAirport: String,
    @SerializedName("flightDate") val flightDate: String,
    @SerializedName("etdEta") val etdEta: String,
    @SerializedName("nextDeparture") val nextDeparture: String,
    @SerializedName("gate") val gate: String,
    @SerializedName("maintenanceTask") val maintenanceTask: String,
    val preciseStatus: String = ""
) {
    /**
     * Returns null for any of these: a blank or "未知" tail number, a blank or unrecognized date, an
     * unformattable time, a zero timestamp from parsing, or an end that is not after the start.
     */
    fun toAircraftTask(): AircraftTask? {
        if (tailNumber.isBlank() || tailNumber == "未知") return null
        if (flightDate.isBlank()) return null

        // Slashes become dashes, so "2024/03/01" and "2024-03-01" match the same patterns.
        val normalizedDate = flightDate.replace("/", "-")
        val calendar = Calendar.getInstance(BEIJING_TIME_ZONE)
        val currentYear = calendar.get(Calendar.YEAR)

        val finalFlightDate = when {
            normalizedDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> normalizedDate
            normalizedDate.matches(Regex("\\d{2}-\\d{2}-\\d{2}")) -> {
                val yearPrefix = normalizedDate.substring(0, 2).toInt()
                // Two-digit dates are read year first. With currentYear 2024 the cutoff is 44, so
                // "45-03-01" becomes "1945-03-01" and "24-03-01" becomes "2024-03-01".
                val century = if (yearPrefix > currentYear % 100 + 20) "19" else "20"
                "$century$normalizedDate"
            }
            else -> {
                Log.e("ScrapedFlight", "无法识别的航班日期格式: '$flightDate' for $tailNumber")
                return null
            }
        }

        val taskType: TaskType
        val startTime: Long
        val endTime: Long

        // Departures from this airport get a pre-flight window: the two hours before the first
        // time in etdEta. For example, an ETD of 10:00 gives 08:00 to 10:00.
        if (departureAirport == "广州") {
            taskType = TaskType.PreFlight
            // Only the part before "/" is used, and a missing or unformattable time returns null.
            val timeStr = etdEta.split("/").getOrNull(0)?.trim()?.let { formatTimeInputToHHmm(it) } ?: return null
            val etd = parseDateTimeInputToTimestamp(finalFlightDate, timeStr)
            if (etd == 0L) return null
            startTime = etd - 2 * 60 * 60 * 1000
            endTime = etd
        } else {
            // Every other row gets a window that runs from the ETA to the next departure.
            val timeParts = etdEta.split("/")
            val etdStr = formatTimeInputToHHmm(timeParts.getOrNull(0)?.trim() ?: "")
            val etaStr = formatTimeInputToHHmm(timeParts.getOrNull(1)?.trim() ?: "")
            val nextDepStr = formatTimeInputToHHmm(nextDeparture)

            // nextDepStr may be null here, but the ETD and the ETA are both required.
            if (etdStr == null || etaStr == null) return null

            val etdTimestamp = parseDateTimeInputToTimestamp(finalFlightDate, etdStr)
            if (etdTimestamp == 0L) return null
            val etaTimestamp = parseDateTimeInputToTimestamp(finalFlightDate, etaStr, etdTimestamp)
            if (etaTimestamp == 0L) return null

            startTime = etaTimestamp
            if (nextDepStr == null) {
                // With no next departure, the stay defaults to 4h30, so an ETA of 22:00 ends at
                // 02:30.
                endTime = startTime + (4 * 60 + 30) * 60 * 1000
            } else {
                endTime = parseDateTimeInputToTimestamp(finalFlightDate, nextDepStr, startTime)
                if (endTime == 0L) return null
            }

            val startTimeCalendar = Calendar.getInstance(BEIJING_TIME_ZONE)
            startTimeCalendar.timeInMillis = startTime
            val hour = startTimeCalendar.get(Calendar.HOUR_OF_DAY)
            val durationMillis = endTime - startTime

            // 每日/航后检查，或凌晨落地且停场超过4小时，视为航后任务
            val containsDailyOrPostFlight = maintenanceTask.contains("每日") || maintenanceTask.contains("航后")
            // A landing at 01:00 with an end at 07:00 stays 6h, which is over 4h, so it is
            // PostFlight even without those words. The same stay after a 09:00 landing is Normal.
            taskType = if (containsDailyOrPostFlight || (hour in 0..7 && durationMillis > 4 * 60 * 60 * 1000)) {
                TaskType.PostFlight
            } else {
                TaskType.Normal
            }
        }

        // Checks the windows from both branches, such as a next departure that parses to a time
        // before the ETA.
        if (endTime <= startTime) return null

        return AircraftTask(
            id = this.id,
            aircraftNumber = this.tailNumber,
            flightNumber = this.flightNumber,
            arrivalTime = startTime,
            departureTime = endTime,
            gate = this.gate,
            taskType = taskType,
            aircraftType = this.aircraftType,
            preciseStatus = this.preciseStatus
        )
    }
}
