/*
 * Checks the date-time input parsers. A date or time that cannot be read gives 0 from
 * parseDateTimeInputToTimestamp and null from formatTimeInputToHHmm. Valid input is read as
 * Beijing time (UTC+8), and a result that falls before the optional reference instant is pushed to
 * a later day.
 */
package com.alsalin.FlightScheduler.util

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

// Robolectric only for android.util.Log, which the parser calls.
@RunWith(AndroidJUnit4::class)
class DateTimeUtilsTest {
    @Test
    fun badInputGivesZeroOrNull() {
        assertEquals(0L, parseDateTimeInputToTimestamp("tomorrow", "1030"))
        assertEquals("month 13 is not rolled over", 0L, parseDateTimeInputToTimestamp("2024-13-01", "1030"))
        // A time that is not digits also gives 0, even when the date is valid.
        assertEquals(0L, parseDateTimeInputToTimestamp("2024-05-01", "ab"))
        assertNull(formatTimeInputToHHmm("8"))
        // Five digits is too long for HHmm, just as one digit is too short.
        assertNull(formatTimeInputToHHmm("12345"))
    }

    @Test
    fun parsesBeijingTimeAndMovesPastTheReference() {
        // 1714530600 s is 2024-05-01 02:30 UTC, which is 10:30 at UTC+8, so the input is taken as
        // Beijing time and not UTC.
        assertEquals(1714530600_000L, parseDateTimeInputToTimestamp("2024-05-01", "10:30"))
        assertEquals("a two-digit year with dashes", 1714530600_000L, parseDateTimeInputToTimestamp("24-05-01", "10:30"))
        // 24/05/01 06:00 with reference 05-01 20:00 becomes 05-02 06:00.
        assertEquals(1714600800_000L, parseDateTimeInputToTimestamp("24/05/01", "0600", 1714564800_000L))
        assertEquals("0930", formatTimeInputToHHmm("9:30"))
        // An hour on its own gets zero minutes, giving "1200".
        assertEquals("1200", formatTimeInputToHHmm("12"))
    }
}
