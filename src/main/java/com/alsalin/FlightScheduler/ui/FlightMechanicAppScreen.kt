/*
 * Hosts the main screen: a tab row bound to a horizontal pager, full-screen views layered over it,
 * and dialogs. Data comes from the view model's uiState flow, and each action is forwarded to a
 * view model method. Which view or dialog is open lives only in this composable's remembered
 * state. Start-up effects begin listening, resume monitoring and run the login and update checks.
 * Other effects react to navigation requests, newly added tasks and the settled page, which is
 * written back so the next start opens on it. TaskListToolbar is a stateless block of buttons that
 * the task-list page wires up.
 */
package com.alsalin.FlightScheduler.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.DownloadState
import com.alsalin.FlightScheduler.model.FullScreenMode
import com.alsalin.FlightScheduler.util.KeepAliveUtils
import kotlinx.coroutines.launch

/**
 * The list order fixes the page indices used everywhere here: the pager's when branches,
 * scrollToPage(pagerState, 1) for the task list, and the coerceIn bound of lastIndex, which is 4.
 * The list's size also sets the page count.
 */
private val tabTitles = listOf("数据管理", "任务列表", "安排结果", "航班监控", "使用说明")

/**
 * The main screen: five tabs over a pager (0 crew and add task, 1 task list, 2 assignment results,
 * 3 flight monitoring, 4 help), the full-screen views opened through FullScreenMode, and the
 * dialogs driven by the UI state. onCheckExactAlarmPermission wraps the actions that start
 * monitoring and runs them once exact alarms are allowed.
 */
@Composable
fun FlightMechanicAppScreen(
    modifier: Modifier = Modifier,
    viewModel: FlightMechanicViewModel,
    onCheckExactAlarmPermission: (() -> Unit) -> Unit = { it() }
) {
    // Only its applicationContext goes to the long-lived start-up calls. The lambdas below pass
    // this context to the view model directly.
    val context = LocalContext.current
    // The State itself is kept alongside the delegated value because addUnassignedTasks takes the
    // holder, not a value captured at this composition.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    // A new navigationEvent value recomposes the screen and restarts the effect keyed on it.
    val navigationEvent by viewModel.navigationEvent.collectAsState()
    // The scope is tied to this composition. Tab clicks and onGoArrange launch their page scrolls
    // in it, and those scrolls are cancelled if the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // The remembered tab is only read for the first page; later changes come from the pager.
    val pagerState = rememberPagerState(
        initialPage = uiState.lastSelectedTab.coerceIn(0, tabTitles.lastIndex)
    ) { tabTitles.size }

    // Only one full-screen view can be open at a time, and None shows the pager alone. It is
    // remembered but not saved, so it resets to None when this composable is recreated.
    var fullScreenMode by remember { mutableStateOf(FullScreenMode.None) }
    var showMroLogin by remember { mutableStateOf(false) }
    // Set together with isMroRecallMode by openMroDispatch just before the switch to MroDispatch.
    // MroDispatchScreen reads both.
    var mroDispatchTasks by remember { mutableStateOf<List<AircraftTask>>(emptyList()) }
    var isMroRecallMode by remember { mutableStateOf(false) }
    // A non-null task opens MechanicAssignmentDialog. Choosing to edit details moves the task to
    // taskBeingEdited and clears this field, so only one of the two dialogs shows.
    var taskBeingAssigned by remember { mutableStateOf<AircraftTask?>(null) }
    var taskBeingEdited by remember { mutableStateOf<AircraftTask?>(null) }
    var showClearAllDialog by remember { mutableStateOf(false) }
    var showClearPendingDialog by remember { mutableStateOf(false) }
    var showMonitoringImportDialog by remember { mutableStateOf(false) }
    // Text of the add-mechanic field. It is cleared right after addMechanic is called, whatever
    // that call decides.
    var newMechanicName by remember { mutableStateOf("") }
    // AddTaskSection appends here; the effect below hands the new tasks to the view model.
    val unassignedTasksListForAdding = remember { mutableStateListOf<AircraftTask>() }

    // --- Start-up calls nothing else makes. The application context outlives this screen, so the
    // view model's long-lived collector does not hold the activity. ---
    LaunchedEffect(Unit) {
        // Listening starts before monitoring is resumed, followed by the login check and the
        // update check. Keyed on Unit, so the block runs once per entry into composition, not on
        // recomposition.
        val appContext = context.applicationContext
        viewModel.startListeningForMonitoringEvents(appContext)
        viewModel.resumeMonitoringIfNeeded(appContext)
        viewModel.checkMroLoginStatus()
        viewModel.checkForUpdate(appContext)
    }

    // A notification asked for the monitoring page.
    LaunchedEffect(navigationEvent) {
        // A null event does nothing, so a restart after the event is reset is a no-op.
        if (navigationEvent != null) {
            // Any open full-screen view is closed first, so the monitoring page is actually
            // visible once the pager reaches it.
            fullScreenMode = FullScreenMode.None
            scrollToMonitoringPage(pagerState)
            // Runs after scrollToMonitoringPage returns, so the event is marked handled only after
            // the page change has been requested.
            viewModel.onNavigationHandled()
        }
    }

    // Remembers the page for the next start, whether it was reached by a tab or by swiping.
    LaunchedEffect(pagerState) {
        // settledPage changes only when a swipe or scroll animation ends, so pages passed
        // mid-scroll are not stored. The comparison skips redundant writes. For example, a stored
        // tab of 7 starts the pager on 4, and the first emission of 4 differs from 7, so 4 is
        // written back.
        snapshotFlow { pagerState.settledPage }.collect { page ->
            if (page != viewModel.uiState.value.lastSelectedTab) viewModel.setLastSelectedTab(page)
        }
    }

    // Keyed on the list's size. An append in AddTaskSection grows it and restarts this effect, and
    // clear() then drops it to 0, which restarts it again. The isNotEmpty check makes that second
    // pass a no-op. For example, 0 → 2 hands both tasks over, then 2 → 0 does nothing.
    LaunchedEffect(unassignedTasksListForAdding.size) {
        if (unassignedTasksListForAdding.isNotEmpty()) {
            // The tasks are handed over before the list is cleared, so none are lost between the
            // two calls.
            addUnassignedTasks(unassignedTasksListForAdding, uiStateHolder, viewModel)
            unassignedTasksListForAdding.clear()
        }
    }

    // Re-keyed on the message, so each change to a different non-null message shows one long
    // toast. Null shows nothing, and an identical message set twice in a row does not restart the
    // effect.
    LaunchedEffect(uiState.assignmentReviewMessage) {
        uiState.assignmentReviewMessage?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
    }

    // Both handlers can be enabled at once. The one registered later, for the login overlay, gets
    // the back press first, which matches the login screen being drawn on top.
    BackHandler(enabled = fullScreenMode != FullScreenMode.None) { fullScreenMode = FullScreenMode.None }
    BackHandler(enabled = showMroLogin) { showMroLogin = false }

    // Shared by the results page (dispatch or recall) and the assignment dialog. It only opens the
    // full-screen view; the dispatching itself happens in MroDispatchScreen.
    val openMroDispatch: (List<AircraftTask>, Boolean) -> Unit = { tasks, isRecall ->
        mroDispatchTasks = tasks
        isMroRecallMode = isRecall
        fullScreenMode = FullScreenMode.MroDispatch
    }

    // The Box lets the full-screen views and the login overlay below stack over the column of tabs
    // and pager.
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // currentPage follows the page nearest the snap position during a swipe, so the tab
            // indicator moves before the page settles.
            TabRow(selectedTabIndex = pagerState.currentPage) {
                tabTitles.forEachIndexed { index, title ->
                    // Content without the text slot's 16dp side padding, so five titles fit a phone's width.
                    Tab(
                        selected = pagerState.currentPage == index,
                        onClick = { coroutineScope.launch { scrollToPage(pagerState, index) } }
                    ) { Text(title, fontSize = 13.sp, maxLines = 1, modifier = Modifier.padding(vertical = 14.dp)) }
                }
            }

            // weight(1f) gives the pager all the height left under the tab row.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) { page ->
                when (page) {
                    // 0. 数据管理：组员池 + 任务录入
                    0 -> Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        MechanicPoolSection(
                            newMechanicName = newMechanicName,
                            onNewMechanicNameChange = { newMechanicName = it },
                            mechanicsList = uiState.mechanics,
                            onAddMechanic = {
                                viewModel.addMechanic(newMechanicName, context)
                                newMechanicName = ""
                            },
                            onRemoveMechanic = { viewModel.removeMechanic(it) },
                            onUpdateMechanic = { viewModel.updateMechanic(it) },
                            onAutoMatch = { viewModel.autoMatchMroId(it, context) }
                        )
                        // Receives the mutable list itself. Tasks it appends reach the view model
                        // through the size-keyed effect above, not through a callback.
                        AddTaskSection(
                            mechanics = uiState.mechanics,
                            unassignedTasks = unassignedTasksListForAdding,
                            monitoredTasks = uiState.monitoredTasks
                        )
                    }

                    // 1. 任务列表：导入、智能安排、撤回、清空
                    1 -> Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
                        // The imports and full screen only change fullScreenMode. The two clear
                        // actions only raise their confirm dialogs; the view model is called on
                        // confirm.
                        TaskListToolbar(
                            isUndoEnabled = uiState.isUndoEnabled,
                            isRadicalModeEnabled = uiState.isRadicalModeEnabled,
                            onClipboardImport = { fullScreenMode = FullScreenMode.ClipboardImport },
                            onWebImport = { fullScreenMode = FullScreenMode.WebScraper },
                            // An empty monitoring list goes to importFromMonitoring, which reports it.
                            onImportFromMonitoring = {
                                if (uiState.monitoredTasks.isEmpty()) viewModel.importFromMonitoring(context)
                                else showMonitoringImportDialog = true
                            },
                            onAutoAssign = { viewModel.autoAssignTasks() },
                            onUndo = { viewModel.undoLastAssignment(context) },
                            onResetAssignments = { viewModel.resetAssignments() },
                            onRadicalModeChange = { viewModel.setRadicalModeEnabled(it) },
                            onClearPending = { showClearPendingDialog = true },
                            onClearAll = { showClearAllDialog = true },
                            onFullScreen = { fullScreenMode = FullScreenMode.CurrentTasks }
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Unassigned and conflicting tasks are merged and de-duplicated by id,
                        // keeping the first occurrence. For example, [A, B] plus [B', C] with B'
                        // sharing B's id gives [A, B, C], so the unassigned entry wins.
                        CurrentTasksSection(
                            tasks = (uiState.unassignedTasks + uiState.conflictingTasks).distinctBy { it.id },
                            mechanics = uiState.mechanics,
                            onTaskClick = { taskBeingAssigned = it },
                            onDeleteTask = { viewModel.deleteTask(it) },
                            onIgnoreTask = { viewModel.toggleTaskIgnore(it, context) },
                            modifier = Modifier.fillMaxWidth().weight(1f)
                        )
                    }

                    // 2. 安排结果
                    2 -> AssignmentResultsSection(
                        modifier = Modifier.fillMaxSize(),
                        assignedTasks = uiState.assignedTasks,
                        mechanics = uiState.mechanics,
                        onTaskClick = { taskBeingAssigned = it },
                        assignmentReviewMessage = uiState.assignmentReviewMessage,
                        onCopyPostFlightToPreFlight = { ids -> viewModel.copyPostFlightToPreFlight(context, ids) },
                        newlyAssignedTaskIds = uiState.newlyAssignedTaskIds,
                        onNewAssignmentsConsumed = { viewModel.onNewAssignmentsConsumed() },
                        selectedTaskIds = uiState.selectedTaskIds,
                        onSelectedTaskIdsChange = { viewModel.onSelectedTaskIdsChange(it) },
                        effectiveTaskCounts = uiState.effectiveTaskCounts,
                        averageTasksPerMechanic = uiState.averageTasksPerMechanic,
                        onBatchUnassign = { viewModel.unassignSelectedTasks(context) },
                        onMroDispatch = { openMroDispatch(it, false) },
                        onMroRecall = { openMroDispatch(it, true) },
                        isMroLoggedIn = uiState.isMroLoggedIn,
                        isMroChecking = uiState.isMroChecking,
                        onMroLoginClick = { showMroLogin = true },
                        isRadicalModeEnabled = uiState.isRadicalModeEnabled,
                        isNotepadView = uiState.isAssignmentNotepadView,
                        onNotepadViewChange = { viewModel.setAssignmentNotepadView(it) },
                        onUpdateTask = { viewModel.updateTask(it) },
                        onDeleteTask = { viewModel.deleteTask(it) },
                        onAddTask = { viewModel.addUnassignedTask(it) },
                        monitoredTasks = uiState.monitoredTasks,
                        isDebugMode = uiState.isDebugModeEnabled,
                        onExportComparisonReport = { viewModel.exportAssignmentComparisonReport(context) }
                    )

                    // 3. 航班监控
                    3 -> FlightMonitoringScreen(
                        viewModel = viewModel,
                        onOpenFullScreen = { fullScreenMode = it },
                        onCheckExactAlarmPermission = onCheckExactAlarmPermission,
                        // "去安排" has imported the missing tasks; show them in the task list.
                        onGoArrange = { coroutineScope.launch { scrollToPage(pagerState, 1) } }
                    )

                    // 4. 使用说明
                    else -> HelpScreen(
                        isDebugMode = uiState.isDebugModeEnabled,
                        onJumpToVendorSettings = { KeepAliveUtils.jumpToVendorSettings(context) },
                        onExportComparisonReport = { viewModel.exportAssignmentComparisonReport(context) },
                        onClearMroToken = { viewModel.clearMroCredentials(context) },
                        onExitDebugMode = { viewModel.setDebugMode(false) },
                        onEnterDebugMode = { viewModel.setDebugMode(true) }
                    )
                }
            }
        }

        // --- Full-screen views, drawn over the pager so its state stays attached ---
        val closeFullScreen = { fullScreenMode = FullScreenMode.None }
        // Drawn after the column in the same Box, so the selected view covers the pager while the
        // pager stays composed underneath.
        when (fullScreenMode) {
            // Same merged, de-duplicated list as the task-list page, placed in the wrapper's
            // content area.
            FullScreenMode.CurrentTasks -> FullScreenWrapper(title = "任务列表", onDismiss = closeFullScreen) { contentModifier ->
                CurrentTasksSection(
                    tasks = (uiState.unassignedTasks + uiState.conflictingTasks).distinctBy { it.id },
                    mechanics = uiState.mechanics,
                    onTaskClick = { taskBeingAssigned = it },
                    onDeleteTask = { viewModel.deleteTask(it) },
                    onIgnoreTask = { viewModel.toggleTaskIgnore(it, context) },
                    modifier = contentModifier.fillMaxSize()
                )
            }

            // Web and clipboard imports both end in handleImportedTasks. Closing is left to each
            // screen's onDismiss.
            FullScreenMode.WebScraper -> WebScraperScreen(
                onDismiss = closeFullScreen,
                onImportTasks = { viewModel.handleImportedTasks(it, context) },
                isDebugMode = uiState.isDebugModeEnabled
            )

            FullScreenMode.ClipboardImport -> ClipboardImportScreen(
                onDismiss = closeFullScreen,
                onImportTasks = { viewModel.handleImportedTasks(it, context) }
            )

            FullScreenMode.MonitoringImport -> MonitoringImportScreen(
                onDismiss = closeFullScreen,
                // The screen hands over (tasks, token, cookie, filter JSON, session data).
                onImportAndMonitor = { tasks, token, cookie, payload, sessionData ->
                    onCheckExactAlarmPermission {
                        // Runs only if onCheckExactAlarmPermission invokes the block; with the
                        // default parameter it runs at once. The arguments are passed in a
                        // different order from the lambda's: sessionData, cookie, payload, then
                        // token.
                        viewModel.startMonitoring(tasks, sessionData, cookie, payload, token, context)
                    }
                },
                isDebugMode = uiState.isDebugModeEnabled
            )

            // Each setting is written to the view model as soon as it changes, and the current
            // values come back through uiState.
            FullScreenMode.MonitoringSettings -> FullScreenWrapper(title = "监控设置", onDismiss = closeFullScreen) { contentModifier ->
                Column(modifier = contentModifier.verticalScroll(rememberScrollState())) {
                    MonitoringSettingsSection(
                        currentInterval = uiState.monitoringIntervalMinutes,
                        onIntervalSelected = { viewModel.updateMonitoringInterval(it, context) },
                        isFutureRhythmEnabled = uiState.isFutureRhythmEnabled,
                        onToggleFutureRhythm = { viewModel.setFutureRhythmEnabled(it) },
                        monitoredTasks = uiState.monitoredTasks,
                        ignoredFutureTaskIds = uiState.ignoredFutureTaskIds,
                        onToggleIgnoredTask = { viewModel.toggleIgnoredFutureTask(it) },
                        isFutureCustomRangeEnabled = uiState.isFutureCustomRangeEnabled,
                        onSetFutureCustomRangeEnabled = { viewModel.setFutureCustomRangeEnabled(it) },
                        futureReferenceStartTime = uiState.futureReferenceStartTime,
                        futureReferenceEndTime = uiState.futureReferenceEndTime,
                        onSetFutureTimeRange = { start, end -> viewModel.setFutureReferenceTimeRange(start, end) },
                        futureReferenceTaskTypes = uiState.futureReferenceTaskTypes,
                        onSetFutureTaskTypes = { viewModel.setFutureReferenceTaskTypes(it) },
                        isMissingScheduleAlertEnabled = uiState.isMissingScheduleAlertEnabled,
                        onToggleMissingScheduleAlert = { viewModel.setMissingScheduleAlertEnabled(it) },
                        onAdvancedSettingsClick = {}
                    )
                }
            }

            FullScreenMode.MonitoringViewer -> MonitoringViewerScreen(onDismiss = closeFullScreen)

            // In recall mode each finished task is marked cancelled, otherwise dispatched. An
            // authentication failure sets the stored login status to false.
            FullScreenMode.MroDispatch -> MroDispatchScreen(
                tasks = mroDispatchTasks,
                mechanics = uiState.mechanics,
                isRecallMode = isMroRecallMode,
                onTaskDispatched = { taskId ->
                    if (isMroRecallMode) viewModel.markTaskAsMroCancelled(taskId) else viewModel.markTaskAsMroDispatched(taskId)
                },
                onAuthFailure = { viewModel.updateMroLoginStatus(false) },
                onDismiss = closeFullScreen
            )

            // No screen exists for DuplicateTasks.
            FullScreenMode.DuplicateTasks, FullScreenMode.None -> Unit
        }

        // Drawn last in the Box, so the login screen covers any open full-screen view.
        if (showMroLogin) {
            MroLoginScreen(viewModel = viewModel, onDismiss = { showMroLogin = false })
        }
    }

    // --- Dialogs ---

    taskBeingAssigned?.let { task ->
        MechanicAssignmentDialog(
            taskToEdit = task,
            allMechanics = uiState.mechanics,
            allAssignedTasks = uiState.assignedTasks,
            onAssign = { originalTask, mechanicIds, isMultiPerson, isForced, ignoreConflict, pickUpIds, sendOffIds, dispatchToMro ->
                val assignedBefore = viewModel.uiState.value.assignedTasks
                val error = viewModel.handleTaskAssignment(
                    originalTask, mechanicIds, isMultiPerson, isForced, ignoreConflict, pickUpIds, sendOffIds
                )
                // "安排并MRO派工" also sends the assignment to MRO when logged in there; "安排" only saves.
                if (error == null && dispatchToMro && viewModel.uiState.value.isMroLoggedIn) {
                    // Read again after handleTaskAssignment returns. Comparing it with
                    // assignedBefore picks out tasks that were not there before the assignment.
                    val assigned = viewModel.uiState.value.assignedTasks
                    // Shared parts get fresh ids, and a task leaving a group keeps its first part's id.
                    val updated = assigned.find { it.id == originalTask.id }
                        ?: assigned.find { it !in assignedBefore && it.assignedMechanicId in mechanicIds && it.taskType == originalTask.taskType }
                    // A task in a duplicate group is dispatched together with every assigned task
                    // sharing its group id. For example, if three assigned tasks carry the found
                    // task's group id, all three open in the dispatch screen. Otherwise only the
                    // task itself goes, or nothing when neither lookup found it.
                    val tasksToDispatch = if (updated?.duplicateGroupId != null) {
                        assigned.filter { it.duplicateGroupId == updated.duplicateGroupId }
                    } else {
                        listOfNotNull(updated)
                    }
                    // An empty list never opens the dispatch screen.
                    if (tasksToDispatch.isNotEmpty()) openMroDispatch(tasksToDispatch, false)
                }
                error
            },
            onEditDetailsClicked = {
                taskBeingEdited = task
                taskBeingAssigned = null
            },
            onDismiss = { taskBeingAssigned = null }
        )
    }

    // 从航班监控导入：choose the monitored tasks to import, assign one by hand or ignore it.
    if (showMonitoringImportDialog) {
        // Manual assignment closes this dialog before setting taskBeingAssigned, so the assignment
        // dialog opens in its place. Ignoring a task leaves this dialog open.
        MonitoringImportSelectionDialog(
            tasks = uiState.monitoredTasks,
            onDismiss = { showMonitoringImportDialog = false },
            onConfirm = { selected ->
                viewModel.handleImportedTasks(selected, context)
                showMonitoringImportDialog = false
            },
            onManualAssignConfirmed = { task ->
                showMonitoringImportDialog = false
                taskBeingAssigned = task
            },
            onIgnoreTask = { viewModel.toggleTaskIgnore(it, context) }
        )
    }

    // Saving closes the dialog. The task was moved here from taskBeingAssigned, so the assignment
    // dialog does not reopen afterwards.
    taskBeingEdited?.let { task ->
        EditTaskDialog(
            taskToEdit = task,
            allMechanics = uiState.mechanics,
            monitoredTasks = uiState.monitoredTasks,
            onSave = {
                viewModel.updateTask(it)
                taskBeingEdited = null
            },
            onDismiss = { taskBeingEdited = null }
        )
    }

    // 模糊匹配选择弹窗: tapping a card confirms that candidate.
    if (uiState.mroIdMatchCandidates.isNotEmpty()) {
        // The dialog stays while the candidate list is non-empty. An outside tap and the cancel
        // button both call clearMroIdMatchState.
        val candidates = uiState.mroIdMatchCandidates
        AlertDialog(
            onDismissRequest = { viewModel.clearMroIdMatchState() },
            title = { FuzzyMatchDialogTitle() },
            text = {
                Column {
                    // The prompt line appears only when a mechanic is pending; the candidate list
                    // is shown either way.
                    uiState.mechanicPendingMatch?.let {
                        Text("组员「${it.name}」匹配到 ${candidates.size} 条记录，请点击正确的一项：", fontSize = 13.sp)
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    // The list is capped at 360dp, so a long candidate list scrolls inside the
                    // dialog instead of growing it.
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        items(candidates.size) { index ->
                            with(ItemContent(candidates, viewModel, context)) { Content(index) }
                        }
                    }
                }
            },
            confirmButton = { EmptyConfirmButton() },
            dismissButton = {
                TextButton(onClick = { viewModel.clearMroIdMatchState() }) { FuzzyMatchCancelButtonText() }
            }
        )
    }

    // 智能安排工量差距弹窗
    if (uiState.showWorkloadDiffConfirmDialog) {
        // Confirm and cancel both go to the view model, which owns the pending assignment and the
        // counts shown. The dialog itself keeps no state.
        AlertDialog(
            onDismissRequest = { viewModel.cancelWorkloadDiffAssignment() },
            title = { WorkloadGapDialogTitle() },
            text = {
                Text(
                    "放宽到组员间工作量相差 2 个时，可多安排 ${uiState.workloadDiffDialogAdditionalTasksCount} 个任务，" +
                        "此时工作量最多 ${uiState.workloadDiffDialogMaxTasks} 个、最少 ${uiState.workloadDiffDialogMinTasks} 个。\n\n" +
                        "是否同意按此方案安排？",
                    fontSize = 14.sp
                )
            },
            confirmButton = {
                Button(onClick = { viewModel.confirmWorkloadDiffAssignment() }) { WorkloadGapConfirmButtonText() }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.cancelWorkloadDiffAssignment() }) { WorkloadGapCancelButtonText() }
            }
        )
    }

    // 清空全部确认
    if (showClearAllDialog) {
        // Confirming calls deleteAllTasks and then hides the dialog. Dismissing only hides it.
        AlertDialog(
            onDismissRequest = { showClearAllDialog = false },
            title = { ClearAllDialogTitle() },
            text = { ClearAllDialogText() },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteAllTasks(context)
                        showClearAllDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { ClearAllConfirmButtonText() }
            },
            dismissButton = {
                TextButton(onClick = { showClearAllDialog = false }) { ClearAllCancelButtonText() }
            }
        )
    }

    // 局部清空确认
    if (showClearPendingDialog) {
        // Same pattern as the clear-all dialog, but confirming calls clearUnassignedTasks.
        AlertDialog(
            onDismissRequest = { showClearPendingDialog = false },
            title = { ClearPendingDialogTitle() },
            text = { ClearPendingDialogText() },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.clearUnassignedTasks(context)
                        showClearPendingDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { ClearPendingConfirmButtonText() }
            },
            dismissButton = {
                TextButton(onClick = { showClearPendingDialog = false }) { ClearPendingCancelButtonText() }
            }
        )
    }

    // 版本更新弹窗
    uiState.availableUpdate?.let { info ->
        val downloadState = uiState.downloadState
        // Both Downloading and Progress count as downloading. Success and Error do not, so once a
        // download ends the dialog can be closed again unless the update is forced.
        val isDownloading = downloadState is DownloadState.Downloading || downloadState is DownloadState.Progress
        // Shown while availableUpdate is non-null. clearUpdateState is the only way to close it
        // from here.
        AlertDialog(
            // A forced update can't be dismissed; nothing can be dismissed mid-download.
            onDismissRequest = { if (!info.isForceUpdate && !isDownloading) viewModel.clearUpdateState() },
            title = { Text("发现新版本 ${info.versionName}", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    Text(info.updateLog, fontSize = 14.sp)
                    when (downloadState) {
                        is DownloadState.Downloading -> {
                            Spacer(modifier = Modifier.height(12.dp))
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Text("正在下载…", fontSize = 12.sp)
                        }
                        is DownloadState.Progress -> {
                            Spacer(modifier = Modifier.height(12.dp))
                            // percent is treated as 0 to 100 and scaled to the indicator's 0 to 1
                            // range. For example, 45 becomes 0.45.
                            LinearProgressIndicator(
                                progress = { downloadState.percent / 100f },
                                modifier = Modifier.fillMaxWidth()
                            )
                            Text("正在下载 ${downloadState.percent}%", fontSize = 12.sp)
                        }
                        is DownloadState.Success -> {
                            Spacer(modifier = Modifier.height(12.dp))
                            Text("下载完成，正在打开安装程序", fontSize = 12.sp)
                        }
                        is DownloadState.Error -> {
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(downloadState.message, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                        }
                        DownloadState.Idle -> Unit
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { viewModel.startDownloadUpdate(context, info.downloadUrl, info.versionName) },
                    enabled = !isDownloading
                ) {
                    // After an Error the label changes to retry, and the button calls
                    // startDownloadUpdate again with the same url and version name.
                    Text(if (downloadState is DownloadState.Error) "重试" else "立即更新", fontSize = 13.sp)
                }
            },
            dismissButton = {
                if (!info.isForceUpdate) {
                    // A forced update has no skip button at all. For other updates, skipping is
                    // blocked only while a download runs.
                    TextButton(onClick = { viewModel.clearUpdateState() }, enabled = !isDownloading) { SkipUpdateButtonText() }
                }
            }
        )
    }
}

/**
 * The task list's buttons: the three imports, smart assign and its undo, radical mode and the two
 * clear actions (each behind its confirm dialog, shown by the caller).
 */
@Composable
private fun TaskListToolbar(
    isUndoEnabled: Boolean,
    isRadicalModeEnabled: Boolean,
    onClipboardImport: () -> Unit,
    onWebImport: () -> Unit,
    onImportFromMonitoring: () -> Unit,
    onAutoAssign: () -> Unit,
    onUndo: () -> Unit,
    onResetAssignments: () -> Unit,
    onRadicalModeChange: (Boolean) -> Unit,
    onClearPending: () -> Unit,
    onClearAll: () -> Unit,
    onFullScreen: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onClipboardImport, modifier = Modifier.weight(1f)) { ClipboardImportButtonText() }
            OutlinedButton(onClick = onWebImport, modifier = Modifier.weight(1f)) { WebImportButtonText() }
        }
        OutlinedButton(onClick = onImportFromMonitoring, modifier = Modifier.fillMaxWidth()) { ImportFromFlightMonitorButtonText() }
        // The three weighted buttons split the row equally.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onAutoAssign, modifier = Modifier.weight(1f)) {
                Text("智能安排", fontWeight = FontWeight.Bold)
            }
            // Undo stays disabled unless the view model reports something to undo.
            OutlinedButton(onClick = onUndo, enabled = isUndoEnabled, modifier = Modifier.weight(1f)) {
                Text("撤回安排")
            }
            OutlinedButton(onClick = onResetAssignments, modifier = Modifier.weight(1f)) {
                Text("重置安排")
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("🚀 激进排班", fontSize = 13.sp)
            Spacer(modifier = Modifier.width(4.dp))
            // The switch only reports the new value. Its checked state comes back through
            // isRadicalModeEnabled.
            Switch(checked = isRadicalModeEnabled, onCheckedChange = onRadicalModeChange)
            // The weighted spacer pushes the text buttons to the row's right end.
            Spacer(modifier = Modifier.weight(1f))
            TextButton(onClick = onFullScreen) { Text("全屏", fontSize = 13.sp) }
            TextButton(onClick = onClearPending) { Text("清空待安排", fontSize = 13.sp) }
            TextButton(onClick = onClearAll) {
                Text("清空全部", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        }
    }
}
