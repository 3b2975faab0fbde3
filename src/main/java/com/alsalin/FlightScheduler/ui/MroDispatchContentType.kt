package com.alsalin.FlightScheduler.ui

/**
 * MroDispatchContentType - LazyList contentType for MroDispatch composable
 */
fun MroDispatchContentType(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
) = { index: Int -> contentType(items[index]) }
