/*
 * Holds one aircraft ground task: tail number, optional flight number, arrival and departure as
 * Long timestamps, gate and task type, plus mutable assignment and status flags that callers
 * change in place. A secondary constructor builds a task without a flight number.
 */
package com.alsalin.FlightScheduler.model

/**
 * The two constructors differ at the third parameter (String? versus Long), so AircraftTask("1",
 * "B-1234", 1000L, 2000L, "A01") resolves to the secondary one. That leaves flightNumber,
 * aircraftType and preciseStatus null and the MRO, cancelled and ignored flags false. As a data
 * class, equals and hashCode also read the var fields, so changing one changes equality.
 */
data class AircraftTask(
    val id: String, // 任务ID
    val aircraftNumber: String, // 飞机尾号，例如：B-1234
    val flightNumber: String?, // 航班号：例如 MF8300
    val arrivalTime: Long, // 使用时间戳 Long 类型
    val departureTime: Long, // 使用时间戳 Long 类型
    val gate: String, // 停机位，例如：A01
    var assignedMechanicId: String? = null, // 安排飞机的机械师ID，可为null
    val taskType: TaskType = TaskType.Normal, // 任务类型，默认为普通
    var isDuplicate: Boolean = false, // 是否为重复航班
    var isMultiPersonTask: Boolean = false, // 是否是多人任务
    var duplicateGroupId: String? = null, // 重复航班组ID
    var isTaskTypeManuallyModified: Boolean = false, // 任务类型是否被手动修改过
    var ignoreTimeConflict: Boolean = false, // 是否忽略时间冲突
    val aircraftType: String? = null,
    var isMroDispatched: Boolean = false,
    var isCancelled: Boolean = false,
    var preciseStatus: String? = null,
    var isIgnored: Boolean = false
) {
    // 不带航班号的构造函数，其余新增字段取默认值
    constructor(
        id: String,
        aircraftNumber: String,
        arrivalTime: Long,
        departureTime: Long,
        gate: String,
        assignedMechanicId: String? = null,
        taskType: TaskType = TaskType.Normal,
        isDuplicate: Boolean = false,
        isMultiPersonTask: Boolean = false,
        duplicateGroupId: String? = null,
        isTaskTypeManuallyModified: Boolean = false,
        ignoreTimeConflict: Boolean = false
    ) : this(
        id = id,
        aircraftNumber = aircraftNumber,
        flightNumber = null,
        arrivalTime = arrivalTime,
        departureTime = departureTime,
        gate = gate,
        assignedMechanicId = assignedMechanicId,
        taskType = taskType,
        isDuplicate = isDuplicate,
        isMultiPersonTask = isMultiPersonTask,
        duplicateGroupId = duplicateGroupId,
        isTaskTypeManuallyModified = isTaskTypeManuallyModified,
        ignoreTimeConflict = ignoreTimeConflict,
        aircraftType = null,
        isMroDispatched = false,
        isCancelled = false,
        preciseStatus = null,
        isIgnored = false
    )
}
