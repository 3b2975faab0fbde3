/*
 * Robolectric tests for FlightMechanicViewModel covering mechanics and task editing, import
 * merging, auto-assignment with its workload dialog and undo, manual assignment conflicts,
 * post-flight copying, monitoring refreshes, landing-monitor modes, persistence and intent
 * navigation. Each test builds a fresh view model over AppStateRepository on the test application
 * context. Many changes reach uiState through the main looper, so tests call idle() before reading
 * state. Tasks are built by task() from whole-hour offsets against one fixed base time, which
 * keeps overlaps easy to read.
 */
package com.alsalin.FlightScheduler.ui

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.ChangeType
import com.alsalin.FlightScheduler.model.LandingMonitorMode
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FlightMechanicViewModelTest {
    /**
     * Shared application context; every AppStateRepository built from it reads the same storage,
     * which stateKeptAcrossNewViewModelOnSameStorage relies on.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One hour in milliseconds, for the hour offsets in task().
     */
    private val hour = 3_600_000L
    private val base = 1_900_000_000_000L // far from now, so no missing-schedule alert

    private fun newVm(): FlightMechanicViewModel =
        FlightMechanicViewModelFactory(AppStateRepository(context)).create(FlightMechanicViewModel::class.java)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun FlightMechanicViewModel.state() = uiState.value

    /**
     * Arrival and departure are whole hours after base; for example arrH = 1 and depH = 3 give
     * base + 3,600,000 and base + 10,800,000. Passing mech makes the task land in assignedTasks
     * once added.
     */
    private fun task(id: String, tail: String, arrH: Int, depH: Int, gate: String, flight: String? = null,
                     type: TaskType = TaskType.Normal, mech: String? = null) =
        AircraftTask(id, tail, flight, base + arrH * hour, base + depH * hour, gate, mech, type)

    /**
     * Adds a mechanic and returns the last one with that name, so a repeated name yields the
     * newest entry with its generated id.
     */
    private fun FlightMechanicViewModel.mechanic(name: String): Mechanic {
        addMechanic(name, context); idle()
        return state().mechanics.last { it.name == name }
    }

    @Test
    fun mechanicsAddedEditedAndRemoved_tasksGoBack() {
        val vm = newVm()
        val a = vm.mechanic("Li")
        // A blank name adds no mechanic; the assertion below finds only Wang.
        vm.addMechanic("  ", context)
        // Updating by the copied id renames the same mechanic, and tasks keep pointing at that id.
        vm.updateMechanic(a.copy(name = "Wang"))
        vm.addUnassignedTask(task("t1", "B-1", 1, 2, "G1", mech = a.id)); idle()
        assertEquals(listOf("Wang"), vm.state().mechanics.map { it.name })
        assertEquals(listOf("t1"), vm.state().assignedTasks.map { it.id })

        // Removing a mechanic sends its tasks back to the unassigned list with their mechanic
        // cleared.
        vm.removeMechanic(a.copy(name = "Wang")); idle()
        assertTrue(vm.state().mechanics.isEmpty())
        assertTrue(vm.state().assignedTasks.isEmpty())
        assertEquals(listOf("t1" to null), vm.state().unassignedTasks.map { it.id to it.assignedMechanicId })
    }

    @Test
    fun tasksAddedUpdatedAndDeleted() {
        val vm = newVm()
        val t1 = task("t1", "B-1", 1, 2, "G1")
        vm.addUnassignedTask(t1)
        vm.addUnassignedTask(task("t2", "B-2", 3, 4, "G2"))
        vm.updateTask(t1.copy(gate = "G9")); idle()
        // updateTask replaces t1 where it stood, so the list keeps its order with the new gate
        // first.
        assertEquals(listOf("G9", "G2"), vm.state().unassignedTasks.map { it.gate })

        vm.deleteTask(t1); idle()
        assertEquals(listOf("t2"), vm.state().unassignedTasks.map { it.id })
    }

    @Test
    fun importedTasksMergeIntoExistingOnesAndAddTheRest() {
        val vm = newVm()
        val a = vm.mechanic("Li")
        vm.addUnassignedTask(task("old", "B-1", 1, 2, "G1", flight = "CZ1", mech = a.id))
        vm.addUnassignedTask(task("post", "B-7", 20, 30, "G3", flight = "CZ7", type = TaskType.PostFlight))
        vm.addUnassignedTask(task("pre", "B-7", 40, 42, "G3", flight = "CZ7", type = TaskType.PreFlight))
        // Imported rows are matched against existing tasks. A match keeps the old task's id and
        // mechanic but takes the new gate and times; rows with no match are appended.
        vm.handleImportedTasks(listOf(
            task("x1", "B-1", 5, 6, "G4", flight = "CZ1"),            // same flight number
            task("x2", "B-7", 50, 52, "G8", flight = "CZ8", type = TaskType.PreFlight), // tied through the post-flight
            task("x3", "B-3", 1, 2, "G2", flight = "CZ3")             // new
        ), context); idle()

        val s = vm.state()
        val merged = s.assignedTasks.single()
        // The merged task is still "old", still held by Li, but now has gate G4 and arrival base +
        // 5 h from x1.
        assertEquals(listOf("old", a.id, "G4", base + 5 * hour), listOf(merged.id, merged.assignedMechanicId, merged.gate, merged.arrivalTime))
        // x2 has a different flight number but the same tail as the post-flight "post", and it
        // updates the pre-flight "pre" rather than being added.
        assertEquals("G8", s.unassignedTasks.single { it.id == "pre" }.gate)
        assertEquals(listOf("post", "pre", "x3"), s.unassignedTasks.map { it.id })
    }

    @Test
    fun autoAssignThenUndo() {
        val vm = newVm()
        val a = vm.mechanic("A"); val b = vm.mechanic("B")
        vm.addUnassignedTask(task("t1", "B-1", 1, 3, "G1"))
        vm.addUnassignedTask(task("t2", "B-2", 1, 3, "G9"))
        // An excluded task is left out of the assignment but kept, so it can still be restored.
        vm.addUnassignedTask(task("t3", "B-3", 1, 3, "G5")); idle()
        // The second argument is null here; t3 is the last unassigned task at this point.
        vm.toggleTaskIgnore(vm.state().unassignedTasks.last(), null); idle()

        vm.autoAssignTasks(); idle()
        val s = vm.state()
        // Both mechanics are free and t1 and t2 share one time window, so each mechanic takes one
        // of them. The ignored t3 is listed among the conflicting tasks.
        assertTrue(s.unassignedTasks.isEmpty() && s.isUndoEnabled)
        assertEquals(listOf("t3"), s.conflictingTasks.filter { it.isIgnored }.map { it.id })
        assertEquals(setOf(a.id, b.id), s.assignedTasks.map { it.assignedMechanicId }.toSet())
        assertEquals(setOf("t1", "t2"), s.newlyAssignedTaskIds)

        // Undo puts all three tasks back in their first order and leaves nothing further to undo.
        vm.undoLastAssignment(context); idle()
        assertEquals(listOf("t1", "t2", "t3"), vm.state().unassignedTasks.map { it.id })
        assertTrue(vm.state().assignedTasks.isEmpty())
        assertFalse(vm.state().isUndoEnabled)
    }

    @Test
    fun workloadGapChoice_confirmTakesAllTasks_cancelKeepsBalance() {
        val vm = newVm()
        val a = vm.mechanic("A"); val b = vm.mechanic("B")
        // B holds a long task that clashes with all three new ones; A can take them all (same gate),
        // but a third task would put A two ahead of B.
        vm.addUnassignedTask(task("fixed", "B-9", 0, 10, "G1", mech = b.id))
        listOf(1, 4, 7).forEach { vm.addUnassignedTask(task("t$it", "B-$it", it, it + 1, "G5")) }
        idle()

        vm.autoAssignTasks(); idle()
        var s = vm.state()
        assertTrue(s.showWorkloadDiffConfirmDialog)
        // The dialog reports the largest load (A at 3), the smallest (B at 1) and the one task
        // that goes past balance.
        assertEquals(listOf(3, 1, 1), listOf(s.workloadDiffDialogMaxTasks, s.workloadDiffDialogMinTasks, s.workloadDiffDialogAdditionalTasksCount))
        vm.confirmWorkloadDiffAssignment(); idle()
        s = vm.state()
        assertFalse(s.showWorkloadDiffConfirmDialog)
        // Confirming gives A all three tasks and leaves no conflicts.
        assertEquals(3, s.assignedTasks.count { it.assignedMechanicId == a.id })
        assertTrue(s.conflictingTasks.isEmpty())

        // Undo restores the three tasks so the same choice can be offered again, this time to be
        // cancelled.
        vm.undoLastAssignment(context)
        vm.autoAssignTasks(); idle()
        assertTrue(vm.state().showWorkloadDiffConfirmDialog)
        vm.cancelWorkloadDiffAssignment(); idle()
        s = vm.state()
        assertFalse(s.showWorkloadDiffConfirmDialog)
        // Cancelling stops A at two tasks; the third is left as the only conflicting task.
        assertEquals(2, s.assignedTasks.count { it.assignedMechanicId == a.id })
        assertEquals(1, s.conflictingTasks.size)
    }

    @Test
    fun manualAssignmentRefusedOnTimeConflictThenForced() {
        val vm = newVm()
        val a = vm.mechanic("Li")
        vm.addUnassignedTask(task("busy", "B-1", 0, 2, "G1", mech = a.id))
        val t = task("t", "B-2", 1, 3, "G7")
        vm.addUnassignedTask(t); idle()

        // busy (0–2 h) overlaps t (1–3 h) for the same mechanic, so a non-forced assignment
        // returns a message starting "CONFLICT_TIME:" and leaves t unassigned.
        val refused = vm.handleTaskAssignment(t, setOf(a.id), isNowMultiPerson = false)
        idle()
        assertTrue(refused, refused!!.startsWith("CONFLICT_TIME:"))
        assertEquals(listOf("t"), vm.state().unassignedTasks.map { it.id })

        // Forcing skips the time check and returns null for success.
        assertNull(vm.handleTaskAssignment(t, setOf(a.id), isNowMultiPerson = false, isForced = true))
        idle()
        assertTrue(vm.state().unassignedTasks.isEmpty())
        assertEquals(a.id, vm.state().assignedTasks.single { it.id == "t" }.assignedMechanicId)
    }

    @Test
    fun unassignSelectedTasksMovesOnlyTheSelection() {
        val vm = newVm()
        val a = vm.mechanic("Li")
        vm.addUnassignedTask(task("t1", "B-1", 1, 2, "G1", mech = a.id))
        vm.addUnassignedTask(task("t2", "B-2", 3, 4, "G2", mech = a.id))
        vm.onSelectedTaskIdsChange(setOf("t2"))
        // Only the selected t2 loses its mechanic, and the selection is cleared afterwards.
        vm.unassignSelectedTasks(context); idle()

        val s = vm.state()
        assertEquals(listOf("t1"), s.assignedTasks.map { it.id })
        assertEquals(listOf("t2" to null), s.unassignedTasks.map { it.id to it.assignedMechanicId })
        assertTrue(s.selectedTaskIds.isEmpty())
    }

    @Test
    fun postFlightCopiedToPreFlight_onePerTaskOrGroup() {
        val vm = newVm()
        val a = vm.mechanic("A"); val b = vm.mechanic("B")
        val single = task("p1", "B-1", 1, 9, "G1", type = TaskType.PostFlight)
        val shared = task("p2", "B-2", 1, 9, "G2", type = TaskType.PostFlight)
        vm.addUnassignedTask(single.copy(assignedMechanicId = a.id))
        vm.addUnassignedTask(shared)
        // Assigning the shared task to two mechanics as multi-person yields one task per mechanic,
        // so three assigned ids exist in all.
        vm.handleTaskAssignment(shared, setOf(a.id, b.id), isNowMultiPerson = true); idle()
        val ids = vm.state().assignedTasks.map { it.id }.toSet()
        assertEquals(3, ids.size)

        // One unassigned pre-flight copy is made per aircraft, B-1 and B-2, even though B-2's
        // post-flight is held by two mechanics. Each copy gets an id of its own.
        vm.copyPostFlightToPreFlight(context, ids); idle()
        val copies = vm.state().unassignedTasks
        assertEquals(listOf("B-1", "B-2"), copies.map { it.aircraftNumber }.sorted())
        assertTrue(copies.all { it.taskType == TaskType.PreFlight && it.assignedMechanicId == null && it.id !in ids })
    }

    /**
     * One flight as the monitoring service's JSON carries it; times are clock strings, and etdEta
     * holds departure and arrival separated by a slash.
     */
    private fun flight(tail: String, number: String, gate: String) = JSONObject()
        .put("id", "ignored").put("tailNumber", tail).put("aircraftType", "A320").put("flightNumber", number)
        .put("departureAirport", "北京").put("arrivalAirport", "广州").put("flightDate", "2030-03-01")
        .put("etdEta", "08:00/10:00").put("nextDeparture", "12:00").put("gate", gate)
        .put("maintenanceTask", "").put("preciseStatus", "")

    /**
     * Wraps flights in the refresh payload, with a 900,000 ms (15 min) next interval and landing
     * monitoring off.
     */
    private fun serviceJson(vararg flights: JSONObject) = JSONObject()
        .put("flights", JSONArray(flights.toList())).put("updateTime", "10:00:00")
        .put("nextIntervalMs", 900_000L).put("landingMonitorMode", "OFF")
        .put("subscribedAircrafts", JSONArray()).toString()

    @Test
    fun refreshedMonitoringData_cancelsRemovedFlightsRestoresThemAndNotifies() {
        val vm = newVm()
        val f1 = flight("B-1", "CZ1", "G5"); val f2 = flight("B-2", "CZ2", "G6")
        vm.processRefreshedMonitoringData(serviceJson(f1, f2), context); idle()
        assertEquals(listOf("CZ1", "CZ2"), vm.state().monitoredTasks.map { it.flightNumber })
        vm.importFromMonitoring(context); idle()
        assertEquals(2, vm.state().unassignedTasks.size)
        // Old changes and notifications are cleared so the checks below see only what the next
        // refresh produces.
        vm.clearFlightChanges()
        val nm = context.getSystemService(NotificationManager::class.java)!!
        nm.cancelAll()

        // With CZ1 gone from the refresh, its imported task is kept but marked cancelled. A
        // REMOVED change is recorded and one notification names B-1.
        vm.processRefreshedMonitoringData(serviceJson(f2), context); idle()
        var s = vm.state()
        assertEquals(listOf(ChangeType.REMOVED to "CZ1"), s.flightChanges.map { it.type to it.oldTask?.flightNumber })
        assertTrue(s.unassignedTasks.single { it.flightNumber == "CZ1" }.isCancelled)
        assertFalse(s.unassignedTasks.single { it.flightNumber == "CZ2" }.isCancelled)
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals("航班信息变更", posted.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("移除 B-1"))

        // Sending CZ1 again records it as ADDED and clears the cancelled mark on its task.
        vm.processRefreshedMonitoringData(serviceJson(f1, f2), context); idle()
        s = vm.state()
        assertEquals(ChangeType.ADDED, s.flightChanges.first().type)
        assertFalse(s.unassignedTasks.single { it.flightNumber == "CZ1" }.isCancelled)
    }

    @Test
    fun landingMonitorModes_setIntervalsAndRestartTheService() {
        val vm = newVm()
        val app = shadowOf(context as Application)
        // Starting monitoring starts the service; the loop below drains those started-service
        // records so later reads see only restarts.
        vm.startMonitoring(emptyList(), "session", "cookie", "{}", "token", context); idle()
        while (app.nextStartedService != null) Unit

        // GLOBAL sets a 1-minute interval and remembers the old 15 minutes, but the service is
        // restarted at 30,000 ms, as the asserts show.
        vm.setLandingMonitorMode(LandingMonitorMode.GLOBAL, context); idle()
        var s = vm.state()
        assertEquals(listOf(1, 15), listOf(s.monitoringIntervalMinutes, s.originalRefreshInterval))
        assertEquals(30_000L, s.monitoringIntervalMs)
        assertEquals(30_000L, app.nextStartedService.getLongExtra("EXTRA_INTERVAL_MS", 0))

        // OFF returns to the remembered 15 minutes, and the service restarts at 900,000 ms.
        vm.setLandingMonitorMode(LandingMonitorMode.OFF, context); idle()
        assertEquals(15, vm.state().monitoringIntervalMinutes)
        assertEquals(900_000L, app.nextStartedService.getLongExtra("EXTRA_INTERVAL_MS", 0))

        vm.activateSubscribedLandingMonitor(setOf("f1"), context)
        s = vm.state()
        assertEquals(LandingMonitorMode.SUBSCRIBED, s.landingMonitorMode)
        assertEquals(listOf(1, 15), listOf(s.monitoringIntervalMinutes, s.originalRefreshInterval))
        assertEquals(setOf("f1"), s.subscribedTaskIds)
        // The subscription is saved off the main thread, then the service is restarted at 60 s.
        var started: Intent? = null
        // Polls up to 5 s, running the main looper each time, until the background save leads to a
        // service restart.
        val deadline = System.currentTimeMillis() + 5_000
        while (started == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10); idle(); started = app.nextStartedService
        }
        assertEquals(60_000L, started!!.getLongExtra("EXTRA_INTERVAL_MS", 0))
        // A new repository reads back the saved mode, so the subscription was written to storage.
        assertEquals(LandingMonitorMode.SUBSCRIBED, AppStateRepository(context).load().landingMonitorMode)
    }

    @Test
    fun stateKeptAcrossNewViewModelOnSameStorage() {
        val vm = newVm()
        val a = vm.mechanic("Li")
        vm.addUnassignedTask(task("t1", "B-1", 1, 2, "G1", flight = "CZ1", mech = a.id))
        vm.addUnassignedTask(task("t2", "B-2", 3, 4, "G2"))
        vm.setLandingMonitorMode(LandingMonitorMode.GLOBAL, context)
        vm.setFutureCustomRangeEnabled(true)
        vm.setLastSelectedTab(2); idle()
        val before = vm.state()

        // A second view model on the same storage must load the same mechanics, tasks, landing
        // mode, tab and custom-range flag.
        val after = newVm().state()
        assertEquals(before.mechanics, after.mechanics)
        assertEquals(before.assignedTasks, after.assignedTasks)
        assertEquals(before.unassignedTasks, after.unassignedTasks)
        assertEquals(LandingMonitorMode.GLOBAL, after.landingMonitorMode)
        assertEquals(2, after.lastSelectedTab)
        assertTrue(after.isFutureCustomRangeEnabled)
    }

    @Test
    fun intentToMonitoringGivesNavigationEvent3() {
        val vm = newVm()
        // An intent without the extra gives no navigation event.
        vm.handleIntent(Intent())
        assertNull(vm.navigationEvent.value)
        vm.handleIntent(Intent().putExtra("NAVIGATE_TO_MONITORING", true))
        assertEquals(3, vm.navigationEvent.value)
        // Handling the event clears it, so it is not acted on twice.
        vm.onNavigationHandled()
        assertNull(vm.navigationEvent.value)
    }
}
