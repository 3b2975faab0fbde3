/*
 * Composable that shows a count with one decimal place followed by 项, in small text using the
 * variant color.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

internal class SelectedCountLabel(
    private val effectiveCount: Double,
) : @Composable (() -> Unit) {
    @Composable override fun invoke() {
        // Uses the default locale, so 2.5 may show as "2,5" where the comma is the decimal
        // separator; a whole 3.0 still shows as "3.0".
        Text(
            "${String.format(Locale.getDefault(), "%.1f", effectiveCount)} 项",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
