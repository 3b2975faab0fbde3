/*
 * Assigns aircraft maintenance tasks to mechanics by greedy passes and keeps the highest-scoring
 * result. findOptimalAssignment sorts the tasks by their key time, builds up to two orderings and
 * passes each one to evaluateSolution. evaluateSolution walks the tasks in order, filters
 * mechanics by schedule conflict and a workload cap, and gives each task to the mechanic with the
 * best calculateAssignmentScore. That score combines the gate distance to the mechanic's nearest
 * task in time, the mechanic's workload relative to the least-loaded entry, the time gap to that
 * neighbour and upcoming monitored tasks at the same gate. Workload counts are shared state within
 * one pass: each assignment raises the chosen mechanic's count, which changes eligibility and
 * scores for every later task.
 */
package com.alsalin.FlightScheduler.util

import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType
import kotlin.math.abs
import kotlin.math.pow

// 标签，用于日志输出
private const val TAG_OPTIMIZER_DEBUG = "TaskOptimizerDebug"

/**
 * Subtracted once per task that evaluateSolution could not place, after the per-task scores are
 * summed.
 */
private const val UNASSIGNED_TASK_PENALTY = 50000.0 // 未分配任务的惩罚
/**
 * Multiplies the population variance of the final workloads, so workloads of 2 and 4 (variance 1)
 * cost 100 points.
 */
private const val WORKLOAD_VARIANCE_PENALTY_FACTOR = 100.0 // 工作量不均匀的惩罚权重
private const val SAME_GATE_BONUS = 500.0 // 同机位的巨大奖励

// 邻近机位奖励
private const val ADJACENT_GATE_BONUS = 300.0

// 间隔时长奖励
private const val BEST_INTERVAL_BONUS = 50.0 // 理想间隔 (>300分钟)
private const val GOOD_INTERVAL_BONUS = 20.0 // 良好间隔 (91-180分钟)
private const val NORMAL_INTERVAL_BONUS = 10.0 // 普通间隔 (31-90分钟)
/**
 * Applied for gaps of 0 to 30 minutes, and applied doubled for overlaps with a task at another
 * gate.
 */
private const val SHORT_INTERVAL_PENALTY = -150.0 // 短间隔惩罚 (0-30分钟)

// 可用性奖励
private const val AVAILABLE_MECHANIC_BONUS = 150.0

private const val WORKLOAD_WARNING_PENALTY = -100.0 // 工作量预警惩罚
private const val WORKLOAD_FUSE_PENALTY = -1500.0 // 工作量熔断惩罚
private const val WORKLOAD_MIN_BONUS = 100.0 // 鼓励任务量小的机务
/**
 * Multiplied by the absolute difference of the parsed gate numbers, so a distance of 3 gives -150.
 * It is used in the gate score and again in the overlap penalty.
 */
private const val FAR_GATE_PENALTY = -50.0 // 远距离机位的惩罚 (每相差一个机位)

private const val SAME_GATE_OVERLAP_BONUS = 200.0 // 同机位重叠的额外奖励
/**
 * Both future-heat values are multiplied by the number of monitored tasks at the same gate that
 * start within four hours after this task ends.
 */
private const val FUTURE_HEAT_IDLE_BONUS = 200.0 // 未来热点空闲奖励
private const val FUTURE_HEAT_TIRED_PENALTY = -250.0 // 未来热点疲劳惩罚
private const val BETTER_INTERVAL_BONUS = 30.0 // 较优间隔奖励 (181-300分钟)

/**
 * 计算将任务分配给指定机务的评分：
 * 综合考虑与最近任务的机位关系、工作量均衡、时间间隔以及未来同机位的待监控任务。
 */
private fun calculateAssignmentScore(
    task: AircraftTask,
    mechanic: Mechanic,
    mechanicCurrentTasks: List<AircraftTask>, // Tasks already considered assigned to this mechanic in current permutation
    allMechanics: List<Mechanic>,
    allMechanicTaskCounts: Map<String, Double>,
    futureMonitoredTasks: List<AircraftTask>,
    isRadicalMode: Boolean
): Double {
    // Start and end are in milliseconds, and the divisions by 60 * 1000 below turn their
    // differences into minutes.
    val (taskStart, taskEnd) = getEffectiveTimeRange(task)

    // Find tasks this mechanic is already assigned in this permutation, sorted by start time
    val existingMechTasks = mechanicCurrentTasks.sortedBy { getEffectiveTimeRange(it).first }

    // Check for overlaps with existing tasks
    val overlappingTasks = existingMechTasks.filter { existingTask ->
        val (existingStart, existingEnd) = getEffectiveTimeRange(existingTask)
        isTimeConflict(existingStart, existingEnd, taskStart, taskEnd)
    }

    // Closest neighbour task and the gap to it in minutes (negative = overlap, -9999 = no neighbour)
    val closestNeighborTask: AircraftTask?
    val gapInMinutes: Long
    // The first overlapping task in start order becomes the neighbour, and the gap is taskStart
    // minus that task's end.
    if (overlappingTasks.isNotEmpty()) {
        closestNeighborTask = overlappingTasks.first()
        gapInMinutes = (taskStart - getEffectiveTimeRange(closestNeighborTask).second) / (60 * 1000)
    } else if (existingMechTasks.isNotEmpty()) {
        // Determine preceding and succeeding tasks relative to the current task
        val precedingTask = existingMechTasks.filter { getEffectiveTimeRange(it).second <= taskStart }.maxByOrNull { getEffectiveTimeRange(it).second }
        val succeedingTask = existingMechTasks.filter { getEffectiveTimeRange(it).first >= taskEnd }.minByOrNull { getEffectiveTimeRange(it).first }

        val gapToPreceding = precedingTask?.let { (taskStart - getEffectiveTimeRange(it).second) / (60 * 1000) } // in minutes
        val gapToSucceeding = succeedingTask?.let { (getEffectiveTimeRange(it).first - taskEnd) / (60 * 1000) } // in minutes

        // Pick the neighbour that is closer in time
        when {
            precedingTask != null && succeedingTask != null -> {
                // On equal gaps the preceding task wins, so a task 40 minutes before and one 40
                // minutes after resolve to the one before.
                if (gapToPreceding!! > gapToSucceeding!!) {
                    closestNeighborTask = succeedingTask
                    gapInMinutes = gapToSucceeding
                } else {
                    closestNeighborTask = precedingTask
                    gapInMinutes = gapToPreceding
                }
            }
            precedingTask == null && succeedingTask != null -> {
                closestNeighborTask = succeedingTask
                gapInMinutes = gapToSucceeding!!
            }
            precedingTask != null -> {
                closestNeighborTask = precedingTask
                gapInMinutes = gapToPreceding!!
            }
            else -> {
                closestNeighborTask = null
                gapInMinutes = -9999L
            }
        }
    } else {
        closestNeighborTask = null
        gapInMinutes = -9999L
    }

    // Gate proximity score
    val currentTaskGateInt = parseGateNumber(task.gate)
    val neighborGateInt = closestNeighborTask?.let { parseGateNumber(it.gate) }

    // Without a neighbour, or without a parseable gate number on both tasks, the mechanic just
    // gets the availability bonus of 150.
    var gateScore = AVAILABLE_MECHANIC_BONUS
    if (currentTaskGateInt != null && closestNeighborTask != null && neighborGateInt != null) {
        // Gate strings must match exactly and be non-blank. A same-gate neighbour scores 500, or
        // 700 when the two tasks overlap.
        val isSameGateComparison = task.gate.isNotBlank() && task.gate == closestNeighborTask.gate
        val isAdjacentGate = abs(currentTaskGateInt - neighborGateInt) == 1
        gateScore = SAME_GATE_BONUS
        if (isSameGateComparison) {
            if (gapInMinutes < 0) {
                gateScore = SAME_GATE_BONUS + SAME_GATE_OVERLAP_BONUS
            }
        } else if (isAdjacentGate) {
            // In radical mode an overlapping adjacent neighbour keeps the 500 set above instead of
            // dropping to 300. A gap over 90 minutes adds 150 in either mode, so a non-radical
            // 120-minute gap scores 450.
            if (gapInMinutes >= 0 || !isRadicalMode) {
                gateScore = ADJACENT_GATE_BONUS
            }
            if (gapInMinutes > 90 || gapInMinutes == -9999L) {
                gateScore += AVAILABLE_MECHANIC_BONUS
            }
        } else {
            // Gates 5 and 8 with a 60-minute gap score -150, and with a 120-minute gap they score
            // 0.
            val farGatePenalty = abs(currentTaskGateInt - neighborGateInt) * FAR_GATE_PENALTY
            gateScore = if (gapInMinutes <= 90 && gapInMinutes != -9999L) farGatePenalty else AVAILABLE_MECHANIC_BONUS + farGatePenalty
        }
    }

    // Workload Balance
    val mechTaskCount = allMechanicTaskCounts[mechanic.id] ?: 0.0
    // The minimum is taken over every entry of the count map, including fractional multi-crew
    // units. Counts of 2.5 and 1.0 give the first mechanic a difference of 1.5.
    val minTasks = allMechanicTaskCounts.values.minOrNull() ?: 0.0
    val taskDifference = mechTaskCount - minTasks
    // A difference up to 0.01 earns 100 and up to 1.01 earns nothing. Below 1.99 costs 100 and
    // anything higher costs 1500, so the 1.5 above lands in the warning tier.
    val workloadScore = when {
        taskDifference <= 0.01 -> WORKLOAD_MIN_BONUS
        taskDifference <= 1.01 -> 0.0
        taskDifference < 1.99 -> WORKLOAD_WARNING_PENALTY
        else -> WORKLOAD_FUSE_PENALTY
    }

    var score = gateScore + workloadScore

    // Scheduling intervals relative to the closest neighbour
    if (gapInMinutes != -9999L) {
        val isSameGateNeighbor = closestNeighborTask?.gate == task.gate
        val isAdjacentNeighbor = currentTaskGateInt != null && neighborGateInt != null && abs(currentTaskGateInt - neighborGateInt) == 1

        // Same-gate overlaps, and adjacent-gate overlaps in radical mode, add nothing here. Other
        // overlaps cost 300 plus the far-gate penalty again, so overlapping tasks at gates 2 and 6
        // lose 300 + 200.
        if (gapInMinutes < 0) {
            // Overlap not at the same gate (adjacent gates are tolerated in radical mode)
            if (!isSameGateNeighbor && (!isRadicalMode || !isAdjacentNeighbor)) {
                score += SHORT_INTERVAL_PENALTY * 2
                if (currentTaskGateInt != null && neighborGateInt != null) {
                    score += abs(currentTaskGateInt - neighborGateInt) * FAR_GATE_PENALTY
                }
            }
        } else {
            // A 45-minute gap adds 10, a 240-minute gap adds 30, and anything past 300 minutes
            // adds 50.
            score += when {
                gapInMinutes <= 30 -> SHORT_INTERVAL_PENALTY
                gapInMinutes <= 90 -> NORMAL_INTERVAL_BONUS
                gapInMinutes <= 180 -> GOOD_INTERVAL_BONUS
                gapInMinutes <= 300 -> BETTER_INTERVAL_BONUS
                else -> BEST_INTERVAL_BONUS
            }
        }
    }

    // Future Monitored Tasks Consideration
    if (futureMonitoredTasks.isNotEmpty() && task.gate.isNotBlank()) {
        val currentTaskEndTimeForFutureCheck = getEffectiveTimeRange(task).second
        // The window is inclusive at both ends and runs from this task's end to four hours later.
        val tasksAtSameGateInNearFuture = futureMonitoredTasks.count { futureTask ->
            futureTask.gate == task.gate &&
                    getEffectiveTimeRange(futureTask).first >= currentTaskEndTimeForFutureCheck &&
                    getEffectiveTimeRange(futureTask).first <= currentTaskEndTimeForFutureCheck + (4 * 3600 * 1000)
        }

        if (tasksAtSameGateInNearFuture > 0) {
            // A difference strictly between 0.01 and 1.01 leaves the score unchanged. Two future
            // tasks give +400 to the least-loaded mechanic and -500 to one at least 1.01 ahead.
            when {
                taskDifference <= 0.01 -> {
                    score += tasksAtSameGateInNearFuture * FUTURE_HEAT_IDLE_BONUS
                }
                taskDifference >= 1.01 -> {
                    score += tasksAtSameGateInNearFuture * FUTURE_HEAT_TIRED_PENALTY
                }
            }
        }
    }
    return score
}

/**
 * Runs one greedy pass over taskPermutation in order, starting from the fixed tasks already on
 * each mechanic's list. Returns assignments for permutation tasks only, the tasks it could not
 * place and a total score.
 */
private fun evaluateSolution(
    taskPermutation: List<AircraftTask>,
    mechanics: List<Mechanic>,
    initialAssignedTasks: List<AircraftTask>,
    futureMonitoredTasks: List<AircraftTask>,
    isRadicalMode: Boolean,
    maxAllowedWorkloadDiff: Int = 2
): AssignmentSolution {
    // Fixed tasks seed each mechanic's list, so later conflict checks and neighbour searches see
    // them.
    val currentSolutionAssignments = mutableMapOf<String, MutableList<AircraftTask>>()
    mechanics.forEach { currentSolutionAssignments[it.id] = mutableListOf() }
    initialAssignedTasks.forEach { task ->
        task.assignedMechanicId?.let {
            currentSolutionAssignments.getOrPut(it) { mutableListOf() }.add(task)
        }
    }

    val unassignedInPermutation = mutableListOf<AircraftTask>()
    var currentSolutionScore = 0.0

    val allTasksForContext = initialAssignedTasks + taskPermutation
    // Group sizes count members across both fixed and permutation tasks, so each task in a group
    // of 3 adds 1/3 to a workload.
    val multiCrewTasksForContext = allTasksForContext.filter { it.isMultiPersonTask && it.duplicateGroupId != null }
    val multiCrewTasksByGroupId = multiCrewTasksForContext.groupBy { it.duplicateGroupId!! }
    val groupSizesForContext = multiCrewTasksByGroupId.mapValues { it.value.size }

    val currentWorkloadCount = mutableMapOf<String, Double>()
    mechanics.forEach { currentWorkloadCount[it.id] = 0.0 }
    initialAssignedTasks.forEach { task ->
        task.assignedMechanicId?.let {
            val currentCount = currentWorkloadCount[it] ?: 0.0
            val taskUnit = if (task.isMultiPersonTask && task.duplicateGroupId != null) {
                1.0 / (groupSizesForContext[task.duplicateGroupId] ?: 1)
            } else 1.0
            currentWorkloadCount[it] = currentCount + taskUnit
        }
    }
    taskPermutation.forEach { taskToProcess ->
        val groupId = taskToProcess.duplicateGroupId

        // A mechanic is eligible only if the task fits their schedule and the workload after
        // taking it stays within maxAllowedWorkloadDiff of the current minimum, plus 0.01. With a
        // minimum of 1.0, a current load of 2.5 and a full task, 3.5 - 1.0 = 2.5 exceeds 2.01, so
        // that mechanic is excluded.
        val eligibleMechanicsForTask = mechanics.filter { mech ->
            val tasksOfMech = currentSolutionAssignments[mech.id] ?: emptyList<AircraftTask>()
            if (doesTaskConflictWithMechanicSchedule(taskToProcess, tasksOfMech, isRadicalMode)) false else {
                val currentMechWorkload = currentWorkloadCount[mech.id] ?: 0.0
                val minWorkload = currentWorkloadCount.values.minOrNull() ?: 0.0
                val taskUnitForCurrentMech = if (taskToProcess.isMultiPersonTask && groupId != null) 1.0 / (groupSizesForContext[groupId] ?: 1) else 1.0
                val projectedWorkload = currentMechWorkload + taskUnitForCurrentMech
                val projectedDifferenceFromMin = projectedWorkload - minWorkload
                projectedDifferenceFromMin <= maxAllowedWorkloadDiff + 0.01
            }
        }

        if (eligibleMechanicsForTask.isEmpty()) {
            unassignedInPermutation.add(taskToProcess)
        } else {
            var bestMechForTask: Mechanic? = null
            // Scores can be negative, so the search starts below any finite value. The strict
            // comparison keeps the earliest mechanic in list order on ties.
            var maxScoreForTaskToMech = -Double.MAX_VALUE
            for (mech in eligibleMechanicsForTask) {
                val tasksOfThisMech = currentSolutionAssignments[mech.id] ?: emptyList()

                val assignmentScore = calculateAssignmentScore(
                    taskToProcess, mech, tasksOfThisMech, mechanics,
                    currentWorkloadCount,
                    futureMonitoredTasks,
                    isRadicalMode
                )
                if (assignmentScore > maxScoreForTaskToMech) {
                    maxScoreForTaskToMech = assignmentScore
                    bestMechForTask = mech
                }
            }

            if (bestMechForTask != null) {
                // A copy carrying the mechanic id is stored, so later tasks in this pass see it in
                // conflict checks and neighbour searches.
                val taskWithAssignment = taskToProcess.copy(assignedMechanicId = bestMechForTask.id)
                currentSolutionAssignments.getOrPut(bestMechForTask.id) {mutableListOf<AircraftTask>()}.add(taskWithAssignment)
                // The pass score is the sum of the winning scores. The workload is raised only
                // after scoring, so the next task sees the new count.
                currentSolutionScore += maxScoreForTaskToMech
                val currentCount = currentWorkloadCount[bestMechForTask.id] ?: 0.0
                val taskUnit = if (taskToProcess.isMultiPersonTask && groupId != null) 1.0 / (groupSizesForContext[groupId] ?: 1) else 1.0
                currentWorkloadCount[bestMechForTask.id] = currentCount + taskUnit
            } else {
                unassignedInPermutation.add(taskToProcess)
            }
        }
    }

    // Two unplaced tasks subtract 100000.
    currentSolutionScore -= unassignedInPermutation.size * UNASSIGNED_TASK_PENALTY

    // The variance covers only the listed mechanics and divides by their count.
    val allMechanicWorkloadsForPermutation = mechanics.map { currentWorkloadCount[it.id] ?: 0.0 }
    if (allMechanicWorkloadsForPermutation.isNotEmpty()) {
        val overallAverageWorkload = allMechanicWorkloadsForPermutation.average()
        val squaredDifferences = allMechanicWorkloadsForPermutation.map { (it - overallAverageWorkload).pow(2.0) }
        val variance = if (squaredDifferences.isNotEmpty()) squaredDifferences.average() else 0.0
        currentSolutionScore -= variance * WORKLOAD_VARIANCE_PENALTY_FACTOR
    }

    // Fixed tasks are dropped by id, so the result lists only tasks placed in this pass.
    val permutationTaskIds = taskPermutation.map { it.id }
    val finalMechanicsAssignmentsMap = currentSolutionAssignments.mapValues { entry ->
        entry.value.filter { assignedTask: AircraftTask -> permutationTaskIds.contains(assignedTask.id) }
    }

    return AssignmentSolution(
        assignments = finalMechanicsAssignmentsMap,
        unassignedTasks = unassignedInPermutation,
        score = currentSolutionScore
    )
}

/**
 * Returns null for an empty task list; otherwise it returns the better of at most two greedy
 * passes.
 */
fun findOptimalAssignment(
    tasksToProcess: List<AircraftTask>,
    fixedAssignedTasks: List<AircraftTask>,
    mechanics: List<Mechanic>,
    futureMonitoredTasks: List<AircraftTask> = emptyList(),
    isRadicalMode: Boolean = false,
    maxAllowedWorkloadDiff: Int = 2
): AssignmentSolution? {
    if (tasksToProcess.isEmpty()) {
        return null
    }

    // Sort tasks by key time: departure time for pre-flight tasks, arrival time otherwise.
    val sortedInitialTasks = tasksToProcess.sortedWith(Comparator { t1, t2 ->
        compareValues(
            if (t1.taskType == TaskType.PreFlight) t1.departureTime else t1.arrivalTime,
            if (t2.taskType == TaskType.PreFlight) t2.departureTime else t2.arrivalTime
        )
    })

    val permutationsToTry = mutableListOf(sortedInitialTasks)

    // Add a second ordering to explore: the last task moved to the front.
    if (sortedInitialTasks.size > 1) {
        val shuffled = sortedInitialTasks.toMutableList()
        val lastTask = shuffled.removeAt(shuffled.size -1)
        shuffled.add(0, lastTask)
        permutationsToTry.add(shuffled)
    }


    var bestSolution: AssignmentSolution? = null

   for (permutation in permutationsToTry) {
        val currentSolution = evaluateSolution(
            taskPermutation = permutation,
            mechanics = mechanics,
            initialAssignedTasks = fixedAssignedTasks,
            futureMonitoredTasks = futureMonitoredTasks,
            isRadicalMode = isRadicalMode,
            maxAllowedWorkloadDiff = maxAllowedWorkloadDiff
        )

        // The strict comparison keeps the sorted order's result when both passes score the same.
        if (bestSolution == null || currentSolution.score > bestSolution.score) {
            bestSolution = currentSolution
        }
    }

    return bestSolution
}
