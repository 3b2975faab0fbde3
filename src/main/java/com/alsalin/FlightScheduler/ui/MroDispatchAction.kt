package com.alsalin.FlightScheduler.ui

import androidx.compose.runtime.MutableState
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import okhttp3.OkHttpClient

/**
 * Same forwarding as mroDispatchActionOverwrite, with the trailing flag fixed to false; callers
 * choose between the two instead of passing the flag themselves.
 */
internal suspend fun mroDispatchAction(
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
    executeMroActionAndClose(tasksToDispatch, onAuthFailure, mechanics, isRecallMode, onTaskDispatched, onDismiss, isAutomating, taskProgress, currentLogs, client, false)
}
