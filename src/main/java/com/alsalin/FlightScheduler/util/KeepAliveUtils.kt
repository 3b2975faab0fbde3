/*
 * Picks per-brand behaviour by matching lowercase substrings of Build.MANUFACTURER: a reflective
 * app-ops check for one brand family, a brand settings screen to open, and a hint text to show.
 * The object holds no state, and each method reads the manufacturer again, so they stay consistent
 * only while their substring lists match. The permission check inspects one brand family; every
 * other device is reported as granted even when jumpToVendorSettings and the hint have a branch
 * for it.
 */
package com.alsalin.FlightScheduler.util

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import java.util.Locale

object KeepAliveUtils {

    /**
     * Returns false only when the reflective check runs and at least one of its two ops is not
     * allowed; any other manufacturer yields true.
     */
    fun isVendorPermissionGranted(context: Context): Boolean {
        // Matching is by substring, so any manufacturer string containing one of the listed tokens
        // takes this branch.
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
        // 小米/红米特有的权限检查
        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco")) {
            return checkMiuiPermission(context)
        }
        // 其他品牌不检查，默认返回 true
        return true
    }

    /**
     * 使用反射检测小米 MIUI 的“后台弹出界面”和“锁屏显示”权限
     */
    private fun checkMiuiPermission(context: Context): Boolean {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        try {
            // The method is found by reflection at run time; if it is missing or the call throws,
            // the catch below reports the permission as granted.
            val method = ops.javaClass.getMethod(
                "checkOpNoThrow", Int::class.java, Int::class.java, String::class.java
            )

            // 10020: 后台弹出界面 (OP_BACKGROUND_START_ACTIVITY)
            // 10021: 锁屏显示       (OP_SHOW_WHEN_LOCKED)
            val show = method.invoke(ops, 10020, android.os.Process.myUid(), context.packageName) as Int
            // Both ops are checked for this app's own uid and package, and both must be allowed;
            // e.g. show = MODE_ALLOWED with lock denied returns false.
            val lock = method.invoke(ops, 10021, android.os.Process.myUid(), context.packageName) as Int

            // MODE_ALLOWED 的值为 0
            return show == AppOpsManager.MODE_ALLOWED && lock == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            return true // 检测失败时视为已授权
        }
    }

    /**
     * Tries a brand-specific screen first, then this app's details page with a hint toast, and
     * shows a failure toast only when both launches fail.
     */
    fun jumpToVendorSettings(context: Context) {
        val intent = Intent()
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
        val pkgName = context.packageName

        try {
            // Branches are tried in order and the first match wins, so a string containing tokens
            // of two brands takes the earlier branch.
            val component = when {
                // 华为/荣耀
                manufacturer.contains("huawei") || manufacturer.contains("honor") ->
                    ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                    )
                // 小米/红米
                manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco") -> {
                    // Only this branch sets an action as well as a component, and its extra names
                    // this app's package.
                    intent.action = "miui.intent.action.APP_PERM_EDITOR"
                    intent.putExtra("extra_pkgname", pkgName)
                    ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity"
                    )
                }
                // Vivo/iQOO
                manufacturer.contains("vivo") || manufacturer.contains("iqoo") ->
                    ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                    )
                // OPPO/一加/Realme
                manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("realme") ->
                    ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                    )
                // 三星
                manufacturer.contains("samsung") ->
                    ComponentName(
                        "com.samsung.android.lool",
                        "com.samsung.android.sm.ui.battery.BatteryActivity"
                    )
                // 魅族
                manufacturer.contains("meizu") ->
                    ComponentName(
                        "com.meizu.safe",
                        "com.meizu.safe.permission.SmartBGActivity"
                    )
                else -> null
            }

            if (component != null) intent.component = component

            // 尝试精准跳转
            if (intent.action != null || intent.component != null) {
                try {
                    context.startActivity(intent)
                    // Returning here skips the details page and its toast; a failed launch falls
                    // through to them instead.
                    return
                } catch (e: Exception) {
                    Log.w("KeepAliveUtils", "Specific jump failed, trying fallback.")
                }
            }

            // 精准跳转不可用，跳转应用详情页兜底
            val fallbackIntent =
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package URI points the details screen at this app.
            fallbackIntent.data = Uri.fromParts("package", pkgName, null)
            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(fallbackIntent)
            // The toast shows only after the fallback launch has not thrown.
            Toast.makeText(context, "请在应用详情页中寻找【权限】或【电池】设置", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Also catches a failure of the fallback launch, so the caller never sees an
            // exception.
            Toast.makeText(context, "无法打开设置页面，请手动前往系统设置", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Uses the same substring order as jumpToVendorSettings, but has no branch for "meizu", so
     * those devices get the generic text.
     */
    fun getVendorPermissionHint(): String {
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
        return when {
            manufacturer.contains("huawei") || manufacturer.contains("honor") ->
                """华为/荣耀设置：
1. 关闭 [自动管理]，改为 [手动管理]
2. 勾选 [允许自启动]、[允许后台活动]"""

            manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco") ->
                """小米/Redmi 设置：
1. 开启 [锁屏显示] (重要!)
2. 开启 [后台弹出界面]"""

            manufacturer.contains("vivo") || manufacturer.contains("iqoo") ->
                """Vivo/iQOO 设置：
1. 开启 [允许后台高耗电]
2. 开启 [自启动]"""

            manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("realme") ->
                """OPPO/一加 设置：
1. 开启 [允许自启动]
2. 允许 [完全后台行为]"""

            manufacturer.contains("samsung") ->
                "三星 设置：\n1. 电池 -> [从不休眠应用程序] -> 添加本应用"

            else -> "请在系统设置中允许本应用 [自启动] 并 [锁屏显示通知]"
        }
    }

    /**
     * Lists exactly the tokens for which jumpToVendorSettings sets a component.
     */
    fun isVendorSpecificDevice(): Boolean {
        val m = Build.MANUFACTURER.lowercase(Locale.getDefault())
        return m.contains("huawei") || m.contains("honor") || m.contains("xiaomi") ||
                m.contains("redmi") || m.contains("poco") || m.contains("vivo") ||
                m.contains("iqoo") || m.contains("oppo") || m.contains("oneplus") ||
                m.contains("realme") || m.contains("samsung") || m.contains("meizu")
    }
}
