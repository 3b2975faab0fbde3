package com.alsalin.FlightScheduler.ui

import kotlin.jvm.functions.Function1

class MroDispatchDialogContentTypeLambda(val contentType: (item: Any?) -> Any?, val items: List<Any>) : Function1<Int, Any?> {
    /**
     * Index must lie within items; the result may be null whenever contentType returns null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
