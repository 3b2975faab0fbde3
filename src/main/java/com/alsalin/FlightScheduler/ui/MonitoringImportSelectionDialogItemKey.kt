/*
 * Maps a list index to the key computed for the task at that index.
 */
package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.AircraftTask

internal class MonitoringImportSelectionDialogItemKey(
    private val key: (AircraftTask) -> Any,
    private val items: List<AircraftTask>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
