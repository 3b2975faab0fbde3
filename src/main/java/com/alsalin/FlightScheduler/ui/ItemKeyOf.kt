/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.alsalin.FlightScheduler.ui

class ItemKeyOf(
    val key: (item: Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
