package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.ChangeType
import com.alsalin.FlightScheduler.model.FlightChange
import com.alsalin.FlightScheduler.model.LandingMonitorMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class FlightMechanicViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(FlightMechanicUiState())

    // Last known precise status per task ID, used to detect landing status transitions
    private val aircraftStatusTracker = mutableMapOf<String, String>()

    /**
     * Handles a refreshed monitoring result: parses the JSON, detects changes against the
     * currently monitored tasks, sends notifications and publishes the new UI state.
     */
    fun processRefreshedMonitoringData(jsonString: String, context: Context) {
        try {
            val jsonObj = JSONObject(jsonString)
            
            // Check for error response bodies in the JSON
            if (jsonObj.optString("status") == "error") {
                val errorType = jsonObj.optString("errorType", "")
                val message = jsonObj.optString("message")
                // An auth failure opens the login dialog. A blank message is replaced with a
                // default prompt.
                if (errorType == "AUTH_FAILURE") {
                    _uiState.update { state ->
                        state.copy(
                            lastFetchErrorMessage = if (message.isNullOrBlank()) "登录凭证失效，请点击下方按钮重新导入数据" else message,
                            showLoginDialog = true
                        )
                    }
                } else if (message == "timeout") {
                    _uiState.update { state ->
                        state.copy(
                            lastFetchErrorMessage = "本次刷新失败，请点击“立即刷新”或等待下次刷新，若仍然失败请重新导入。（建议导入航班量小于35）"
                        )
                    }
                    // A timeout also raises a system notification, not just the in-app message.
                    sendTimeoutNotification(context)
                } else {
                    _uiState.update { state ->
                        state.copy(
                            lastFetchErrorMessage = message
                        )
                    }
                }
                // On an error response, tasks, tracker and interval stay untouched.
                return
            }

            // Clears any earlier error or login prompt before parsing, so a successful response
            // dismisses them.
            _uiState.update { state ->
                state.copy(lastFetchErrorMessage = null, showLoginDialog = false)
            }
            val updateTime = jsonObj.optString("updateTime", "更新时间未知")
            val nextIntervalMs = jsonObj.optLong("nextIntervalMs", 0L)
            
            // Parse landing mode and subscription info
            val landingMonitorModeStr = jsonObj.optString("landingMonitorMode", "")
            val subIdsArray = jsonObj.optJSONArray("subscribedAircrafts")

            val parsedMode = if (landingMonitorModeStr.isNotEmpty()) {
                // An unknown mode name falls back to the current mode instead of failing the
                // refresh.
                try { LandingMonitorMode.valueOf(landingMonitorModeStr) } catch (e: Exception) { _uiState.value.landingMonitorMode }
            } else _uiState.value.landingMonitorMode
            
            // Replaces the whole subscription set when present. Duplicate IDs collapse into one.
            val parsedSubIds = if (subIdsArray != null) {
                val list = mutableSetOf<String>()
                for (i in 0 until subIdsArray.length()) {
                    list.add(subIdsArray.getString(i))
                }
                list
            } else _uiState.value.subscribedTaskIds
            
            // Throws if "flights" is missing. The catch below only logs it, so the UI keeps its
            // previous data.
            val flightsJsonArray = jsonObj.getJSONArray("flights")
            val flightsJsonString = flightsJsonArray.toString()
            
            // An empty flight list stops here after the error flags were cleared. Mode,
            // subscriptions, interval and tasks from this response are not applied.
            if (flightsJsonString == "[]") {
                Toast.makeText(context, "航班监控：刷新时未能获取到数据", Toast.LENGTH_SHORT).show()
                return
            }

            val parsedFlights = parseFlightScheduleJson(flightsJsonString)
            val scrapedTasks: List<AircraftTask> = parsedFlights.mapNotNull { it.toAircraftTask() }

            val currentMonitored = _uiState.value.monitoredTasks
            
            // Merge scrapedTasks with existing monitoredTasks to preserve isIgnored
            val newMonitoredTasks: List<AircraftTask> = scrapedTasks.map { scraped ->
                val existing = currentMonitored.find { it.id == scraped.id }
                if (existing != null) {
                    // Only the user's ignore flag carries over from the previous list. All other
                    // fields come from the new scrape.
                    scraped.copy(isIgnored = existing.isIgnored)
                } else {
                    scraped
                }
            }

            // Initialize state tracker if empty but there are already monitored tasks
            if (aircraftStatusTracker.isEmpty() && currentMonitored.isNotEmpty()) {
                currentMonitored.forEach { task ->
                    val status = task.preciseStatus?.trim() ?: ""
                    if (status.isNotEmpty()) {
                        aircraftStatusTracker[task.id] = status
                    }
                }
            }

            // Compare landing/status changes based on Aircraft ID
            val directChanges = mutableListOf<FlightChange>()
            val aircraftNumsToClearPinnedLandings = mutableSetOf<String>()
            // Uses the mode and subscriptions already in state, not the ones parsed from this
            // response. Those are only stored at the end, so a mode change takes effect on the
            // next refresh.
            val currentMode = _uiState.value.landingMonitorMode
            val currentSubIds = _uiState.value.subscribedTaskIds
            
            // Deduplicate incoming tasks by ID, preferring confirmed landing, then expected landing
            val uniqueAircraftNumbersNotified = mutableSetOf<String>()
            // Keeps one task per ID. A "确认落地" entry always replaces an earlier one, even another
            // confirmed one. A "预计五分钟落地" entry replaces anything except a confirmed one. Otherwise
            // the first occurrence stays, so each ID is checked for transitions exactly once.
            val dedupedTasks: Map<String, AircraftTask> = mutableMapOf<String, AircraftTask>().apply {
                for (task in newMonitoredTasks) {
                    val id = task.id
                    val nStatus = task.preciseStatus?.trim() ?: ""
                    val existing = this[id]
                    if (existing == null) {
                        this[id] = task
                    } else {
                        val existingStatus = existing.preciseStatus?.trim() ?: ""
                        if (nStatus == "确认落地") {
                            this[id] = task
                        } else if (nStatus == "预计五分钟落地" && existingStatus != "确认落地") {
                            this[id] = task
                        }
                    }
                }
            }

            dedupedTasks.forEach { (id, newTask) ->
                val aircraftNum = newTask.aircraftNumber
                val oldStatus = aircraftStatusTracker[id]?.trim() ?: ""
                val newStatus = newTask.preciseStatus?.trim() ?: ""
                
                // A subscription only counts in SUBSCRIBED mode. In GLOBAL mode every task is
                // watched and nothing is pinned.
                val isSubscribed = (currentMode == LandingMonitorMode.SUBSCRIBED && currentSubIds.contains(id))
                
                if (currentMode == LandingMonitorMode.GLOBAL || isSubscribed) {
                    if (oldStatus != "预计五分钟落地" && newStatus == "预计五分钟落地") {
                        if (uniqueAircraftNumbersNotified.add(id)) {
                            sendDirectNotification(
                                context, "✈️ 预计五分钟落地",
                                "飞机号: $aircraftNum，航班号: ${newTask.flightNumber ?: "未知"}"
                            )
                            directChanges.add(FlightChange(ChangeType.EXPECTED_LANDING, null, newTask, isPinned = isSubscribed))
                        }
                    }
                    
                    if (oldStatus != "确认落地" && newStatus == "确认落地") {
                        if (uniqueAircraftNumbersNotified.add(id)) {
                            sendDirectNotification(
                                context, "✅ 确认落地",
                                "飞机号: $aircraftNum，航班号: ${newTask.flightNumber ?: "未知"}，机位: ${newTask.gate}"
                            )

                            // Clear the pinned EXPECTED_LANDING card if any
                            if (isSubscribed) {
                                aircraftNumsToClearPinnedLandings.add(aircraftNum)
                            }

                            directChanges.add(FlightChange(ChangeType.CONFIRMED_LANDED, null, newTask, isPinned = isSubscribed))
                        }
                    }
                }
                // Blank statuses never overwrite the tracker. A task going "确认落地" → "" → "确认落地"
                // therefore notifies only the first time.
                if (newStatus.isNotEmpty()) {
                    aircraftStatusTracker[id] = newStatus
                }
            }


            // Unassigned Flight Alert (notify if flight arrival is within 1 hour and unassigned)
            val now = System.currentTimeMillis()
            val currentAssignedForAlert = _uiState.value.assignedTasks
            val uiStateNotified = _uiState.value.notifiedMissingScheduleTaskIds
            val shouldAlertMissing = _uiState.value.isMissingScheduleAlertEnabled
            
            var showMissingDialog = false
            val missingTasksList = mutableListOf<AircraftTask>()
            val nextNotifiedIds = uiStateNotified.toMutableSet()

            if (shouldAlertMissing) {
                newMonitoredTasks.forEach { newMonitored ->
                    val isWithinOneHour = (newMonitored.arrivalTime - now) < 3600_000L
                    if (isWithinOneHour && !newMonitored.isCancelled && !newMonitored.isIgnored && !isMonitoredTaskScheduled(newMonitored, currentAssignedForAlert)) {
                        missingTasksList.add(newMonitored)
                        // Every unscheduled task is listed, but the notification fires only when
                        // at least one ID has not been alerted before. Notified IDs are carried
                        // forward and never removed here.
                        if (!uiStateNotified.contains(newMonitored.id)) {
                            nextNotifiedIds.add(newMonitored.id)
                            showMissingDialog = true
                        }
                    }
                }
            }

            if (showMissingDialog) {
                // Safe to index 0 because showMissingDialog implies at least one task was added.
                // The count covers all missing tasks, not just the newly alerted ones.
                val msg = if (missingTasksList.size > 1) {
                    "检测到 ${missingTasksList.size} 个航班未安排，请及时处理"
                } else {
                    "飞机号: ${missingTasksList[0].aircraftNumber} 尚未安排机务！"
                }
                sendDirectNotification(context, "⚠️ 未安排警告", msg)
            }

            val changes = compareFlightData(currentMonitored, newMonitoredTasks)
            val finalChanges = changes + directChanges

            if (finalChanges.isEmpty()) {
                _uiState.update { state ->
                    state.copy(
                        monitoringIntervalMs = if (nextIntervalMs > 0) nextIntervalMs else state.monitoringIntervalMs,
                        monitoringIntervalMinutes = if (nextIntervalMs > 0) (nextIntervalMs / 60000L).toInt().coerceAtLeast(1) else state.monitoringIntervalMinutes,
                        monitoredTasks = newMonitoredTasks,
                        notifiedMissingScheduleTaskIds = nextNotifiedIds,
                        missingTasksToAlert = missingTasksList,
                        landingMonitorMode = parsedMode,
                        subscribedTaskIds = parsedSubIds
                    )
                }
                if (currentMonitored.isEmpty()) {
                    Toast.makeText(context, "航班监控：已成功加载 ${newMonitoredTasks.size} 条数据。", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Update task lists and state based on latest changes
                _uiState.update { state ->
                    var newUnassigned = state.unassignedTasks
                    var newAssigned = state.assignedTasks
                    var newConflicts = state.conflictingTasks

                    val removedTasks = finalChanges.filter { it.type == ChangeType.REMOVED }.map { it.oldTask }
                    if (removedTasks.isNotEmpty()) {
                        // Removals are applied before additions across all three lists.
                        newUnassigned = cancelTasks(removedTasks, newUnassigned)
                        newAssigned = cancelTasks(removedTasks, newAssigned)
                        newConflicts = cancelTasks(removedTasks, newConflicts)
                    }

                    val newAddedTasks = finalChanges.filter { it.type == ChangeType.ADDED }.map { it.newTask }
                    if (newAddedTasks.isNotEmpty()) {
                        newUnassigned = restoreTasks(newAddedTasks, newUnassigned)
                        newAssigned = restoreTasks(newAddedTasks, newAssigned)
                        newConflicts = restoreTasks(newAddedTasks, newConflicts)
                    }

                    // Remove pinned EXPECTED_LANDING changes if CONFIRMED_LANDED occurred
                    val currentChanges = if (aircraftNumsToClearPinnedLandings.isNotEmpty()) {
                        // Matches by aircraft number rather than task ID. This drops every pinned
                        // expected-landing card for that aircraft.
                        state.flightChanges.filterNot { 
                            it.isPinned && it.type == ChangeType.EXPECTED_LANDING && aircraftNumsToClearPinnedLandings.contains(it.newTask?.aircraftNumber) 
                        }
                    } else {
                        state.flightChanges
                    }

                    state.copy(
                        monitoringIntervalMs = if (nextIntervalMs > 0) nextIntervalMs else state.monitoringIntervalMs,
                        monitoringIntervalMinutes = if (nextIntervalMs > 0) (nextIntervalMs / 60000L).toInt().coerceAtLeast(1) else state.monitoringIntervalMinutes,
                        unassignedTasks = newUnassigned,
                        assignedTasks = newAssigned,
                        conflictingTasks = newConflicts,
                        monitoredTasks = newMonitoredTasks,
                        flightChanges = finalChanges + currentChanges,
                        notifiedMissingScheduleTaskIds = nextNotifiedIds,
                        missingTasksToAlert = missingTasksList,
                        landingMonitorMode = parsedMode,
                        subscribedTaskIds = parsedSubIds
                    )
                }

                // Only compared changes are sent here, because landing changes were already
                // notified one by one above.
                if (changes.isNotEmpty()) {
                    sendChangeNotification(context, changes)
                }

                Toast.makeText(context, "航班监控：检测到 ${finalChanges.size} 项更新！", Toast.LENGTH_LONG).show()
            }

            // Sync updated monitored info back to assigned/unassigned/conflicting tasks
            val updatedCount = syncMonitoredDataWithMainLists(newMonitoredTasks)
            if (updatedCount > 0) {
                Toast.makeText(context, "已同步更新 ${updatedCount} 条现有任务的航班信息", Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            // Any parse or format failure is only logged. No state change or message reaches the
            // user.
            Log.e("FlightMonitoringDebug", "Failed to parse result JSON object", e)
        }
    }

}
