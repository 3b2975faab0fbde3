package com.alsalin.FlightScheduler.util

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * All parsing and formatting here use this zone, so results do not depend on the device's zone.
 */
val BEIJING_TIME_ZONE: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

/**
 * Returns epoch millis, or 0 when the date or time fails to parse. With a reference, a result
 * earlier than it is moved onto the reference day, or the day after. E.g. input 04-30 23:00 with
 * reference 05-01 20:00 gives 05-01 23:00.
 */
fun parseDateTimeInputToTimestamp(
    dateStr: String,
    timeStr: String,
    referenceTimestamp: Long? = null
): Long {
    // "yy" reads a two-digit year as one near today and a longer year as written, so it comes
    // first; "yyyy" would take "24" as the year 24.
    val dateFormatsToTry = listOf(
        SimpleDateFormat("yy-MM-dd", Locale.US).apply { timeZone = BEIJING_TIME_ZONE },
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = BEIJING_TIME_ZONE },
        SimpleDateFormat("yy/MM/dd", Locale.US).apply { timeZone = BEIJING_TIME_ZONE }
    )

    val timeFormatHHmm = SimpleDateFormat("HHmm", Locale.US).apply { timeZone = BEIJING_TIME_ZONE }

    var parsedDate: Date? = null
    val calendar = Calendar.getInstance(BEIJING_TIME_ZONE, Locale.US)

    for (formatter in dateFormatsToTry) {
        try {
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next month or year.
            formatter.isLenient = false
            parsedDate = formatter.parse(dateStr)
            if (parsedDate != null) break // Use the first successfully parsed format
        } catch (_: ParseException) {
            // Continue
        }
    }

    if (parsedDate == null) {
        Log.e("DateTimeUtils", "Failed to parse any date from '$dateStr'")
        // 0 is the failure value; the formatters below show it as "N/A" or an empty string.
        return 0L
    }

    try {
        val parsedTime = timeFormatHHmm.parse(timeStr.replace(":", "")) // Assume HHmm
        calendar.time = parsedDate
        val timeCalendar = Calendar.getInstance(BEIJING_TIME_ZONE, Locale.US)
        timeCalendar.time = parsedTime

        calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY))
        calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE))
        // Seconds and millis are cleared so the same input always yields the same timestamp.
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        var resultTimestamp = calendar.timeInMillis

        if (referenceTimestamp != null && resultTimestamp < referenceTimestamp) {
            val refCalendar = Calendar.getInstance(BEIJING_TIME_ZONE).apply {
                timeInMillis = referenceTimestamp
            }

            if (resultTimestamp < referenceTimestamp) {
                val inputDateCal =
                    Calendar.getInstance(BEIJING_TIME_ZONE).apply { this.timeInMillis = resultTimestamp }

                // Input day is not after the reference day, or lies in an earlier year
                if (inputDateCal.get(Calendar.DAY_OF_YEAR) <= refCalendar.get(Calendar.DAY_OF_YEAR) ||
                    inputDateCal.get(Calendar.YEAR) < refCalendar.get(Calendar.YEAR)
                ) {
                    // Set the date part to the reference date's date, keeping the HH:mm from input
                    calendar.timeInMillis =
                        referenceTimestamp // Start with the reference day's timestamp
                    calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY))
                    calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE))
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)

                    // If even after adjusting to the reference day, it's still before or equal (e.g. input time is early on reference day)
                    if (calendar.timeInMillis <= referenceTimestamp) {
                        // E.g. input 05-01 06:00 with reference 05-01 20:00 becomes 05-02 06:00,
                        // which is after the reference.
                        calendar.add(Calendar.DAY_OF_YEAR, 1) // Move to the next day
                        Log.d(
                            "DateTimeUtils",
                            "Adjusted time for '$dateStr $timeStr' (from ${resultTimestamp}) by +1 day based on reference $referenceTimestamp."
                        )
                    }
                    resultTimestamp = calendar.timeInMillis
                }
            }
        }

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        formatter.timeZone = BEIJING_TIME_ZONE
        Log.d(
            "DateTimeUtils",
            "Final combined timestamp for '$dateStr $timeStr' (BJT): ${formatter.format(Date(resultTimestamp))} (Epoch: $resultTimestamp)"
        )
        return resultTimestamp

    } catch (e: ParseException) {
        Log.e("DateTimeUtils", "Failed to parse time from '$timeStr': ${e.message}", e)
        return 0L
    }
}

fun formatTimestampToDateTimeString(timestamp: Long): String {
    // 0 marks an unset or unparsed timestamp.
    if (timestamp == 0L) return "N/A"
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    formatter.timeZone = BEIJING_TIME_ZONE
    return formatter.format(Date(timestamp))
}

fun formatTimestampToDateString(timestamp: Long): String {
    if (timestamp == 0L) return ""
    val formatter = SimpleDateFormat("yy/MM/dd", Locale.US) // Consistent date format for DateInputs
    formatter.timeZone = BEIJING_TIME_ZONE
    return formatter.format(Date(timestamp))
}

fun formatTimestampToTimeString(timestamp: Long): String {
    if (timestamp == 0L) return ""
    val formatter = SimpleDateFormat("HHmm", Locale.US)
    formatter.timeZone = BEIJING_TIME_ZONE
    return formatter.format(Date(timestamp))
}

fun formatTimeInputToHHmm(timeStr: String): String? {
    val cleaned = timeStr.replace(":", "").trim()
    // Only the length is checked, and the digits are not. "8" and "12345" return null.
    return when (cleaned.length) {
        4 -> cleaned // HHmm
        3 -> "0$cleaned" // Hmm -> 0Hmm (e.g. 930 -> 0930)
        2 -> "${cleaned}00" // HH -> HH00
        else -> null // Invalid format
    }
}

/**
 * Epoch millis for a date and an HHmm time as the monitoring settings fields hold them; the inverse
 * of formatTimestampToDateString / formatTimestampToTimeString (Beijing time). 0 when either part
 * fails to parse, which the settings read as an open bound.
 */
fun parseUtcTimestamp(date: String, time: String): Long = parseDateTimeInputToTimestamp(date, time)
