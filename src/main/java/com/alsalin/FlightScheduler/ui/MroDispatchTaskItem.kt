/*
 * Builds the per-index row renderer for a lazy list of aircraft tasks. For each index it finds the
 * assigned mechanic by id in the mechanics list. The left column shows the aircraft and flight
 * numbers with the mechanic's name, and the right side shows a colored status read from a shared
 * progress map keyed by task id. Because that MutableState is read inside the composable lambda,
 * rows recompose whenever a new map is assigned.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic

// 常量定义
const val TASK_STATUS_COMPLETE = "完成"
const val TASK_STATUS_SKIP = "已跳过"

fun MroDispatchTaskItem(
    items: List<AircraftTask>,
    mechanics: List<Mechanic>,
    taskProgressDelegate: MutableState<Map<String, String>>,
): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
    val task = items[index]
    val mechanic = mechanics.find { it.id == task.assignedMechanicId }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "${task.aircraftNumber} (${task.flightNumber})",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // When no mechanic's id equals assignedMechanicId, the fallback label is shown instead
            // of a name.
            Text(
                "执行人: ${mechanic?.name ?: "未设置"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        val taskProgress by taskProgressDelegate
        // Tasks missing from the map get an empty status, which falls through to the theme's
        // primary color.
        val status = taskProgress[task.id] ?: ""
        val statusColor = when {
            // Completed and skipped tasks share one color. Other statuses are classified only by a
            // leading emoji, so the emoji must start the string to match.
            status == TASK_STATUS_COMPLETE || status == TASK_STATUS_SKIP -> Color(0xFF2E7D32)
            status.startsWith("❌") -> Color.Red
            status.startsWith("⚠️") -> Color(0xFFF57C00)
            else -> MaterialTheme.colorScheme.primary
        }
        Text(status, color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
    HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray.copy(alpha = 0.3f))
}
