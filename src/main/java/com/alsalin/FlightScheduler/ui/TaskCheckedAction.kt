/*
 * Checkbox callback that adds or removes one task's id in a copy of the selection, then reports
 * the new set.
 */
package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.AircraftTask

internal class TaskCheckedAction(
    private val selectedTaskIds: Set<String>,
    private val task: AircraftTask,
    private val onSelectedTaskIdsChange: (Set<String>) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // The copy leaves the caller's set untouched.
        val newSelectedIds = selectedTaskIds.toMutableSet()
        // Adding an id already present, or removing an absent one, gives an equal set.
        if (checked) {
            newSelectedIds.add(task.id)
        } else {
            newSelectedIds.remove(task.id)
        }
        onSelectedTaskIdsChange(newSelectedIds)
    }
}
