/*
 * Key function that ignores its item and always returns null.
 */
package com.alsalin.FlightScheduler.ui

object NullTaskKey : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? {
		return null
	}
}
