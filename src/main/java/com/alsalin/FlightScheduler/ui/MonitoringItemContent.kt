/*
 * Renders one scraped flight by index and toggles its id in the shared selection set held in a
 * MutableState.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 抓取航班列表中每个条目的内容：渲染卡片并切换选中状态
class MonitoringItemContent(
    private val items: List<ScrapedFlight>,
    private val selectedFlightIds: MutableState<Set<String>>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val flight = items[index]
        // Reading the state here makes this item recompose whenever any toggle writes a new set,
        // keeping the card highlight current.
        val selected = selectedFlightIds.value.contains(flight.id)
        // Keyed on flight, so one lambda survives recompositions; it rereads the state at click
        // time instead of using the stale selected value. For {A, B}, tapping B writes {A}.
        val onToggle: () -> Unit = remember(flight) {
            {
                if (selectedFlightIds.value.contains(flight.id)) {
                    selectedFlightIds.value = selectedFlightIds.value - flight.id
                } else {
                    selectedFlightIds.value = selectedFlightIds.value + flight.id
                }
            }
        }
        MonitoringFlightCard(
            flight = flight,
            isSelected = selected,
            onToggle = onToggle
        )
    }
}
