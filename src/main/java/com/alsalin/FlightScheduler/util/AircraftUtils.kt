package com.alsalin.FlightScheduler.util

import java.util.Locale

/**
 * Normalizes aircraft tail numbers to a BXXXX format:
 * - Trim whitespace and uppercase letters
 * - Remove hyphens and underscores
 * - Ensure it starts with the letter 'B'
 */
fun normalizeAircraftNumber(input: String): String {
    val cleaned = input.trim().uppercase(Locale.ROOT)
        .replace("-", "")
        .replace("_", "")
    // A blank result returns empty rather than a lone "B".
    if (cleaned.isBlank()) return ""
    // Input already starting with B is kept, so "b-1234" and "1234" both give "B1234".
    return if (cleaned.startsWith("B") || cleaned == "B") cleaned else "B$cleaned"
}
