package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.ChangeType
import com.alsalin.FlightScheduler.model.FlightChange
import com.alsalin.FlightScheduler.model.TaskType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FlightMechanicViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(FlightMechanicUiState())




    fun unassignSelectedTasks(context: Context) {
        // Captured before the update clears the selection, so the toast below still has the count.
        // It counts selected ids, including any not found in assignedTasks.
        val tasksToUnassignIds = _uiState.value.selectedTaskIds
        // An empty selection changes nothing: no refresh, no undo clear, no toast.
        if (tasksToUnassignIds.isEmpty()) return

        // Only assignedTasks is searched. Selected ids in the conflicting list stay where they
        // are.
        _uiState.update { currentState ->
            val tasksToMove = currentState.assignedTasks.filter { it.id in tasksToUnassignIds }
                .map {
                    // Drop the assignment state the task carried while assigned
                    it.copy(isUnassignable = null, isAssigned = false, isConfirmed = false, assignedPersonnel = null)
                }
            val newAssigned = currentState.assignedTasks.filterNot { it.id in tasksToUnassignIds }

            // Moved tasks are merged in, and the whole unassigned list is re-sorted by startTime,
            // so their old position is not kept.
            currentState.copy(
                unassignedTasks = (currentState.unassignedTasks + tasksToMove).sortedBy { it.startTime },
                assignedTasks = newAssigned,
                errorMessage = null,
                selectedTaskIds = emptySet()
            )
        }
        refreshMissingScheduleTasksManually()
        clearUndoState()
        Toast.makeText(context, "\u5df2\u64a4\u56de ${tasksToUnassignIds.size} \u9879\u4efb\u52a1", Toast.LENGTH_SHORT).show()
    }
    fun resetAssignments() {
        clearUndoState()
        // The order of the concatenation decides which copy survives distinctBy: the unassigned
        // copy wins over an assigned one with the same id, and assigned wins over conflicting.
        _uiState.update { currentState ->
            // Move every task back to the unassigned list, once per id
            val allTasks = (currentState.unassignedTasks + currentState.assignedTasks + currentState.conflictingTasks)
                .map { it.copy(isUnassignable = null) }
                .distinctBy { it.id }
                .sortedBy { it.startTime }

            currentState.copy(
                unassignedTasks = allTasks,
                assignedTasks = emptyList(),
                conflictingTasks = emptyList(),
                errorMessage = null,
                selectedTaskIds = emptySet()
            )
        }
        refreshMissingScheduleTasksManually()
    }

    fun copyPostFlightToPreFlight(context: Context, selectedIds: Set<String>) {
        // Runs before the empty-selection check, so it happens even when nothing is converted.
        clearUndoState()
        // Filters by the selectedIds argument, not by selectedTaskIds in the state.
        val postFlightTasks = _uiState.value.assignedTasks.filter {
            it.taskType == TaskType.PostFlight && selectedIds.contains(it.id)
        }

        if (postFlightTasks.isEmpty()) {
            Toast.makeText(context, "\u8bf7\u5148\u52fe\u9009\u9700\u8981\u8f6c\u6362\u7684\u822a\u540e\u4efb\u52a1\u3002", Toast.LENGTH_SHORT).show()
            return
        }

        val newPreFlightTasks = mutableListOf<AircraftTask>()

        // 1. Single-person tasks: one pre-flight copy each
        postFlightTasks.filterNot { it.isMultiPersonTask }.forEach { postTask ->
            newPreFlightTasks.add(
                postTask.copy(
                    id = UUID.randomUUID().toString(),
                    isUnassignable = null,
                    taskType = TaskType.PreFlight,
                    isAssigned = false,
                    isConfirmed = false,
                    assignedPersonnel = null
                )
            )
        }

        // 2. Multi-person tasks: one pre-flight copy per duplicate group
        val groupedMultiTasks = postFlightTasks
            .filter { it.isMultiPersonTask && it.duplicateGroupId != null }
            .groupBy { it.duplicateGroupId!! }

        // Multi-person tasks with a null duplicateGroupId match neither branch and get no
        // pre-flight copy. Example: 3 single-person tasks plus 4 multi-person tasks in 2 groups
        // give 5 new tasks, and the toast reports 7 and 5.
        groupedMultiTasks.forEach { (_, groupTasks) ->
            // The first task of the group stands for the whole group
            val representativePostTask = groupTasks.first()

            // A fresh UUID keeps the copy from sharing an id with its post-flight source in
            // selection sets and distinctBy.
            newPreFlightTasks.add(
                representativePostTask.copy(
                    id = UUID.randomUUID().toString(),
                    isUnassignable = null,
                    taskType = TaskType.PreFlight,
                    isAssigned = false,
                    isConfirmed = false,
                    assignedPersonnel = null
                )
            )
        }

        // This can be empty when every selected task is multi-person without a group. Then the
        // state is left alone and no toast is shown. New tasks are appended without re-sorting.
        if (newPreFlightTasks.isNotEmpty()) {
            _uiState.update { currentState ->
                currentState.copy(
                    unassignedTasks = currentState.unassignedTasks + newPreFlightTasks,
                    errorMessage = null
                )
            }
            Toast.makeText(context, "\u5df2\u5c06 ${postFlightTasks.size} \u6761\u822a\u540e\u4efb\u52a1\u590d\u5236\u4e3a ${newPreFlightTasks.size} \u6761\u822a\u524d\u4efb\u52a1\u3002", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * [Debug Only] Simulates an added flight.
     */
    fun addDummyAddedFlightForTesting() {
        if (!_uiState.value.isDebugModeEnabled) {
            return
        }
        // 1. Create a new flight task
        val startTime = System.currentTimeMillis()
        val newFlightId = UUID.randomUUID().toString()
        val endTime = startTime + TimeUnit.HOURS.toMillis(2) // +2 hours
        val flightNumber = "CZTEST"
        val aircraftNumber = "B-DUMMY"
        // Random two-digit gate, G10 to G99 inclusive.
        val gate = "G${(10..99).random()}"

        val newTask = AircraftTask(
            id = newFlightId,
            aircraftNumber = aircraftNumber,
            flightNumber = flightNumber,
            startTime = startTime,
            endTime = endTime,
            loadingGate = gate,
            taskType = TaskType.Normal
        )

        // 2. Create the ADDED flight change event
        val addChange = FlightChange(
            type = ChangeType.ADDED,
            oldTask = null,
            newTask = newTask
        )

        // 3. Add the flight to the monitored tasks and log the change
        _uiState.update { currentState ->
            currentState.copy(
                monitoredTasks = listOf(newTask) + currentState.monitoredTasks,
                flightChanges = listOf(addChange) + currentState.flightChanges
            )
        }
    }

    /**
     * [Debug Only] Simulates a gate change on a random monitored flight.
     */
    fun addDummyGateChangeForTesting() {
        if (!_uiState.value.isDebugModeEnabled) {
            return
        }
        _uiState.update { currentState ->
            if (currentState.monitoredTasks.isEmpty()) return@update currentState
            // Safe only because of the emptiness check above, since random() throws on an empty
            // list.
            val originalTask = currentState.monitoredTasks.random()

            val newGate = "G${(10..99).random()}"

            val newTask = originalTask.copy(loadingGate = newGate)

            val gateChange = FlightChange(
                type = ChangeType.GATE_CHANGED,
                oldTask = originalTask,
                newTask = newTask
            )

            // Replace the original task with the changed one
            val newMonitoredTasks = currentState.monitoredTasks.map {
                // Matching is by id, so every monitored entry sharing that id is replaced.
                if (it.id == originalTask.id) {
                    newTask
                } else {
                    it
                }
            }

            currentState.copy(
                monitoredTasks = newMonitoredTasks,
                flightChanges = listOf(gateChange) + currentState.flightChanges
            )
        }
    }

    /**
     * [Debug Only] Simulates the removal of a random monitored flight.
     */
    fun removeDummyFlightForTesting() {
        if (!_uiState.value.isDebugModeEnabled) {
            return
        }

        _uiState.update { currentState ->
            if (currentState.monitoredTasks.isEmpty()) return@update currentState
            val taskToRemove = currentState.monitoredTasks.random()

            // Marks the tasks of the removed flight as canceled
            fun cancelTasks(list: List<AircraftTask>): List<AircraftTask> {
                // Matches on aircraft and flight number, not id, so every task of that flight in
                // all three lists is flagged. The tasks stay in their lists; only isCanceled
                // changes.
                return list.map { task ->
                    if (task.aircraftNumber == taskToRemove.aircraftNumber && task.flightNumber == taskToRemove.flightNumber) {
                        task.copy(isCanceled = true)
                    } else {
                        task
                    }
                }
            }

            val removeChange = FlightChange(
                type = ChangeType.REMOVED,
                oldTask = taskToRemove,
                newTask = null
            )

            // Only the chosen entry's id is removed from monitoring, while cancellation above
            // reaches the whole flight.
            val newMonitoredTasks = currentState.monitoredTasks.filterNot { it.id == taskToRemove.id }

            currentState.copy(
                monitoredTasks = newMonitoredTasks,
                unassignedTasks = cancelTasks(currentState.unassignedTasks),
                assignedTasks = cancelTasks(currentState.assignedTasks),
                conflictingTasks = cancelTasks(currentState.conflictingTasks),
                flightChanges = listOf(removeChange) + currentState.flightChanges
            )
        }
    }

    // Current step of the simulated landing sequence
    private var debugLandingTestStep = 0

    /**
     * [Debug Only] Simulates five flights of one aircraft landing one by one, a further flight per call,
     * and feeds each step through processRefreshedMonitoringData.
     */
    fun testSameAircraftConflictFix(context: Context) {
        // Each call advances one step. Step 0 sends all five as planned, step k marks the first k
        // as landed, and the call after step 5 resets and sends nothing. This gives a cycle of
        // seven calls.
        if (!_uiState.value.isDebugModeEnabled) return

        val testTail = "B-\u6a21\u62df-\u51b2\u7a81\u98de\u673a" // same tail number for all flights
        val flightNumbers = listOf("CZ1001", "CZ1002", "CZ1003", "CZ1004", "CZ1005")

        val flightArray = JSONArray()

        flightNumbers.forEachIndexed { index, flightNo ->
            // Flights before the current step are reported as landed
            val status = if (index < debugLandingTestStep) "\u786e\u8ba4\u843d\u5730" else "\u8ba1\u5212"
            flightArray.put(createMockFlight(testTail, flightNo, status))
        }

        val jsonObject = JSONObject().apply {
            put("flights", flightArray)
            put("landingMonitorMode", "GLOBAL")
        }

        if (debugLandingTestStep == 0) {
            Toast.makeText(context, "\u3010\u521d\u59cb\u5316\u3011\u5df2\u6dfb\u52a0\u540c\u98de\u673a5\u4e2a\u822a\u73ed", Toast.LENGTH_SHORT).show()
        } else if (debugLandingTestStep in 1..5) {
            // Steps 1 to 5 map to indexes 0 to 4, the flight that just turned landed in this
            // payload.
            Toast.makeText(context, "\u3010\u6a21\u62df\u6b65\u9aa4 $debugLandingTestStep/5\u3011\u822a\u73ed ${flightNumbers[debugLandingTestStep - 1]} \u843d\u5730\u63d0\u9192", Toast.LENGTH_SHORT).show()
        } else {
            debugLandingTestStep = 0
            Toast.makeText(context, "\u6d4b\u8bd5\u5df2\u91cd\u7f6e\uff0c\u518d\u6b21\u70b9\u51fb\u91cd\u65b0\u5f00\u59cb", Toast.LENGTH_SHORT).show()
            return // the next call starts over
        }

        processRefreshedMonitoringData(jsonObject.toString(), context)

        // Incremented only after a payload was processed; the reset branch returns before reaching
        // here.
        debugLandingTestStep++
    }

    /**
     * Builds one mock flight entry for the monitoring payload.
     */
    @Throws(JSONException::class)
    private fun createMockFlight(tail: String, flight: String, status: String): JSONObject {
        return JSONObject().apply {
            put("tailNumber", tail)
            put("flightNumber", flight)
            // Locale.US keeps the digits ASCII whatever the device locale is. The value is always
            // the current day.
            put("flightDate", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
            put("gate", "T1")
            put("preciseStatus", status)
            put("departureAirport", "\u5e7f\u5dde")
            put("arrivalAirport", "\u5317\u4eac")
            put("etdEta", "12:00/14:00")
            put("aircraftType", "A321")
        }
    }

    /**
     * Clears the new-assignment marker once the UI has shown it, so it is not shown again.
     */
    fun onNewAssignmentsConsumed() {
        _uiState.update {
            it.copy(
                newlyAssignedTaskIds = emptySet(),
            )
        }
    }

    fun onSelectedTaskIdsChange(newIds: Set<String>) {
        // Replaces the selection wholesale rather than merging.
        _uiState.update { it.copy(selectedTaskIds = newIds) }
    }

    fun setLastSelectedTab(index: Int) {
        _uiState.update {
            // Stored as given, with no range check against the tab count.
            it.copy(lastSelectedUnassignedTab = index)
        }
    }
}
