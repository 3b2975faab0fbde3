/*
 * Exercises the failure branches of parseFlightScheduleJson, parseApiResponse and the
 * toAircraftTask conversions of ScrapedFlight and ParsedFlight, plus the normalisation applied to
 * the rows that survive. Expected epoch millis come from at, which reads a date-time string in the
 * Asia/Shanghai zone rather than the machine's default. Each test feeds hand-written JSON or row
 * fields and compares ids, gates, formatted time strings, task types and millis.
 */
package com.alsalin.FlightScheduler.ui

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsalin.FlightScheduler.model.TaskType
import com.google.gson.JsonSyntaxException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The error branches of the import parsers; the screens' happy paths are in ImportTest. */
@RunWith(AndroidJUnit4::class)
class ParsersTest {
    /**
     * SimpleDateFormat.parse is nullable in Kotlin, hence the !!.
     */
    private fun at(dateTime: String): Long =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.parse(dateTime)!!.time

    @Test
    fun scrapedRowsJson_brokenJsonGivesNoRows_rowsWithoutGateDropped_sameFlightSameId() {
        // Truncated JSON and non-JSON input both yield an empty list rather than an exception.
        assertTrue(parseFlightScheduleJson("[{\"tailNumber\":").isEmpty())
        assertTrue(parseFlightScheduleJson("<html>").isEmpty())
        val rows = parseFlightScheduleJson(
            """[{"tailNumber":"b-1234","flightNumber":"cz 3101","flightDate":"2030/5/1","departureAirport":"北京","gate":" 12 "},
               {"tailNumber":"B-2","gate":"--"},{"tailNumber":"B-3","gate":" "}]"""
        )
        // The id joins the tail, the flight, the date digits and the airport: "b-1234" becomes
        // "B1234" and "cz 3101" becomes "CZ3101". The gate " 12 " is trimmed, and the rows whose
        // gate is "--" or blank are dropped.
        assertEquals(listOf("B1234_CZ3101_20300501_北京" to "12"), rows.map { it.id to it.gate })
    }

    @Test
    fun apiResponse_brokenJsonOrUnknownShellThrows_rowsReadFromTheShell() {
        // Unlike the scraped-rows parser, this one throws: a JsonSyntaxException for broken JSON.
        assertThrows(JsonSyntaxException::class.java) { parseApiResponse("{\"rows\": [") }
        // A body with neither a data nor a rows array gives an IllegalStateException.
        assertThrows(IllegalStateException::class.java) { parseApiResponse("{\"total\": 0}") }
        val std = at("2030-05-01 08:30")
        val flights = parseApiResponse(
            """{"data":[{"flgnum":"CZ3101","reg":"B-1234","flgfr":"北京","std":$std,"eta":${at("2030-05-01 10:45")},
               "standno":"12","newtime":${at("2030-05-01 12:30")},"task":"每日"},{"flgnum":"CZ9","reg":"B-9","standno":"--","std":$std}]}"""
        )
        // The CZ9 row has "--" as its stand, so only one flight is left.
        val f = flights.single()
        // std 08:30 and eta 10:45 form "08:30/10:45", and newtime becomes the next departure.
        assertEquals(listOf("2030-05-01", "08:30/10:45", "12:30"), listOf(f.flightDate, f.etdEta, f.nextDeparture))
        val task = f.toAircraftTask()!!
        // The task's arrival is the eta, 10:45, and its departure is newtime, 12:30.
        assertEquals(Triple(TaskType.PostFlight, at("2030-05-01 10:45"), at("2030-05-01 12:30")), Triple(task.taskType, task.arrivalTime, task.departureTime))
        // A timestamp of 0 is a missing one: the date and times come from the next ones given.
        val zeros = parseApiResponse("""{"rows":[{"reg":"B-1","standno":"1","std":0,"atd":0,"etd":$std,"sta":${at("2030-05-01 10:45")}}]}""").single()
        assertEquals("2030-05-01" to "08:30/10:45", zeros.flightDate to zeros.etdEta)
    }

    @Test
    fun scrapedFlight_badDateOrMissingTimesGiveNoTask_noNextDepartureStays4h30() {
        // Builds a row with valid defaults so that each call below changes one field.
        fun flight(date: String, etdEta: String = "0830/1045", next: String = "1230", tail: String = "B-1") =
            ScrapedFlight("id", tail, "A320", "CZ1", "北京", "上海", date, etdEta, next, "12", "")
        // A dot-separated date is rejected.
        assertNull(flight("2030.05.01").toAircraftTask())
        // Month 13 is rejected.
        assertNull(flight("2030-13-01").toAircraftTask())
        // A time string with no arrival half gives no task.
        assertNull(flight("2030-05-01", etdEta = "0830").toAircraftTask())
        // The tail 未知 gives no task.
        assertNull(flight("2030-05-01", tail = "未知").toAircraftTask())
        // The two-digit-year form is accepted. An empty next departure puts departure 4h30 after
        // arrival: 10:45 + 4:30 = 15:15.
        val task = flight("30/05/01", next = "").toAircraftTask()!!
        assertEquals(at("2030-05-01 10:45") to at("2030-05-01 15:15"), task.arrivalTime to task.departureTime)
    }

    @Test
    fun clipboardRow_badDateGivesNoTask_overnightStayEndsNextDay() {
        fun row(date: String, times: String, next: String) = ParsedFlight(
            originalLine = "", tailNumber = "B1", flightNumber = "CZ1", aircraftType = "", departureAirport = "北京",
            flightDate = date, etdEtaFull = times, nextDeparture = next, gate = "1"
        )
        // As with scraped rows, a dot-separated date gives no task.
        assertNull(row("2030.05.01", "0830/1045", "1230").toAircraftTask())
        // 06:00 is earlier than the 22:00 arrival, so the departure moves to the next day, eight
        // hours later.
        val task = row("2030-05-01", "2030/2200", "0600").toAircraftTask()!!
        assertEquals(Triple(TaskType.PostFlight, at("2030-05-01 22:00"), at("2030-05-02 06:00")), Triple(task.taskType, task.arrivalTime, task.departureTime))
    }
}
