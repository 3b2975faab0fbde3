/*
 * Holds one immutable snapshot of screen state for assigning aircraft tasks to mechanics. It
 * covers task lists grouped by status, monitoring session values and timing, future-range filters,
 * selection and undo flags, workload figures, login and matching status, update download progress
 * and dialog inputs. Every property has a default, so the empty constructor already gives a usable
 * starting state. Each change is made by building a new instance, for example with the data class
 * copy, so an earlier snapshot is never altered.
 */
package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.AppUpdateInfo
import com.alsalin.FlightScheduler.model.DownloadState
import com.alsalin.FlightScheduler.model.FlightChange
import com.alsalin.FlightScheduler.model.LandingMonitorMode
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType

/**
 * The monitoring interval is held twice, with matching defaults: 15 in monitoringIntervalMinutes
 * and 15 * 60 * 1000 = 900000 in monitoringIntervalMs. Nothing in the class keeps the two in step,
 * so a copy that changes one must change the other as well. futureReferenceTaskTypes starts as the
 * set of every TaskType value, so by default no type is excluded. Timestamps default to 0L, and
 * the optional strings and other nullable fields default to null. Equality compares all
 * properties, so two states with the same values are equal.
 */
data class FlightMechanicUiState(
    val mechanics: List<Mechanic> = emptyList(),
    val unassignedTasks: List<AircraftTask> = emptyList(),
    val assignedTasks: List<AircraftTask> = emptyList(),
    val conflictingTasks: List<AircraftTask> = emptyList(),
    val monitoredTasks: List<AircraftTask> = emptyList(),
    val monitoringSessionData: String? = null,
    val monitoringCookie: String? = null,
    val monitoringPayload: String? = null,
    val monitoringToken: String? = null,
    val lastRefreshTimestamp: Long = 0L,
    val monitoringIntervalMinutes: Int = 15,
    val flightChanges: List<FlightChange> = emptyList(),
    val assignmentReviewMessage: String? = null,
    val newlyAssignedTaskIds: Set<String> = emptySet(),
    val isFutureCustomRangeEnabled: Boolean = false,
    val futureReferenceStartTime: Long = 0L,
    val futureReferenceEndTime: Long = 0L,
    val futureReferenceTaskTypes: Set<TaskType> = TaskType.values().toSet(),
    val selectedTaskIds: Set<String> = emptySet(),
    val isUndoEnabled: Boolean = false,
    val effectiveTaskCounts: Map<String, Double> = emptyMap(),
    val averageTasksPerMechanic: Double = 0.0,
    val isDebugModeEnabled: Boolean = false,
    val isRadicalModeEnabled: Boolean = false,
    val isFutureRhythmEnabled: Boolean = false,
    val ignoredFutureTaskIds: Set<String> = emptySet(),
    val landingMonitorMode: LandingMonitorMode = LandingMonitorMode.OFF,
    val subscribedTaskIds: Set<String> = emptySet(),
    val originalRefreshInterval: Int = 15,
    val monitoringIntervalMs: Long = 15 * 60 * 1000L,
    val monitoringErrorMessage: String? = null,
    val isLoginExpired: Boolean = false,
    val isMroLoggedIn: Boolean = false,
    val isMroChecking: Boolean = false,
    val mroIdMatchCandidates: List<MroMatchCandidate> = emptyList(),
    val mechanicPendingMatch: Mechanic? = null,
    val removedFlightSearchResults: List<ScrapedFlight>? = null,
    val isSearchingRemovedFlight: Boolean = false,
    val availableUpdate: AppUpdateInfo? = null,
    val downloadState: DownloadState = DownloadState.Idle,
    val lastSelectedTab: Int = 0,
    val isAssignmentNotepadView: Boolean = false,
    val notifiedMissingScheduleTaskIds: Set<String> = emptySet(),
    val isMissingScheduleAlertEnabled: Boolean = false,
    val missingScheduleTasks: List<AircraftTask> = emptyList(),
    val showWorkloadDiffConfirmDialog: Boolean = false,
    val workloadDiffDialogMaxTasks: Int = 0,
    val workloadDiffDialogMinTasks: Int = 0,
    val workloadDiffDialogAdditionalTasksCount: Int = 0
)
