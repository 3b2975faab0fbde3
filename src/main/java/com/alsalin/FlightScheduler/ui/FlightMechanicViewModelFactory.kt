/*
 * Lets ViewModelProvider construct FlightMechanicViewModel with an AppStateRepository, since the
 * view model has no no-argument constructor.
 */
package com.alsalin.FlightScheduler.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.alsalin.FlightScheduler.persistence.AppStateRepository

class FlightMechanicViewModelFactory(
    private val repository: AppStateRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(FlightMechanicViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return FlightMechanicViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
