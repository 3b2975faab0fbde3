package com.alsalin.FlightScheduler

import android.Manifest
import android.app.Application
import android.os.PowerManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Grants what the permission wizard asks for, so MainActivity opens on its main screen. */
fun grantWizardPermissions(app: Application) {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
}
