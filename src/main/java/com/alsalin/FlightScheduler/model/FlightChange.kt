/*
 * Pairs the old and new task for one detected change; either may be null, and the timestamp
 * defaults to construction time.
 */
package com.alsalin.FlightScheduler.model

data class FlightChange(
    val type: ChangeType,
    val oldTask: AircraftTask?,  // 旧的任务信息（可能为null）
    val newTask: AircraftTask?,  // 新的任务信息（可能为null）
    val detectionTimestamp: Long = System.currentTimeMillis(),
    val isPinned: Boolean = false // 标记该变动是否已被固定
)
