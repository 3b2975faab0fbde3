/*
 * Maps a task-list index to the key of that item.
 */
package com.alsalin.FlightScheduler.ui

class TaskKeyLambda(
	private val key: (Any) -> Any,
	private val items: List<Any>
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		return key(items[index])
	}
}
