/*
 * Index-based adapter that feeds the flight at that index to the content-type function.
 */
package com.alsalin.FlightScheduler.ui

class MonitoringContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<ScrapedFlight>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
