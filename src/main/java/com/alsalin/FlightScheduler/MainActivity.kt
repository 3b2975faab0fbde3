/*
 * Shows a permission wizard until notification, exact-alarm, battery-optimization-exemption and
 * vendor background permissions all hold, then swaps in the main flight screen. The permission
 * flags are Compose state, so each re-check recomposes the UI and can switch screens. Re-checks
 * happen in onCreate, in onResume and in the launcher callbacks. Settings screens report no grant
 * result, so their callbacks just re-read the system state. Both the launch intent and each later
 * intent go to the view model before anything else.
 */
package com.alsalin.FlightScheduler

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import com.alsalin.FlightScheduler.ui.FlightMechanicAppScreen
import com.alsalin.FlightScheduler.ui.FlightMechanicViewModel
import com.alsalin.FlightScheduler.ui.FlightMechanicViewModelFactory
import com.alsalin.FlightScheduler.ui.PermissionWizardScreen
import com.alsalin.FlightScheduler.ui.theme.Test1Theme
import com.alsalin.FlightScheduler.util.KeepAliveUtils

class MainActivity : ComponentActivity() {

    /**
     * Created lazily on first access, which is the handleIntent call in onCreate; the factory
     * builds the repository from this activity's context.
     */
    private val viewModel: FlightMechanicViewModel by viewModels {
        FlightMechanicViewModelFactory(AppStateRepository(this))
    }

    // State for each permission, triggers recomposition
    private var notificationGranted by mutableStateOf(false)
    private var exactAlarmGranted by mutableStateOf(false)
    private var batteryOptimizationIgnored by mutableStateOf(false)
    /**
     * Starts true and is overwritten by the first checkPermissionsState call in onCreate, before
     * any composition reads it.
     */
    private var vendorPermissionsGranted by mutableStateOf(true)
    /**
     * Starts true so the wizard is the first screen. Only checkAllPermissions and the wizard's
     * onFinished change it, and both only set it to false, so a permission revoked later does not
     * bring the wizard back.
     */
    private var showPermissionWizard by mutableStateOf(true)

    // Launchers
    private val requestNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> notificationGranted = isGranted; checkAllPermissions() }

    /**
     * Both settings launchers ignore the ActivityResult, because these screens don't return grant
     * status; re-reading the system state is the only way to learn the outcome.
     */
    private val requestExactAlarmPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { checkPermissionsState() } // Re-check on return from settings

    private val requestBatteryPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { checkPermissionsState() } // Re-check on return from settings

    companion object {
        const val NAVIGATE_TO_MONITORING_EXTRA = "NAVIGATE_TO_MONITORING"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Handle intent first
        viewModel.handleIntent(intent)

        enableEdgeToEdge()

        // 2. Initial check of all permissions
        checkPermissionsState()

        // The composition reads the state-backed flags, so a flag change from a callback or
        // onResume redraws the wizard or switches to the main screen.
        setContent {
            Test1Theme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    if (showPermissionWizard) {
                        PermissionWizardScreen(
                            isNotificationGranted = notificationGranted,
                            isExactAlarmGranted = exactAlarmGranted,
                            isBatteryOptimizationIgnored = batteryOptimizationIgnored,
                            isVendorPermissionGranted = vendorPermissionsGranted,
                            onRequestPermission = { requestNextMissingPermission() },
                            onJumpToVendorSettings = {
                                KeepAliveUtils.jumpToVendorSettings(this)
                                Toast.makeText(this, "请根据屏幕提示开启后台运行权限", Toast.LENGTH_LONG).show()
                            },
                            onFinished = { showPermissionWizard = false }
                        )
                    } else {
                        FlightMechanicAppScreen(
                            modifier = Modifier.padding(innerPadding),
                            viewModel = viewModel,
                            onCheckExactAlarmPermission = { actionIfGranted ->
                                checkAndRequestExactAlarmPermission(actionIfGranted)
                            }
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This catches changes made in screens that have no launcher callback, such as the vendor
        // settings opened by onJumpToVendorSettings.
        checkPermissionsState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this newest intent
        // instead of the launch one.
        setIntent(intent)
        viewModel.handleIntent(intent)
    }

    /**
     * Below API 33 notifications need no runtime permission, and below API 31 exact alarms need no
     * grant, so both count as granted there.
     */
    private fun checkPermissionsState() {
        // Notification
        notificationGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        // Exact Alarm
        exactAlarmGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
        } else {
            true
        }

        // Battery Optimization
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        batteryOptimizationIgnored = powerManager.isIgnoringBatteryOptimizations(packageName)

        // Vendor Permissions
        vendorPermissionsGranted = KeepAliveUtils.isVendorPermissionGranted(this)

        checkAllPermissions()
    }

    /**
     * This only ever hides the wizard. A false flag leaves the current screen as it is.
     */
    private fun checkAllPermissions() {
        if (notificationGranted && exactAlarmGranted && batteryOptimizationIgnored && vendorPermissionsGranted) {
            showPermissionWizard = false
        }
    }

    /**
     * Each tap makes at most one request, in the order notifications, exact alarm, battery
     * exemption. For example, on API 34 with notifications granted and exact alarms denied, a tap
     * opens the exact-alarm settings, and after returning the callback re-checks so the next tap
     * moves on. If only the vendor flag is false, a tap does nothing.
     */
    private fun requestNextMissingPermission() {
        if (!notificationGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else if (!exactAlarmGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))
            requestExactAlarmPermissionLauncher.launch(intent)
        } else if (!batteryOptimizationIgnored) {
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
                requestBatteryPermissionLauncher.launch(intent)
            } catch (e: Exception) {
                // If the per-app request screen cannot be launched, it falls back to the general
                // battery-optimization list, where the user must find the app themselves.
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                requestBatteryPermissionLauncher.launch(intent)
            }
        }
        // Vendor permissions are handled by a direct button click, not as a sequential step
    }

    /**
     * exactAlarmGranted can turn false after the wizard is gone, because onResume keeps
     * re-checking. The action is not queued: after a grant the caller must trigger it again. If
     * notifications are also missing, that request comes first.
     */
    private fun checkAndRequestExactAlarmPermission(actionIfGranted: () -> Unit) {
        if (exactAlarmGranted) {
            actionIfGranted()
        } else {
            requestNextMissingPermission()
        }
    }
}
