/*
 * Draws one selectable task row of a lazy list as an outlined card. TaskItemContent reads the
 * AircraftTask at an index, picks a colour from its task type, and treats the task as selected
 * when its id is in the shared tempSelected set. TaskCardContent then draws the card body. The
 * card click and the checkbox both write a new set back into tempSelected, which recomposes every
 * row that reads it.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.ui.theme.taskNormalColor
import com.alsalin.FlightScheduler.ui.theme.taskPickUpColor
import com.alsalin.FlightScheduler.ui.theme.taskPostFlightColor
import com.alsalin.FlightScheduler.ui.theme.taskPreFlightColor
import com.alsalin.FlightScheduler.ui.theme.taskSendOffColor
import com.alsalin.FlightScheduler.util.formatTimestampToTimeString

/**
 * Every rendered index must hold an AircraftTask, and tempSelected holds the ids of the selected
 * tasks, shared with the caller.
 */
class TaskItemContent(
	private val items: List<Any?>,
	private val tempSelected: MutableState<Set<String>>
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// The cast throws ClassCastException for a non-task item, and an index past the end throws
		// IndexOutOfBoundsException.
		val task = items.get(index) as AircraftTask
		val isSelected = tempSelected.value.contains(task.id)
		// Each task type has its own theme colour, shown as the narrow bar beside the checkbox.
		var taskColor = when (task.taskType) {
			TaskType.Normal -> taskNormalColor
			TaskType.PostFlight -> taskPostFlightColor
			TaskType.PreFlight -> taskPreFlightColor
			TaskType.PickUp -> taskPickUpColor
			TaskType.SendOff -> taskSendOffColor
		}
		var modifier = Modifier.fillMaxWidth()
		// Keyed on the selected set and task so the click handler is rebuilt with the current
		// selection state instead of a stale one.
		val onClick = remember(tempSelected.value, task) {
			TaskCheckedAction(tempSelected.value, task) { tempSelected.value = it }
		}
		val clickable =
			modifier.clickable { onClick(!isSelected) }
		// Selected cards use the primary container colour at 30% opacity, and others use the plain
		// surface.
		val containerColor = if (isSelected) {
			MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
		} else {
			MaterialTheme.colorScheme.surface
		}
		val colors = CardDefaults.outlinedCardColors(
			containerColor = containerColor
		)
		// Selection also thickens the border from 1 dp to 2 dp and switches it to the primary
		// colour.
		val borderWidth = if (isSelected) 2.dp else 1.dp
		val borderColor = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
		val border = BorderStroke(borderWidth, borderColor)

		OutlinedCard(
			modifier = clickable,
			shape = RoundedCornerShape(8.dp),
			colors = colors,
			border = border
		) {
			TaskCardContent(isSelected, task, tempSelected, taskColor)
		}
	}
}

/**
 * Card body: the selection checkbox, a type colour bar, aircraft and flight, gate and times.
 */
@Composable
private fun TaskCardContent(
	isSelected: Boolean,
	task: AircraftTask,
	tempSelected: MutableState<Set<String>>,
	taskColor: Color
) {
	Row(
		modifier = Modifier.fillMaxWidth().padding(8.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
		// The checkbox edits the set directly, not through TaskCheckedAction, and plus and minus
		// return a new set, so {a} plus b gives {a, b} and the state sees a new value.
		Checkbox(
			checked = isSelected,
			onCheckedChange = { checked ->
				tempSelected.value = if (checked) tempSelected.value + task.id else tempSelected.value - task.id
			}
		)
		// This 4 by 36 dp bar marks the task type.
		Box(modifier = Modifier.width(4.dp).height(36.dp).background(taskColor, RoundedCornerShape(2.dp)))
		Spacer(Modifier.width(8.dp))
		// Weight 1 lets the text column take the width left after the checkbox, bar and spacer.
		Column(modifier = Modifier.weight(1f)) {
			// The flight number follows a space when present, so aircraft A1 with flight F2 shows
			// "A1 F2", and with no flight it shows just "A1".
			Text(
				text = task.aircraftNumber + (task.flightNumber?.let { " $it" } ?: ""),
				fontSize = 14.sp,
				fontWeight = FontWeight.Bold
			)
			// The second line shows the gate, then the arrival and departure timestamps, each
			// formatted by formatTimestampToTimeString.
			Text(
				text = "机位: ${task.gate}  到达: ${formatTimestampToTimeString(task.arrivalTime)}  起飞: ${formatTimestampToTimeString(task.departureTime)}",
				fontSize = 12.sp,
				color = MaterialTheme.colorScheme.onSurfaceVariant
			)
		}
	}
}
