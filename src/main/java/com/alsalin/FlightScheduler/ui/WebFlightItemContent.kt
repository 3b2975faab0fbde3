/*
 * Renders one flight card for each lazy-list index and toggles that flight's id in the shared
 * selection set.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class WebFlightItemContent(
    private val flights: List<ScrapedFlight>,
    private val selectedFlightIds: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val flight = flights[index]
        val selected = selectedFlightIds.value.contains(flight.id)
        // Keyed on selected and flight so the toggle lambda is rebuilt when either changes;
        // otherwise it would keep a stale selected flag and flip the selection the wrong way.
        val onSelectChange = remember(selected, flight) {
            {
                selectedFlightIds.value =
                    if (selected) selectedFlightIds.value - flight.id else selectedFlightIds.value + flight.id
            }
        }
        WebImportFlightCard(
            flight = flight,
            isSelected = selected,
            onToggle = onSelectChange,
        )
    }
}
