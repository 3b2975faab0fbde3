/*
 * Turns a per-item content-type function into a lookup by index over a fixed list.
 */
package com.alsalin.FlightScheduler.ui

class ItemContentType(
    val contentType: (item: Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
