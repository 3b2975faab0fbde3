/*
 * Shows a short toast with a failed download's message; state must be a DownloadState.Error for
 * the cast to succeed.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.widget.Toast

import com.alsalin.FlightScheduler.model.DownloadState

internal suspend fun showDownloadFailure(context: Context, state: DownloadState) {
    Toast.makeText(
        context,
        "下载失败: ${(state as DownloadState.Error).message}",
        Toast.LENGTH_SHORT
    ).show()
}
