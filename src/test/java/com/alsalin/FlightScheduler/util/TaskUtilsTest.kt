/*
 * Pins down the conflict helpers: half-open time ranges, the window each task type occupies, the
 * task type taken from ground time, gate-number parsing, and the pairwise rules of checkConflict
 * with and without radical mode. Times are milliseconds built from minute and hour units, so 10 *
 * h is 10:00 on the epoch day.
 */
package com.alsalin.FlightScheduler.util

import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.TaskType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskUtilsTest {
    private val min = 60_000L
    private val h = 60 * min

    private fun task(id: String, gate: String, arr: Long, dep: Long, type: TaskType = TaskType.Normal, plane: String = "B-$id") =
        AircraftTask(id = id, aircraftNumber = plane, arrivalTime = arr, departureTime = dep, gate = gate, taskType = type)

    @Test
    fun timeRangesAreHalfOpenAndFollowTheTaskType() {
        // [0,20) and [10,30) share 10 to 20, while [0,20) and [20,40) share no instant.
        assertTrue(isTimeConflict(0, 20, 10, 30))
        assertFalse("touching ranges", isTimeConflict(0, 20, 20, 40))

        val t = task("1", "5", 10 * h, 12 * h)
        // A Normal task spans from 15 minutes before arrival to departure, here 9:45 to 12:00.
        assertEquals(10 * h - 15 * min to 12 * h, getEffectiveTimeRange(t))
        // A PostFlight task covers only 15 minutes either side of arrival.
        assertEquals(10 * h - 15 * min to 10 * h + 15 * min, getEffectiveTimeRange(t.copy(taskType = TaskType.PostFlight)))
        // A PreFlight task covers only the last 20 minutes before departure.
        assertEquals(12 * h - 20 * min to 12 * h, getEffectiveTimeRange(t.copy(taskType = TaskType.PreFlight)))
    }

    @Test
    fun taskTypeFromGroundTime() {
        // Four hours and one minute on the ground is over the four-hour limit.
        assertEquals(TaskType.PostFlight, determineTaskType(h, 5 * h + min))
        assertEquals("exactly four hours", TaskType.Normal, determineTaskType(h, 5 * h))
        assertEquals("missing arrival", TaskType.Normal, determineTaskType(0, 9 * h))
    }

    @Test
    fun gateNumberIsTheLeadingDigitsAfterAnOptionalG() {
        // The G matches in either case and letters after the digits are dropped. A leading letter
        // other than G gives null.
        assertEquals(12, parseGateNumber("g12A"))
        assertNull(parseGateNumber("A3"))
        assertNull(parseGateNumber(""))
    }

    @Test
    fun conflictRules() {
        val a = task("a", "1", 10 * h, 12 * h)
        val overlapping = task("b", "9", 11 * h, 13 * h)
        // a runs 10:00 to 12:00 at gate 1 and b runs 11:00 to 13:00 at gate 9, so their times
        // overlap at different gates.
        assertTrue(checkConflict(a, overlapping))
        assertFalse("same task", checkConflict(a, overlapping.copy(id = "a")))
        assertFalse("after a", checkConflict(a, task("c", "9", 13 * h, 14 * h)))
        assertFalse("same gate", checkConflict(a, overlapping.copy(gate = "1")))
        assertFalse("ignore flag", checkConflict(a, overlapping.copy(ignoreTimeConflict = true)))
        val post = task("p", "1", 10 * h, 20 * h, TaskType.PostFlight)
        // Both arrival windows are 9:45 to 10:15, so the times coincide, yet two post-flights
        // never conflict.
        assertFalse("two post-flights", checkConflict(post, post.copy(id = "q", gate = "9")))

        // Same aircraft (ignoring '-' and case): pre- and post-flight always conflict, even apart in time and at one gate.
        val pre = task("r", "1", 30 * h, 31 * h, TaskType.PreFlight, plane = "b1234")
        assertTrue(checkConflict(post.copy(aircraftNumber = "B-1234"), pre))

        // Radical mode: adjacent gates whose core blocks (arrival ±15 min, last 20 min) don't overlap are compatible.
        val adjacent = task("d", "2", 11 * h, 20 * h, TaskType.PostFlight)
        // Without radical mode, a's window of 9:45 to 12:00 contains the post-flight window of
        // 10:45 to 11:15.
        assertTrue(checkConflict(a, adjacent))
        // a's core blocks are 9:45 to 10:15 and 11:40 to 12:00. Neither meets 10:45 to 11:15.
        assertFalse(checkConflict(a, adjacent, isRadicalMode = true))
        // Arriving at 12:00 makes the window 11:45 to 12:15, which meets a's last 20 minutes.
        assertTrue(checkConflict(a, adjacent.copy(arrivalTime = 12 * h), isRadicalMode = true))

        // One conflicting entry is enough: overlapping clashes with a, even though post does not.
        assertTrue(doesTaskConflictWithMechanicSchedule(a, listOf(post, overlapping)))
        // post shares gate 1 with a, so it does not clash even though their times overlap.
        assertFalse(doesTaskConflictWithMechanicSchedule(a, listOf(post)))
    }
}
