package com.alsalin.FlightScheduler.ui

import kotlin.jvm.functions.Function1

/**
 * Stateless, so one shared instance serves every caller.
 */
object MroDispatchDialogNullLambda : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
