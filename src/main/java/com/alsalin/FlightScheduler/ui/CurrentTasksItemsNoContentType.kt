/*
 * Returns null for any item, so no row gets its own content type.
 */
package com.alsalin.FlightScheduler.ui

internal object CurrentTasksItemsNoContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
