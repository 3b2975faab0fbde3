/*
 * Maps a task-list index to the content type of that item.
 */
package com.alsalin.FlightScheduler.ui

class TaskContentTypeLambda(
	private val contentType: (Any) -> Any?,
	private val items: List<Any>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
