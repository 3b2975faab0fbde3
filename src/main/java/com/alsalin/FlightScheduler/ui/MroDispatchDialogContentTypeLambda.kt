/*
 * Maps an index to contentType of the item at that index in items.
 */
package com.alsalin.FlightScheduler.ui

class MroDispatchDialogContentTypeLambda(val contentType: (item: Any?) -> Any?, val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
