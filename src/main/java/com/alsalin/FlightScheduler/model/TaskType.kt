/*
 * Lists the five task kinds, in declaration order from Normal to SendOff.
 */
package com.alsalin.FlightScheduler.model

enum class TaskType {
    Normal,
    PostFlight,
    PreFlight,
    PickUp,
    SendOff
}
