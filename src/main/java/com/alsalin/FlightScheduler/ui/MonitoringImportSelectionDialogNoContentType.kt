/*
 * Returns null as the content type for every item, whatever the input.
 */
package com.alsalin.FlightScheduler.ui

internal object MonitoringImportSelectionDialogNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
