package com.alsalin.FlightScheduler.model

/**
 * A single enum value, so GLOBAL and SUBSCRIBED can never be chosen together.
 */
enum class LandingMonitorMode {
    OFF,      // 关闭
    GLOBAL,   // 全局监控
    SUBSCRIBED // 订阅过滤
}
