/*
 * Draws the permission wizard purely from the four flags its caller passes in, so it shows new
 * results only when the caller recomposes it with fresh values. The request button, the
 * vendor-settings button and the closing text button each just invoke a callback. Deciding which
 * permission to ask for, and when to leave the wizard, stays with the caller. Every status line
 * goes through PermissionCheckRow, which turns one flag into an icon, a colour and a status label.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalin.FlightScheduler.util.KeepAliveUtils

/**
 * Lists the four checks MainActivity tracks. "request" asks for the next missing runtime or
 * settings permission (one per tap, MainActivity decides which); the vendor permission has its own
 * button, since it can only be granted in the vendor's settings screen.
 */
@Composable
fun PermissionWizardScreen(
    isNotificationGranted: Boolean,
    isExactAlarmGranted: Boolean,
    isBatteryOptimizationIgnored: Boolean,
    isVendorPermissionGranted: Boolean,
    onRequestPermission: () -> Unit,
    onJumpToVendorSettings: () -> Unit,
    onFinished: () -> Unit
) {
    // Non-vendor devices always report the vendor permission as granted, so the vendor part is
    // only shown where a vendor screen exists or the check really failed.
    val showVendorSection = remember { KeepAliveUtils.isVendorSpecificDevice() } || !isVendorPermissionGranted
    // Remembered without keys, so it is computed on first composition and not recomputed when the
    // flags change.
    val vendorHint = remember { KeepAliveUtils.getVendorPermissionHint() }
    // Leaves out the vendor flag because the request button cannot grant it. Example: with
    // notifications and exact alarms granted but battery optimization still on, this is true, so
    // the button stays enabled and shows its request label.
    val systemPermissionsMissing = !isNotificationGranted || !isExactAlarmGranted || !isBatteryOptimizationIgnored

    // The 24dp padding comes after verticalScroll, so it pads the scrolled content and scrolls
    // with it instead of framing the viewport.
    Column(
        // MainActivity draws edge to edge and hands its bar insets only to the main screen.
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // MainScreenTest detects the wizard by this exact title, and by the button and skip labels
        // below, so editing these strings breaks those tests.
        Text("权限设置向导", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            "为保证航班监控在后台持续运行并及时提醒，请依次开启以下权限：",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp
        )

        PermissionCheckRow("通知权限", "用于推送航班变动与落地提醒", isNotificationGranted)
        PermissionCheckRow("精确闹钟", "用于按设定频率准时刷新监控", isExactAlarmGranted)
        PermissionCheckRow("忽略电池优化", "防止系统在后台停止监控服务", isBatteryOptimizationIgnored)
        if (showVendorSection) {
            PermissionCheckRow("厂商后台权限", "自启动、后台弹出界面、锁屏显示", isVendorPermissionGranted)
        }

        // Disabled once the three system checks pass, even if the vendor check fails; the vendor
        // permission is reached only through the card's own button.
        Button(
            onClick = onRequestPermission,
            enabled = systemPermissionsMissing,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (systemPermissionsMissing) "授予下一项权限" else "系统权限已全部开启")
        }

        if (showVendorSection) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(vendorHint, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedButton(onClick = onJumpToVendorSettings, modifier = Modifier.fillMaxWidth()) {
                        // No content description, because the button text beside the icon already
                        // names the action.
                        Icon(Icons.Default.Settings, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("前往设置自启动与后台权限")
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        // Always enabled and always calls onFinished; only the label changes, reading as a skip
        // while any of the four checks, vendor included, fails.
        TextButton(onClick = onFinished, modifier = Modifier.align(Alignment.End)) {
            Text(if (systemPermissionsMissing || !isVendorPermissionGranted) "跳过，稍后设置" else "完成")
        }
    }
}

/**
 * One status line: an icon, a title with its description, and a trailing status label, all driven
 * by isGranted.
 */
@Composable
private fun PermissionCheckRow(title: String, description: String, isGranted: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The description repeats the status so accessibility services can read it, since the icon
        // alone shows it only by shape and colour.
        Icon(
            imageVector = if (isGranted) Icons.Default.CheckCircle else Icons.Default.Warning,
            contentDescription = if (isGranted) "已开启" else "未开启",
            tint = if (isGranted) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, which keeps the status label at the
        // right edge; long descriptions wrap instead of pushing it out.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(description, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(
            if (isGranted) "已开启" else "未开启",
            fontSize = 12.sp,
            color = if (isGranted) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error
        )
    }
}
