/*
 * Adapts an element-based content-type function to an index lookup into a fixed mechanic list.
 */
package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.Mechanic

class MechanicPoolContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Mechanic>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
