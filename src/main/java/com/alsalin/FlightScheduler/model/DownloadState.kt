/*
 * A closed set of download states in which only Progress, Success and Error carry data, so a when
 * over them can be exhaustive.
 */
package com.alsalin.FlightScheduler.model

import java.io.File

sealed class DownloadState {
    object Idle : DownloadState()
    object Downloading : DownloadState()
    data class Progress(val percent: Int) : DownloadState()
    data class Success(val file: File) : DownloadState()
    data class Error(val message: String) : DownloadState()
}
