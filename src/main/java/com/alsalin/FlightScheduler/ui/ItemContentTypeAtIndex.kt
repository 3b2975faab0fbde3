/*
 * Maps an index to its item's content type; an index outside items throws.
 */
package com.alsalin.FlightScheduler.ui

private class ItemContentTypeAtIndex(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
