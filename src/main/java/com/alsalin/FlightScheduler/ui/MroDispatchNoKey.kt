package com.alsalin.FlightScheduler.ui

/**
 * MroDispatchNoKey - default LazyList content type for MroDispatch composable, always null
 */
fun MroDispatchNoKey(
    item: Any?,
): Nothing? = null
