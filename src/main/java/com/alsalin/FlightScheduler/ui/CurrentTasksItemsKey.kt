/*
 * Maps a list index to the lazy-list key of the item there.
 */
package com.alsalin.FlightScheduler.ui

internal class CurrentTasksItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
