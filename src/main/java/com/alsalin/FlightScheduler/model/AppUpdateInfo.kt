/*
 * Describes an available app update: its version, change log, download link and whether it is
 * forced.
 */
package com.alsalin.FlightScheduler.model

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val updateLog: String,
    val downloadUrl: String,
    val isForceUpdate: Boolean
)
