package com.alsalin.FlightScheduler.model

/**
 * Represents the entire state of the application.
 * It acts as a single source of truth for the UI state.
 */
data class AppState(
    // Assignment state
    val mechanics: List<Mechanic>,
    val unassignedTasks: List<AircraftTask>,
    val assignedTasks: List<AircraftTask>,
    val conflictingTasks: List<AircraftTask>,

    // Monitoring state
    val monitoredTasks: List<AircraftTask>,
    val monitoringSessionData: String?,
    val monitoringCookie: String?,
    val monitoringPayload: String?,
    val monitoringToken: String?,
    val monitoringIntervalMinutes: Int,
    val flightChanges: List<FlightChange>,

    // UI settings state
    val isDebugModeEnabled: Boolean,
    val isRadicalModeEnabled: Boolean = false,
    val isFutureRhythmEnabled: Boolean = false,

    val ignoredFutureTaskIds: Set<String> = emptySet(),

    val isFutureCustomRangeEnabled: Boolean = false,
    val futureReferenceStartTime: Long = 0L,
    val futureReferenceEndTime: Long = 0L,
    val futureReferenceTaskTypes: Set<TaskType> = TaskType.entries.toSet(),
    val landingMonitorMode: LandingMonitorMode = LandingMonitorMode.OFF,

    // Set of task IDs currently subscribed to
    val subscribedTaskIds: Set<String> = emptySet(),

    // Refresh interval to restore
    val originalRefreshInterval: Int = 15,

    // Last selected tab
    val lastSelectedTab: Int = 0,
    // Current view mode of the Assignment Notepad
    val isAssignmentNotepadView: Boolean = false,
    // Task IDs already notified about a missing schedule
    val notifiedMissingScheduleTaskIds: Set<String> = emptySet(),
    // Enable missing schedule notifications (defaults to false/OFF)
    val isMissingScheduleAlertEnabled: Boolean = false
)
