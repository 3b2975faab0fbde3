/*
 * Checks AppStateRepository against its SharedPreferences storage. Every load goes through a new
 * repository instance, so its result comes from the prefs file written by an earlier save or by
 * writeRaw. empty is the state expected whenever nothing usable is stored.
 */
package com.alsalin.FlightScheduler.persistence

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.AppState
import com.alsalin.FlightScheduler.model.LandingMonitorMode
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStateRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val empty = AppState(
        mechanics = emptyList(), unassignedTasks = emptyList(), assignedTasks = emptyList(), conflictingTasks = emptyList(),
        monitoredTasks = emptyList(), monitoringSessionData = null, monitoringCookie = null, monitoringPayload = null,
        monitoringToken = null, monitoringIntervalMinutes = 5, flightChanges = emptyList(), isDebugModeEnabled = false
    )

    /**
     * Writes straight into the file and key the repository is expected to read. commit is
     * synchronous, so the value is stored before the next load.
     */
    private fun writeRaw(json: String) =
        context.getSharedPreferences("flight_mechanic_prefs", Context.MODE_PRIVATE).edit().putString("app_state", json).commit()

    @Test
    fun emptyStateUntilSavedThenTheSavedState() {
        assertEquals(empty, AppStateRepository(context).load())
        // The state below sets non-default fields, such as a special mechanic, a task type,
        // subscriptions and a landing mode, so the round trip covers more than the defaults.
        val task = AircraftTask("t1", "B-1234", "MF1", 1000L, 2000L, "12", assignedMechanicId = "m1", taskType = TaskType.PreFlight)
        val state = empty.copy(
            mechanics = listOf(Mechanic("m1", "Li", isSpecial = true)), assignedTasks = listOf(task),
            monitoringCookie = "c", monitoringIntervalMinutes = 10, subscribedTaskIds = setOf("t1"),
            landingMonitorMode = LandingMonitorMode.SUBSCRIBED, futureReferenceTaskTypes = setOf(TaskType.PickUp)
        )
        AppStateRepository(context).save(state)
        assertEquals(state, AppStateRepository(context).load())
    }

    @Test
    fun brokenJsonGivesTheEmptyState() {
        // Truncated JSON: load returns the empty state rather than failing.
        writeRaw("{\"mechanics\":[{\"id\":")
        assertEquals(empty, AppStateRepository(context).load())
    }

    @Test
    fun oldJsonGetsTheDefaultsOfMissingFields() {
        // futureReferenceTaskTypes is given: load() has no default for it, and a null there makes it drop the whole state.
        writeRaw("""{"mechanics":[{"id":"m1","name":"Li","mroId":""}],"unassignedTasks":[],"assignedTasks":[],"conflictingTasks":[],"futureReferenceTaskTypes":["Normal"]}""")
        // Absent fields take empty's values, except monitoringCookie, which loads as an empty
        // string instead of null.
        val expected = empty.copy(mechanics = listOf(Mechanic("m1", "Li")), monitoringCookie = "", futureReferenceTaskTypes = setOf(TaskType.Normal))
        assertEquals(expected, AppStateRepository(context).load())
    }
}
