/*
 * Runs a foreground service that repeatedly fetches paged flight data from a remote JSON endpoint,
 * using a cookie, request payload and token read from AppStateRepository, and publishes the merged
 * list through MonitoringEvents. onStartCommand turns each action into an alarm for the next run
 * plus a fetch, so the AlarmManager loop continues even when a fetch fails. A successful fetch
 * reschedules the alarm with an interval derived from the landing monitor mode and the status of
 * subscribed flights. refreshIntervalMillis carries that interval from one run to the next, and
 * the repository holds the credentials, the cookie refreshed from responses and the monitor mode,
 * which this service can switch off. Errors go out on the same event channel as JSON and also
 * replace the text of the single ongoing notification.
 */
package com.alsalin.FlightScheduler.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import com.alsalin.FlightScheduler.MainActivity
import com.alsalin.FlightScheduler.R
import com.alsalin.FlightScheduler.model.LandingMonitorMode
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import com.alsalin.FlightScheduler.ui.ScrapedFlight
import com.alsalin.FlightScheduler.ui.parseApiResponse

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

private const val NOTIFICATION_CHANNEL_ID = "FLIGHT_MONITORING_SERVICE_CHANNEL"
private const val NOTIFICATION_ID = 1
/**
 * Shared by scheduleNextAlarm and cancelNextAlarm; the cancel only finds the pending alarm when
 * the request code, component and action all match the ones used to schedule it.
 */
private const val ALARM_REQUEST_CODE = 1001
private const val TAG = "FlightMonitoringService"
/**
 * Upper bound on the wake lock held during one fetch, so the device can sleep again even if the
 * finally block never runs.
 */
private const val WAKELOCK_TIMEOUT = 10 * 60 * 1000L // 10 minutes

class FlightMonitoringService : Service() {

    // 动态频率控制：默认15分钟
    private var refreshIntervalMillis = 15 * 60 * 1000L

    // API配置
    private val API_URL = "https://info.flightdata.example/flightws/gfids/getGfidsFlightDataVO"
    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    /**
     * All fetches share this one client; each page is a blocking execute call on an IO thread, and
     * each of the three timeouts allows up to 60 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Set in onCreate, which runs before any onStartCommand, so performApiRequest can always use
     * it.
     */
    private lateinit var repository: AppStateRepository

    // The fetches run here, so a stop can cancel one still in flight.
    private val fetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Intent actions and the extra that onStartCommand understands; ACTION_ALARM_TRIGGER is also
     * the action of the intent that the scheduled alarm sends back to this service.
     */
    companion object {
        const val ACTION_START = "ACTION_START"
        const val ACTION_STOP = "ACTION_STOP"
        const val ACTION_ALARM_TRIGGER = "ACTION_ALARM_TRIGGER"
        const val ACTION_MANUAL_REFRESH = "ACTION_MANUAL_REFRESH"
        const val EXTRA_INTERVAL_MS = "EXTRA_INTERVAL_MS"
    }

    override fun onCreate() {
        super.onCreate()
        repository = AppStateRepository(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs for every action, STOP included, so the service is in the foreground before
        // any branch runs. NOTIFICATION_ID is shared with updateNotification, which replaces this
        // notification in place.
        startForeground(NOTIFICATION_ID, createNotification("航班监控服务运行中..."))

        // A null or unknown action, as when the system restarts the sticky service with a null
        // intent, only refreshes the foreground notification: no alarm is set and no fetch starts.
        when (intent?.action) {
            ACTION_START -> {
                // Falls back to 15 minutes when the extra is absent. Any later successful fetch
                // may overwrite this value with the interval it computes.
                refreshIntervalMillis = intent.getLongExtra(EXTRA_INTERVAL_MS, 15 * 60 * 1000L)
                scheduleNextAlarm(refreshIntervalMillis)
                performApiRequest()
            }
            ACTION_STOP -> {
                // Cancels fetch coroutines but not the scope itself; a blocking page request
                // already in progress runs to its end, and the stop takes effect at the next delay
                // or at ensureActive.
                fetchScope.coroutineContext.cancelChildren()
                cancelNextAlarm()
                stopSelf()
            }
            ACTION_ALARM_TRIGGER, ACTION_MANUAL_REFRESH -> {
                // 循环跑起来了，间隔随时会根据接口返回的状态进行动态重新编制
                scheduleNextAlarm(refreshIntervalMillis)
                // The alarm is set before the fetch, so if the fetch fails or returns early the
                // loop still runs again after the current interval. A successful fetch replaces
                // this alarm, because both use the same PendingIntent.
                performApiRequest()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed;
        // refreshIntervalMillis then starts again at its 15-minute default.
        return START_STICKY
    }

    /**
     * Reads the credentials synchronously on the calling thread and rejects missing ones there;
     * only the network work and parsing run in fetchScope. Two calls close together start two
     * independent fetch coroutines.
     */
    private fun performApiRequest() {
        val currentState = repository.load()
        var cookieStr = currentState.monitoringCookie
        val payloadStr = currentState.monitoringPayload
        val token = currentState.monitoringToken

        if (cookieStr.isNullOrBlank()) {
            handleAuthFailure("登录凭证缺失")
            return
        }
        if (payloadStr.isNullOrBlank()) {
            handleFailure("未找到筛选条件，请重新导入数据")
            return
        }

        // SupervisorJob means a failing fetch does not cancel other fetches that run at the same
        // time in this scope.
        fetchScope.launch {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            val wakeLock =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlightScheduler:NetworkLock")

            try {
                // Timed acquire: the lock lapses by itself after WAKELOCK_TIMEOUT, which is why
                // the finally block checks isHeld before it releases.
                wakeLock.acquire(WAKELOCK_TIMEOUT)
                android.util.Log.d(TAG, "WakeLock acquired for network request")

                // 用于解析结果的数据结构
                val allFlights = mutableListOf<ScrapedFlight>()
                val seenFlights = mutableSetOf<String>() // 用于记录已收集航班的唯一标识: 航班号+机尾号+起始地+降落地

                // A payload that is not valid JSON throws here and is reported through the generic
                // Exception branch as a network error.
                val payloadJson = org.json.JSONObject(payloadStr)
                // 智能识别分页参数的键名 (page 或 current 等)
                val pageKey = if (payloadJson.has("page")) "page" else if (payloadJson.has("current")) "current" else "pageNumber"
                // When the payload has none of the known keys, pageNumber and pageSize are added
                // as new fields, and the size is overwritten with 200 in every case.
                val sizeKey = if (payloadJson.has("limit")) "limit" else if (payloadJson.has("size")) "size" else "pageSize"
                payloadJson.put(sizeKey, 200) // 强制扩展单页数量为 200

                var page = 1
                val maxPages = 20 // 安全阀值：最多允许 20 页，即 4000 条数据
                
                // The loop ends on an empty page, on a page that adds no new flight, or after page
                // 20. For example, if the server ignores the page number and returns the same 200
                // rows each time, page 2 adds nothing and the result holds 200 flights.
                while (page <= maxPages) {
                    payloadJson.put(pageKey, page)
                    android.util.Log.d(TAG, "正在请求第 $page 页...")

                    val requestBody = payloadJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                    val requestBuilder = Request.Builder()
                        .url(API_URL)
                        .addHeader("Cookie", cookieStr ?: "")
                        .addHeader("User-Agent", USER_AGENT)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Referer", "https://info.flightdata.example/")
                        .addHeader("Origin", "https://info.flightdata.example")
                        .addHeader("X-Requested-With", "XMLHttpRequest")
                    
                    if (!token.isNullOrBlank()) {
                        requestBuilder.addHeader("Authorization", token)
                    }

                    val request = requestBuilder.post(requestBody).build()

                    // A thrown IOException, including SocketTimeoutException, leaves the loop and
                    // reaches the catch blocks below; flights collected from earlier pages are
                    // then not published.
                    val response = client.newCall(request).execute()
                    val responseText = response.body?.string()

                    // 增量更新 Cookie
                    val setCookies = response.headers("Set-Cookie")
                    if (setCookies.isNotEmpty()) {
                        // The merged cookie is used by the following pages at once. It is
                        // persisted at once too, so a later page's failure doesn't lose it.
                        cookieStr = mergeCookies(cookieStr ?: "", setCookies)
                        // Compares with the cookie loaded at the start of the fetch and re-reads
                        // the state before saving, so other fields changed in the meantime are
                        // kept.
                        if (cookieStr != currentState.monitoringCookie) repository.save(repository.load().copy(monitoringCookie = cookieStr))
                    }

                    // The 401 check comes before the isSuccessful check, so expired auth is
                    // reported as AUTH_FAILURE rather than as a generic error. Returning here
                    // leaves the alarm set in onStartCommand unchanged.
                    if (response.code == 401) {
                        handleAuthFailure("登录状态失效，请重新导入")
                        return@launch
                    }
                    // Any other non-2xx code, or an empty body, is thrown as an Exception whose
                    // message names the page and the code, and it ends up in handleFailure.
                    if (!response.isSuccessful || responseText.isNullOrEmpty()) {
                        throw Exception("请求第 $page 页失败: Code ${response.code}")
                    }
                    if (responseText.contains("logOut")) {
                        handleAuthFailure("登录会话已过期，请重新登录")
                        return@launch
                    }
                    // An HTML page, or any body that contains the text login, is treated as a lost
                    // session; this check runs only after the status code has passed.
                    if (responseText.trim().startsWith("<!DOCTYPE") || responseText.contains("login")) {
                        handleAuthFailure("登录会话已过期，请重新登录")
                        return@launch
                    }

                    // 解析当页数据
                    val pageFlights = parseApiResponse(responseText)
                    if (pageFlights.isEmpty()) {
                        break // 没数据了，安全退出
                    }

                    var newlyAdded = false
                    for (f in pageFlights) {
                        // A flight counts as already seen when its flight number, tail number and
                        // both airports all match; later copies of it are dropped, and the first
                        // one is kept.
                        val uid = "${f.flightNumber}_${f.tailNumber}_${f.departureAirport}_${f.arrivalAirport}"
                        if (seenFlights.add(uid)) {
                            allFlights.add(f)
                            newlyAdded = true
                        }
                    }
                    
                    // This stops paging when a page repeats only rows that were already collected,
                    // even if the server would still return more data.
                    if (!newlyAdded) {
                        android.util.Log.d(TAG, "第 $page 页未发现新数据，安全终止分页抓取。")
                        break
                    }

                    page++
                    
                    // 翻页间隔
                    kotlinx.coroutines.delay(300) 
                }

                // A stop while the pages were fetched ends here, before the alarm is set again.
                ensureActive()

                // 分页全部结束后，统一保存最新的 Cookie
                if (cookieStr != currentState.monitoringCookie) {
                    // This is written only when some page returned Set-Cookie values that changed
                    // the string. The state is read again, so changes saved meanwhile stay.
                    repository.save(repository.load().copy(monitoringCookie = cookieStr))
                }

                // 重新读取，以获取最新的监控模式与订阅
                val latestState = repository.load()
                val parsedFlights = allFlights
                // Modes other than GLOBAL and SUBSCRIBED, and SUBSCRIBED with no subscriptions,
                // keep the current interval unchanged.
                var nextIntervalMs = refreshIntervalMillis
                var actualMode = latestState.landingMonitorMode
                val newSubscribedIds = latestState.subscribedTaskIds.toMutableSet()

                // === 核心算法：根据监听模式和任务拿捏动态频率排序 ===
                if (latestState.landingMonitorMode == LandingMonitorMode.GLOBAL) {
                    // 全局 30 秒高频
                    nextIntervalMs = 30 * 1000L
                } else if (latestState.landingMonitorMode == LandingMonitorMode.SUBSCRIBED && latestState.subscribedTaskIds.isNotEmpty()) {
                    var findActiveSub = false
                    // The smallest interval among still-active subscribed flights wins. Example:
                    // one flight shows 确认落地 and is skipped, another arrives in 20 minutes and gets
                    // 60 s, so the next run is in 60 seconds.
                    var earliestSubIntervalMs = Long.MAX_VALUE

                    // Subscribed IDs that do not appear in the fetched list add nothing, so when
                    // none of them is present the mode is switched off just as if all had landed.
                    for (f in parsedFlights) {
                        if (latestState.subscribedTaskIds.contains(f.id)) {
                            val currentStatus = f.preciseStatus.trim()
                            if (currentStatus == "确认落地") {
                                continue // 死方块，不再轮询
                            }
                            findActiveSub = true
                            
                            val thisFlightIntervalMs = when (currentStatus) {
                                "预计五分钟落地" -> 15 * 1000L
                                else -> {
                                    val task = f.toAircraftTask()
                                    if (task != null) {
                                        val msUntilArr = task.arrivalTime - System.currentTimeMillis()
                                        // An arrival time already in the past gives a negative
                                        // difference and therefore the 60-second interval.
                                        if (msUntilArr > 30 * 60 * 1000L) 120 * 1000L else 60 * 1000L
                                    } else {
                                        // Used when toAircraftTask returns null for a subscribed
                                        // flight.
                                        2 * 60 * 1000L
                                    }
                                }
                            }
                            if (thisFlightIntervalMs < earliestSubIntervalMs) {
                                earliestSubIntervalMs = thisFlightIntervalMs
                            }
                        }
                    }
                    
                    if (findActiveSub) {
                        nextIntervalMs = earliestSubIntervalMs
                    } else {
                        // 目标全部落地，降落监控自动关停！
                        nextIntervalMs = latestState.originalRefreshInterval * 60 * 1000L
                        // Landing monitoring ends here: the interval goes back to
                        // originalRefreshInterval minutes and the change is saved. latestState
                        // already holds any cookie saved above, because it was loaded after that
                        // save.
                        actualMode = LandingMonitorMode.OFF
                        newSubscribedIds.clear()
                        
                        // 写库同步
                        repository.save(latestState.copy(
                            monitoringIntervalMinutes = latestState.originalRefreshInterval,
                            landingMonitorMode = actualMode,
                            subscribedTaskIds = emptySet()
                        ))
                    }
                }

                // Stored so that later alarm and manual-refresh runs reuse this interval until a
                // fetch computes a new one.
                refreshIntervalMillis = nextIntervalMs
                scheduleNextAlarm(refreshIntervalMillis)

                // === 将全量数据及状态投递至前端 ===
                val gson = com.google.gson.Gson()
                // 将新的订阅 ID 列表一并发送给前端
                val subIdsArr = org.json.JSONArray()
                for (id in newSubscribedIds) {
                    subIdsArr.put(id)
                }

                // Success events carry no status field, unlike the error events built in
                // handleFailure and handleAuthFailure. nextIntervalMs and the subscription list
                // tell the front end what the service decided.
                val eventJson = """{
                    "flights": ${gson.toJson(parsedFlights)}, 
                    "updateTime": "${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())}", 
                    "nextIntervalMs": $nextIntervalMs,
                    "landingMonitorMode": "${actualMode.name}",
                    "subscribedAircrafts": $subIdsArr
                }""".trimIndent()

                MonitoringEvents.postEvent(eventJson)

                // Replaces the text of the foreground notification that has the same ID; the count
                // is the number of flights left after removing duplicates.
                updateNotification("上次刷新: ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())} (共${parsedFlights.size}条)")

            } catch (e: CancellationException) {
                // Rethrown so that a stop is not reported to the front end as a network error.
                throw e
            } catch (e: java.net.SocketTimeoutException) {
                // The view model tells a timeout by this exact message.
                handleFailure("timeout")
            } catch (e: Exception) {
                // This also catches JSON errors and the page failures thrown above. The alarm set
                // in onStartCommand stays in place, so the fetch is retried at the unchanged
                // interval.
                android.util.Log.e(TAG, "Network Error", e)
                handleFailure("网络错误: ${e.message}")
            } finally {
                if (wakeLock.isHeld) {
                    wakeLock.release()
                    android.util.Log.d(TAG, "WakeLock released")
                }
            }
        }
    }

    /**
     * Combines the stored cookie header with response Set-Cookie values by name, and a later value
     * replaces an earlier one. Example: "a=1; b=2" plus "b=3; Path=/" gives "a=1; b=3". Only the
     * part of each header before its first semicolon is kept.
     */
    private fun mergeCookies(oldCookieStr: String, newCookieHeaders: List<String>): String {
        val cookieMap = mutableMapOf<String, String>()
        if (oldCookieStr.isNotEmpty()) {
            for (part in oldCookieStr.split(";")) {
                val kv = part.split("=", limit = 2)
                // Fragments without an equals sign are dropped, and a value that contains another
                // equals sign stays whole because of limit = 2.
                if (kv.size == 2) {
                    cookieMap[kv[0].trim()] = kv[1].trim()
                }
            }
        }
        for (header in newCookieHeaders) {
            val kv = header.split(";", limit = 2)[0].split("=", limit = 2)
            if (kv.size == 2) {
                cookieMap[kv[0].trim()] = kv[1].trim()
            }
        }
        // mutableMapOf keeps insertion order, so existing cookies keep their place and a cookie
        // with a new name is added at the end.
        return cookieMap.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /**
     * Can be called from the main thread (missing payload) or from a fetch coroutine. Posting is
     * moved to Dispatchers.IO, while the notification is updated directly.
     */
    private fun handleFailure(message: String) {
        // 把错误发到前端，依赖下一次 alarm 继续尝试
        val errorJson = """{"status":"error", "message":${JSONObject.quote(message)}}"""
        CoroutineScope(Dispatchers.IO).launch {
            MonitoringEvents.postEvent(errorJson)
        }
        updateNotification("监控异常: $message")
    }

    /**
     * Differs from handleFailure in the errorType field, which marks the error as AUTH_FAILURE,
     * and in the fixed notification text.
     */
    private fun handleAuthFailure(message: String) {
        val errorJson = """{"status":"error", "errorType":"AUTH_FAILURE", "message":"$message"}"""
        CoroutineScope(Dispatchers.IO).launch {
            MonitoringEvents.postEvent(errorJson)
        }
        updateNotification("登录已过期，请进入App重新登录")
    }

    // === AlarmManager 巡航调度逻辑 ===
    private fun scheduleNextAlarm(delayMillis: Long) {
        // Each call replaces the previously scheduled alarm, because FLAG_UPDATE_CURRENT with the
        // same request code and intent returns the same PendingIntent.
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, FlightMonitoringService::class.java).apply {
            action = ACTION_ALARM_TRIGGER
        }
        val pi = PendingIntent.getService(
            this, ALARM_REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Elapsed realtime does not jump when the wall clock changes, and the WAKEUP type fires
        // even while the device is asleep.
        val triggerTime = SystemClock.elapsedRealtime() + delayMillis

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTime,
                    pi
                )
            } else {
                // Without permission to schedule exact alarms, the system may deliver this inexact
                // alarm later than triggerTime.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTime,
                    pi
                )
            }
        } else {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerTime,
                pi
            )
        }
    }

    private fun cancelNextAlarm() {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, FlightMonitoringService::class.java).apply {
            action = ACTION_ALARM_TRIGGER
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, that is, when no
        // alarm has been scheduled, so the cancel is skipped.
        val pi = PendingIntent.getService(
            this, ALARM_REQUEST_CODE, intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (pi != null) {
            alarmManager.cancel(pi)
        }
    }

    private fun createNotification(contentText: String): Notification {
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // setOnlyAlertOnce keeps the repeated updates under NOTIFICATION_ID from alerting again,
        // and a tap on the notification opens MainActivity.
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("航班监控服务")
            .setContentText(contentText)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun updateNotification(contentText: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, createNotification(contentText))
    }

    /**
     * The service is only started through intents and never bound, so it returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
