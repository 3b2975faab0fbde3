package com.alsalin.FlightScheduler.ui

/**
 * Maps every item to null, whatever the item is.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
