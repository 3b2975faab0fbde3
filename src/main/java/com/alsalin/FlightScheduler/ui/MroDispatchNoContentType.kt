package com.alsalin.FlightScheduler.ui

/**
 * MroDispatchNoContentType - default LazyList content type for MroDispatch composable, always null
 */
fun MroDispatchNoContentType(
    item: Any?,
): Nothing? = null
