package com.alsalin.FlightScheduler.ui

import androidx.compose.runtime.MutableState
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import okhttp3.OkHttpClient

/**
 * Forwards every argument unchanged and in the same order, fixing only the trailing flag to true;
 * otherwise identical to mroDispatchAction.
 */
internal suspend fun mroDispatchActionOverwrite(
    tasksToDispatch: List<AircraftTask>,
    onAuthFailure: () -> Unit,
    mechanics: List<Mechanic>,
    isRecallMode: Boolean,
    onTaskDispatched: (String) -> Unit,
    onDismiss: () -> Unit,
    isAutomating: MutableState<Boolean>,
    taskProgress: MutableState<Map<String, String>>,
    currentLogs: MutableState<List<String>>,
    client: OkHttpClient
) {
    executeMroActionAndClose(tasksToDispatch, onAuthFailure, mechanics, isRecallMode, onTaskDispatched, onDismiss, isAutomating, taskProgress, currentLogs, client, true)
}
