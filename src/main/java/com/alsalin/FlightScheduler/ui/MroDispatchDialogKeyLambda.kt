package com.alsalin.FlightScheduler.ui

import kotlin.jvm.functions.Function1

class MroDispatchDialogKeyLambda(val key: (item: Any?) -> Any, val items: List<Any>) : Function1<Int, Any> {
    /**
     * Index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
