/*
 * Draws one MRO match candidate as a clickable card in a lazy list, showing name, code and
 * department. Tapping the card passes the candidate's code and the stored Context to the view
 * model's confirmMroIdMatch.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the candidate list, view model and Context, so the composable needs only an index to draw
 * an item and handle its tap.
 */
class ItemContent(
    private val items: List<MroMatchCandidate>,
    private val viewModel: FlightMechanicViewModel,
    private val context: Context
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp)
                .clickable {
                    // Only the code is passed on. The name and department are shown but not used
                    // for the match.
                    viewModel.confirmMroIdMatch(item.code, context)
                },
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            )
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                // 显示姓名和工号
                Text(
                    text = "${item.name} (工号: ${item.code})",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // Adds 4dp of space between the name line and the department line.
                Spacer(modifier = Modifier.height(4.dp))
                // 显示部门
                Text(
                    text = item.department,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        }
    }
}
