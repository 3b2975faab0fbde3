/*
 * Sets up process-wide state once, before any activity or service starts. It turns on WebView
 * remote debugging only for debuggable builds. It starts cleanup of the updates directory on a
 * separate thread, so that work runs alongside the channel registration.
 */
package com.alsalin.FlightScheduler

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.os.Build
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.alsalin.FlightScheduler.util.UpdateManager

class MyFlightSchedulerApp : Application() {
    override fun onCreate() {
        super.onCreate()

        // Enable remote debugging for WebView (chrome://inspect), for debuggable builds only
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Perform cleanup of the updates directory in a background thread
        Thread {
            try {
                UpdateManager.cleanUpdatesDir(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()

        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from API 26. Registering an existing ID again does not
        // change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = ContextCompat.getSystemService(this, NotificationManager::class.java)!!

            // High importance lets change alerts appear prominently, while the monitoring
            // channel's low importance keeps its notifications silent.
            val alertsChannel = NotificationChannel(
                "FLIGHT_CHANGE_ALERTS_CHANNEL",
                "航班变更提醒",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "用于在后台检测到航班信息变更时发出提醒"
            }

            val monitoringChannel = NotificationChannel(
                "FLIGHT_MONITORING_SERVICE_CHANNEL",
                "Flight Monitoring Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows notifications for flight schedule changes"
            }

            notificationManager.createNotificationChannel(alertsChannel)
            notificationManager.createNotificationChannel(monitoringChannel)
        }
    }
}
