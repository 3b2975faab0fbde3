/*
 * Renders the lazy-list row at an index as a FlightChangeCard for that change, passing on the
 * removed-flight search callback.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.alsalin.FlightScheduler.model.FlightChange

class ChangeItemContent(
	private val items: List<FlightChange>,
	private val onSearchRemovedFlight: (change: FlightChange) -> Unit
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		FlightChangeCard(items[index], onSearchRemovedFlight)
	}
}
