/*
 * Maps an index to the key of the flight at that index.
 */
package com.alsalin.FlightScheduler.ui

class MonitoringKeyWrapper(
    private val key: (Any?) -> Any?,
    private val items: List<ScrapedFlight>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
