/*
 * The kinds of change that a FlightChange record can carry.
 */
package com.alsalin.FlightScheduler.model

enum class ChangeType {
    ADDED,
    REMOVED,
    GATE_CHANGED,
    EXPECTED_LANDING,
    CONFIRMED_LANDED,
    MISSING_SCHEDULE
}
