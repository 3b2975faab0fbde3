/*
 * A key function that returns null for every item, whatever its value.
 */
package com.alsalin.FlightScheduler.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
