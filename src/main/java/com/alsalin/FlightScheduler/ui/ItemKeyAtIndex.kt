/*
 * Maps an index to a key computed from the item there.
 */
package com.alsalin.FlightScheduler.ui

private class ItemKeyAtIndex(
    private val key: ((Any) -> Any),
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
