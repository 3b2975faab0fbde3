/*
 * Row kinds for an assignment list: a mechanic header, a task row with conflict flag and assignee,
 * or an empty placeholder.
 */
package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic

sealed class AssignmentListItem {
    data class MechanicHeader(val mechanic: Mechanic) : AssignmentListItem()
    data class TaskItem(
        val task: AircraftTask, 
        val hasConflictWithMechanicsOtherTasks: Boolean,
        val assignedMechanicName: String? // 已分配机械师的名字
    ) : AssignmentListItem()
    /**
     * Stateless, so one instance serves every placeholder row.
     */
    object NoAssignmentsPlaceholder : AssignmentListItem()
}
