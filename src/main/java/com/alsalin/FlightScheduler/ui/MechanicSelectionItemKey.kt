package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.Mechanic

/**
 * Maps a list index to the key of the mechanic at that index.
 */
internal class MechanicSelectionItemKey(
    private val key: (Mechanic) -> Any,
    private val items: List<Mechanic>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The index must be within items, and keys must be unique.
        return key(items[index])
    }
}
