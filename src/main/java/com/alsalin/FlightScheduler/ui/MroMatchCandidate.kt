/*
 * Holds the code, name and department of one candidate match.
 */
package com.alsalin.FlightScheduler.ui

data class MroMatchCandidate(
    val code: String,
    val name: String,
    val department: String,
)
