package com.alsalin.FlightScheduler.ui

/**
 * Returns null for every item, so items get no explicit key.
 */
object NullChangeKey : (Any?) -> Nothing? {
	override fun invoke(p1: Any?): Nothing? {
		return null
	}
}
