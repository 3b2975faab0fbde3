/*
 * Downloads update metadata as JSON, compares its version code with the installed app's, and
 * publishes it to the UI state only when the remote one is higher. Any network, parsing or package
 * lookup error is logged and otherwise ignored.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.os.Build
import android.util.Log

import com.google.gson.Gson
import com.alsalin.FlightScheduler.model.AppUpdateInfo

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun FlightMechanicViewModel.runUpdateCheck(context: Context) {
    try {
        val request = Request.Builder().url("https://updates.example/update.json").build()

        // 超时时间设短一点
        val client = OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build()
        // execute() blocks the calling thread, so this must run on a background dispatcher.
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string()

        if (responseBody != null) {
            val remoteInfo = Gson().fromJson(responseBody, AppUpdateInfo::class.java)

            // 获取当前的版本号
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // From Android P the long version code is used, narrowed to Int for the comparison;
            // older releases read the int field.
            val currentVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode.toInt()
            } else {
                pInfo.versionCode
            }

            // 如果服务器的版本号大于当前版本，说明有新版本
            if (remoteInfo.versionCode > currentVersion) {
                // The UI state is changed on the main thread, not on the network thread.
                withContext(Dispatchers.Main) {
                    applyUpdateInfo(remoteInfo)
                }
            }
        }
    } catch (e: Exception) {
        // 任何异常都只记录日志
        android.util.Log.e("AppUpdate", "检查更新失败", e)
    }
}
