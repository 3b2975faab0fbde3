/*
 * When the view model's UI state holds monitoring session data, starts the flight monitoring
 * service with a start action and an interval extra, then asks the view model for a manual
 * refresh; without session data it does nothing.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.content.Intent
import com.alsalin.FlightScheduler.service.FlightMonitoringService
import kotlinx.coroutines.CoroutineScope

internal class ActivateLandingMonitorCoroutine(
    private val model: FlightMechanicViewModel,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val value = model._uiState.value.monitoringSessionData
        if (value != null) {
            val intent = Intent(context, FlightMonitoringService::class.java).apply { action = FlightMonitoringService.ACTION_START
                // 60000L milliseconds is one minute.
                putExtra(FlightMonitoringService.EXTRA_INTERVAL_MS, 60000L)
            }
            context.startService(intent)
            // Called after startService, so the refresh is requested once the service start has
            // been sent.
            model.triggerManualRefresh(context)
        }
    }
}
