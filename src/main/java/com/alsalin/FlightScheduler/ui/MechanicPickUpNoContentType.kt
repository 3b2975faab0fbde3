package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.Mechanic

/**
 * Default content type for the pick-up mechanic list: every item has none.
 */
internal object MechanicPickUpNoContentType : (Mechanic) -> Any? {
    /**
     * A null type for every item lets all rows share reuse slots.
     */
    override fun invoke(mechanic: Mechanic): Any? {
        return null
    }
}
