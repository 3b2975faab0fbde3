/*
 * Maps an index to key of the item there; out-of-range indices throw.
 */
package com.alsalin.FlightScheduler.ui

class MroDispatchDialogKeyLambda(val key: (item: Any?) -> Any, val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
