/*
 * Carries string events from services to the UI through one shared flow: callers emit via
 * postEvent, and the UI collects events.
 */
package com.alsalin.FlightScheduler.service

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 用于在服务和UI层之间传递瞬时事件的单例对象。
 */
object MonitoringEvents {
    // 使用 SharedFlow 传递事件，新订阅者会收到最近的一条事件
    private val _events = MutableSharedFlow<String>(replay = 1)
    /**
     * Exposed read-only, so only postEvent can emit.
     */
    val events = _events.asSharedFlow()

    suspend fun postEvent(event: String) {
        _events.emit(event)
    }
}
