/*
 * Tests findOptimalAssignment with two mechanics, A and B, and fixed tasks that already name a
 * mechanic. The solution must keep the workload difference within the limit and never give one
 * mechanic overlapping tasks. Only mechanics in the list passed in may get tasks. The assignments
 * map holds only newly placed tasks under each mechanic id, and tasks that fit nowhere come back
 * in unassignedTasks.
 */
package com.alsalin.FlightScheduler.util

import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskOptimizerTest {
    private val h = 3_600_000L
    private val a = Mechanic("A", "A")
    private val b = Mechanic("B", "B")

    /**
     * The default stay is five hours, and any stay over four hours makes the task PostFlight, so
     * most tasks here are PostFlight.
     */
    private fun task(id: String, gate: String, arr: Long, dep: Long = arr + 5 * h, mech: String? = null) =
        AircraftTask(id = id, aircraftNumber = "B-$id", arrivalTime = arr, departureTime = dep, gate = gate,
            assignedMechanicId = mech, taskType = if (dep - arr > 4 * h) TaskType.PostFlight else TaskType.Normal)

    @Test
    fun loadStaysWithinTheAllowedDifference() {
        // The same-gate bonus favours A, but A would end two tasks ahead of B.
        val fixed = task("f", "5", 2 * h, mech = "A")
        // Counting the fixed task, giving t to A makes the counts 2 and 0, a difference of 2 above
        // the limit of 1. Giving it to B makes 1 and 1.
        val solution = findOptimalAssignment(listOf(task("t", "5", 4 * h)), listOf(fixed), listOf(a, b), maxAllowedWorkloadDiff = 1)!!
        assertEquals(listOf("t"), solution.assignments["B"]!!.map { it.id })
    }

    @Test
    fun overlappingTasksNeverShareAMechanic() {
        val fixed = task("f", "1", 10 * h, 12 * h, mech = "A")
        // x and y both run 10:30 to 11:30, overlapping each other and A's fixed task from 10:00 to
        // 12:00, so B can take only one of them.
        val x = task("x", "10", 10 * h + h / 2, 11 * h + h / 2)
        val y = task("y", "20", 10 * h + h / 2, 11 * h + h / 2)
        val solution = findOptimalAssignment(listOf(x, y), listOf(fixed), listOf(a, b))!!
        assertEquals(1, solution.assignments["B"]!!.size)
        assertTrue("A holds an overlapping fixed task, which is not returned", solution.assignments["A"]!!.isEmpty())
        assertEquals(1, solution.unassignedTasks.size)
        // A placed task comes back with assignedMechanicId set to the mechanic it went to.
        assertEquals("B", solution.assignments["B"]!![0].assignedMechanicId)
    }

    @Test
    fun onlyTheMechanicsPassedInGetTasks() {
        // The caller (FlightMechanicViewModel.autoAssignTasks) drops special mechanics from the list but
        // still passes their tasks as fixed; the next task at their gate must not go to them.
        val special = task("s", "5", 10 * h, mech = "S")
        // S holds gate 5 from 10:00, and n arrives there at 12:00. S is missing from the list, so
        // n must go to A or B.
        val solution = findOptimalAssignment(listOf(task("n", "5", 12 * h)), listOf(special), listOf(a, b))!!
        assertTrue(solution.assignments["S"].orEmpty().isEmpty())
        assertEquals(1, solution.assignments.values.sumOf { it.size })
    }
}
