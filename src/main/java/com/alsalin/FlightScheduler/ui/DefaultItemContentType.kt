/*
 * Returns null for any item, giving every item the same content type.
 */
package com.alsalin.FlightScheduler.ui

private object DefaultItemContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
