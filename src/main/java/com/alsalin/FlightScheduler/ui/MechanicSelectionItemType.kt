package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.Mechanic

/**
 * Maps a list index to the content type of the mechanic at that index.
 */
internal class MechanicSelectionItemType(
    private val contentType: (Mechanic) -> Any?,
    private val items: List<Mechanic>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws when the index falls outside items; a null type is allowed.
        return contentType(items[index])
    }
}
