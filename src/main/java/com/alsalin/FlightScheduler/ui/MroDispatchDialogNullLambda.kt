/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.alsalin.FlightScheduler.ui

object MroDispatchDialogNullLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
