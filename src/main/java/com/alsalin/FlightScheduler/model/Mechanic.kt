/*
 * Holds one mechanic's id and name; mroId defaults to empty, isSpecial to false.
 */
package com.alsalin.FlightScheduler.model

data class Mechanic(
    val id: String,
    val name: String,
    val mroId: String = "",
    val isSpecial: Boolean = false
)
