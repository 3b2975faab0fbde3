package com.alsalin.FlightScheduler.service

private const val NOTIFICATION_CHANNEL_ID = "FLIGHT_MONITORING_SERVICE_CHANNEL"
private const val NOTIFICATION_ID = 1
private const val ALARM_REQUEST_CODE = 1001
private const val TAG = "FlightMonitoringService"
/**
 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
 */
private const val WAKELOCK_TIMEOUT = 10 * 60 * 1000L // 10 minutes
