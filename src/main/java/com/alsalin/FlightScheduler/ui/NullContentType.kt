package com.alsalin.FlightScheduler.ui

/**
 * Content-type function that gives every item the same null type.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
