/*
 * Maps a list index to the content type of the task at that index.
 */
package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.AircraftTask

internal class MonitoringImportSelectionDialogContentType(
    private val contentType: (AircraftTask) -> Any?,
    private val items: List<AircraftTask>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
