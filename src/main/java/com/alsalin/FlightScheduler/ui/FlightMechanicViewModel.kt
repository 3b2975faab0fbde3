package com.alsalin.FlightScheduler.ui

private const val CHANGE_NOTIFICATION_CHANNEL_ID = "FLIGHT_CHANGE_ALERTS_CHANNEL"

/**
 * Must differ from TIMEOUT_NOTIFICATION_ID (3); a shared ID makes one alert replace the other.
 */
private const val CHANGE_NOTIFICATION_ID = 2

private const val CHANGE_REQ_CODE = 1

private const val MONITORING_DEBUG_TAG = "FlightMonitoringDebug"

private const val MRO_CHECK_URL = "https://maintenance-portal.example/portal/api/airline-plan/arrangeWorkDetail/schedulingList"

private const val TIMEOUT_NOTIFICATION_ID = 3

private const val TIMEOUT_REQ_CODE = 2
