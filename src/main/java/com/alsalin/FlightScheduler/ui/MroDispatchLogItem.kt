/*
 * Builds the item-content lambda for a lazy list of log lines. Each index looks up its string and
 * renders it as small monospace text prefixed with "> ".
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

fun MroDispatchLogItem(
    items: List<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
    val log = items[index]
    val color = when {
        // Entries containing the info emoji get their own color, and every other entry, errors
        // included, renders green.
        log.contains("ℹ️") -> Color(0xFF64B5F6)
        else -> Color.Green
    }
    Text(
        "> $log",
        color = color,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 14.sp
    )
}
