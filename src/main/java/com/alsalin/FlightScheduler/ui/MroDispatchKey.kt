package com.alsalin.FlightScheduler.ui

/**
 * MroDispatchKey - LazyList key for MroDispatch composable
 */
fun MroDispatchKey(
    key: (Any?) -> Any?,
    items: List<Any?>,
) = { index: Int -> key(items[index]) }
