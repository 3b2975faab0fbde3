package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.ui.theme.taskNormalColor
import com.alsalin.FlightScheduler.ui.theme.taskPickUpColor
import com.alsalin.FlightScheduler.ui.theme.taskPostFlightColor
import com.alsalin.FlightScheduler.ui.theme.taskPreFlightColor
import com.alsalin.FlightScheduler.ui.theme.taskSendOffColor

class TaskItemContent(
	private val items: List<Any?>,
	private val tempSelected: MutableState<Set<String>>
) : @Composable LazyItemScope.(Int) -> Unit {
	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
		// Every entry must be an AircraftTask, or this cast throws.
		val task = items.get(index) as AircraftTask
		// Selection is by id, so tasks sharing an id select and deselect together.
		val isSelected = tempSelected.value.contains(task.id)
		// As an expression this when must cover every TaskType, so a new type needs a color here.
		var taskColor = when (task.taskType) {
			TaskType.Normal -> taskNormalColor
			TaskType.PostFlight -> taskPostFlightColor
			TaskType.PreFlight -> taskPreFlightColor
			TaskType.PickUp -> taskPickUpColor
			TaskType.SendOff -> taskSendOffColor
		}
		var modifier = Modifier.fillMaxWidth()
		// Keyed on isSelected and task so the click handler is rebuilt with the current selection
		// state instead of a stale one.
		val onClick = remember(isSelected, task) {
			TaskSelectionToggle(isSelected, task, tempSelected)
		}
		val clickable =
			modifier.clickable(onClick = onClick)
		// Selected cards get a 30% primary tint plus a 2dp primary border; others keep surface
		// with 1dp outlineVariant.
		val containerColor = if (isSelected) {
			MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
		} else {
			MaterialTheme.colorScheme.surface
		}
		val colors = CardDefaults.outlinedCardColors(
			containerColor = containerColor
		)
		val borderWidth = if (isSelected) 2.dp else 1.dp
		val borderColor = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
		val border = BorderStroke(borderWidth, borderColor)

		OutlinedCard(
			modifier = clickable,
			shape = RoundedCornerShape(8.dp),
			colors = colors,
			border = border,
			content = TaskCardContent(isSelected, task, tempSelected, taskColor)
		)
	}
}
