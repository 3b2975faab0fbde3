/*
 * Adapts a per-item content-type function into a lookup by list index over a fixed list.
 */
package com.alsalin.FlightScheduler.ui

private class ItemContentTypeAt(
    private val items: List<Any?>,
    private val contentType: (Any?) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
