/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.alsalin.FlightScheduler.ui

private class ItemKeyAt(
    private val items: List<Any?>,
    private val key: (Any?) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
