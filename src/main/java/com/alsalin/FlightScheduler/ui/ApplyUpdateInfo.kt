/*
 * Stores a newly found app update in the view model's UI state as availableUpdate.
 */
package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.AppUpdateInfo

import kotlinx.coroutines.flow.update

internal fun FlightMechanicViewModel.applyUpdateInfo(updateInfo: AppUpdateInfo) {
    _uiState.update {
        it.copy(
            availableUpdate = updateInfo
        )
    }
}
