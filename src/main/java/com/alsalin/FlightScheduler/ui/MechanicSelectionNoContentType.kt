package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.Mechanic

/**
 * Default content type for the mechanic list: every item has none.
 */
internal object MechanicSelectionNoContentType : (Mechanic) -> Any? {
    /**
     * Returning null puts every mechanic row in one reuse group.
     */
    override fun invoke(mechanic: Mechanic): Any? {
        return null
    }
}
