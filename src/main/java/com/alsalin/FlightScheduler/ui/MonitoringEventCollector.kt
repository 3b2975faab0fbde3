package com.alsalin.FlightScheduler.ui

import android.content.Context

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MonitoringEventCollector(
    private val model: FlightMechanicViewModel,
    private val context: Context
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.processRefreshedMonitoringData(value, context)
        // Stamped only after processing returns, so a throwing processRefreshedMonitoringData
        // leaves lastRefreshTimestamp unchanged.
        model._uiState.update { it.copy(lastRefreshTimestamp = System.currentTimeMillis()) }
    }
}
