/*
 * Pushes locally assigned mechanics to the MRO work-assignment service and lets the user log in to
 * its portal. MroLoginScreen shows the portal in a WebView and waits for a new Admin-Token cookie;
 * readMroAuthToken later reads that cookie from CookieManager and turns it into the authorization
 * header. executeMroActionAndClose goes through the tasks one by one: it queries the flight's work
 * record, builds the new maintainer list according to the mode, and saves it through postMroJson.
 * Progress and log lines go into Compose state that MroDispatchScreen draws, and a 401 from either
 * request stops the run and reports through onAuthFailure.
 */
package com.alsalin.FlightScheduler.ui

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.model.TaskType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Saves the maintainer list of one work detail (sibling endpoint of MRO_CHECK_URL).
private const val MRO_SCHEDULING_URL = "https://maintenance-portal.example/portal/api/airline-plan/arrangeWorkDetail/scheduling"

/**
 * The login WebView opens this page, and readMroAuthToken reads this URL's cookies, so the two
 * must stay the same.
 */
private const val MRO_LOGIN_URL = "https://portal.maint-hub.example"

/**
 * A type of its own lets the dispatch loop tell an expired login apart from other failures and
 * stop, instead of moving on to the next task.
 */
private class MroUnauthorizedException : Exception()

/**
 * Reads the MRO Admin-Token cookie the login WebView left in CookieManager, the same way
 * autoMatchMroId does; blank when not logged in.
 */
private fun readMroAuthToken(): String {
    /**
     * If several Admin-Token entries appear, the last one that decodes wins; a failed decode is
     * logged and keeps the earlier value.
     */
    var authToken = ""
    CookieManager.getInstance().getCookie(MRO_LOGIN_URL)?.split(";")?.forEach { item ->
        val kv = item.trim()
        if (kv.startsWith("Admin-Token=")) {
            try {
                authToken = java.net.URLDecoder.decode(kv.substringAfter("Admin-Token="), "UTF-8")
            } catch (e: Exception) {
                android.util.Log.e("AssignmentDebug", "Token解码失败", e)
            }
        }
    }
    /**
     * A blank token stays blank, so callers can treat it as not logged in; otherwise "abc" becomes
     * "Bearer abc", and a value that already has the prefix is left as it is.
     */
    if (authToken.isNotBlank() && !authToken.startsWith("Bearer ")) authToken = "Bearer $authToken"
    return authToken
}

/**
 * POSTs a JSON body with the authorization header and returns the parsed JSON answer;
 * HTTP 401 throws MroUnauthorizedException.
 */
private suspend fun postMroJson(client: OkHttpClient, url: String, token: String, json: JSONObject): JSONObject =
    withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because execute() blocks the thread until the answer arrives.
        val request = Request.Builder().url(url)
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .addHeader("authorization", token)
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 401) throw MroUnauthorizedException()
            // The body is read before the success check; a body that is not JSON makes the
            // JSONObject constructor throw, and callers handle that like any other failure.
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
            JSONObject(body)
        }
    }

/**
 * Dispatches (or recalls, isRecallMode) each task to MRO one after another, then closes.
 * Append mode (isOverwriteMode false) first reads the flight's maintainers from MRO and keeps them,
 * adding or removing only the task's mechanic; overwrite mode sends the locally assigned mechanics
 * (recall: nobody). Work details whose status is finished or signed are skipped.
 */
internal suspend fun executeMroActionAndClose(
    tasksToDispatch: List<AircraftTask>,
    onAuthFailure: () -> Unit,
    mechanics: List<Mechanic>,
    isRecallMode: Boolean,
    onTaskDispatched: (String) -> Unit,
    onDismiss: () -> Unit,
    isAutomating: MutableState<Boolean>,
    taskProgress: MutableState<Map<String, String>>,
    currentLogs: MutableState<List<String>>,
    client: OkHttpClient,
    isOverwriteMode: Boolean
) {
    // Each helper assigns a new list or map instead of changing the old one, so the state objects
    // see the update and the screen redraws.
    fun log(line: String) { currentLogs.value = currentLogs.value + line }
    fun progress(taskId: String, status: String) { taskProgress.value = taskProgress.value + (taskId to status) }
    // Empty when no mechanic has the task's assignedMechanicId or that mechanic has no MRO id.
    fun mroIdOf(task: AircraftTask) = mechanics.find { it.id == task.assignedMechanicId }?.mroId.orEmpty()

    // Stays true while the loop runs; the screen's start buttons are disabled while it is set.
    isAutomating.value = true
    val actionName = (if (isOverwriteMode) "覆盖" else "") + (if (isRecallMode) "撤回" else "派工")
    log("ℹ️ 开始$actionName，共 ${tasksToDispatch.size} 个任务")

    val token = readMroAuthToken()
    // A missing token is reported once here. The loop below then breaks at its first task, but the
    // run still logs its end and closes.
    var authFailed = token.isBlank()
    if (authFailed) {
        log("❌ 未找到 MRO 登录凭证，请重新登录")
        onAuthFailure()
    }
    // Formats in the device's default time zone, so the date sent is the local calendar day of
    // taskTime.
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    for (task in tasksToDispatch) {
        if (authFailed) break
        val label = "${task.aircraftNumber} (${task.flightNumber ?: "-"})"
        val mroId = mroIdOf(task)
        // Only an overwrite recall needs no MRO id: it clears the flight's maintainers.
        if (mroId.isBlank() && !(isOverwriteMode && isRecallMode)) {
            progress(task.id, "⚠️ 无MRO ID")
            log("⚠️ $label: 执行人未绑定 MRO ID，跳过")
            continue
        }
        try {
            progress(task.id, "查询中...")
            log("ℹ️ $label: 查询 MRO 派工记录")
            // PreFlight and SendOff work is matched to the departure day and every other task type
            // to the arrival day, so a flight arriving at 23:30 and leaving at 00:30 gives
            // different dates for the two groups.
            val taskTime = if (task.taskType == TaskType.PreFlight || task.taskType == TaskType.SendOff) task.departureTime else task.arrivalTime
            val param = JSONObject()
                .put("acReg", task.aircraftNumber)
                .put("flightNo", task.flightNumber ?: "")
                .put("date", sdf.format(Date(taskTime)))
                .put("airportCode", "CAN")
                .put("station", "CAN")
            // Asks for up to 99 records, but only the first one is used below.
            val query = JSONObject().put("param", param).put("current", 1).put("size", 99)
            val answer = postMroJson(client, MRO_CHECK_URL, token, query)
            // record is null both when the answer's own code is not 200 and when it has no
            // records; in either case the task is marked not found.
            val record = if (answer.optInt("code") == 200) answer.optJSONObject("data")?.optJSONArray("records")?.optJSONObject(0) else null
            if (record == null) {
                progress(task.id, "❌ 未找到")
                log("❌ $label: MRO 中未找到该航班的工作记录 ${answer.optString("msg")}")
                continue
            }

            // 完工保护：已完成或已签收的节点不发送修改
            val status = record.optString("status")
            // Any status containing either word is left untouched in every mode, so finished or
            // signed-off work keeps its maintainers.
            if (status.contains("完成") || status.contains("签收")) {
                progress(task.id, TASK_STATUS_SKIP)
                log("⚠️ $label: MRO 状态为「$status」，自动跳过")
                continue
            }

            val users = record.optJSONArray("users") ?: JSONArray()
            val existing = (0 until users.length()).mapNotNull { users.optJSONObject(it)?.optString("code") }.filter { it.isNotBlank() }
            // Example with existing [M1001, M2001] and mroId M3001: append gives [M1001, M2001,
            // M3001], and append recall gives [M1001, M2001]. Overwrite ignores existing and sends
            // the distinct MRO ids of every task in this batch on the same aircraft, flight and
            // task type. Overwrite recall sends [].
            val userCodes = when {
                isOverwriteMode && isRecallMode -> emptyList()
                isOverwriteMode -> tasksToDispatch
                    .filter { it.aircraftNumber == task.aircraftNumber && it.flightNumber == task.flightNumber && it.taskType == task.taskType }
                    .map { mroIdOf(it) }.filter { it.isNotBlank() }.distinct()
                isRecallMode -> existing - mroId
                else -> (existing + mroId).distinct()
            }
            log("ℹ️ $label: MRO 现有 [${existing.joinToString(",")}] → 提交 [${userCodes.joinToString(",")}]")

            progress(task.id, if (isRecallMode) "撤回中..." else "派工中...")
            // opt keeps the id's JSON type, number or string, as the query returned it.
            val save = JSONObject().put("id", record.opt("id")).put("userCodes", JSONArray(userCodes))
            val saveAnswer = postMroJson(client, MRO_SCHEDULING_URL, token, save)
            // onTaskDispatched is called only when the save answer's own code is 200; an HTTP
            // success alone is not enough.
            if (saveAnswer.optInt("code") == 200) {
                progress(task.id, TASK_STATUS_COMPLETE)
                log("✅ $label: ${actionName}成功")
                onTaskDispatched(task.id)
            } else {
                progress(task.id, "❌ 失败")
                log("❌ $label: ${actionName}失败 ${saveAnswer.optString("msg")}")
            }
        } catch (e: MroUnauthorizedException) {
            authFailed = true
            progress(task.id, "❌ 登录过期")
            log("❌ MRO 登录已过期 (401)，请重新登录")
            onAuthFailure()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            progress(task.id, "❌ 异常")
            log("❌ $label: ${e.message}")
        }
    }

    log("ℹ️ ${actionName}结束")
    isAutomating.value = false
    // Leaves the last log lines on screen for a moment before closing.
    delay(1500)
    onDismiss()
}

/**
 * The MRO dispatch / recall screen (FullScreenMode.MroDispatch): the tasks with their progress,
 * the log, and the two start buttons (append and overwrite).
 */
@Composable
fun MroDispatchScreen(
    tasks: List<AircraftTask>,
    mechanics: List<Mechanic>,
    isRecallMode: Boolean,
    onTaskDispatched: (String) -> Unit,
    onAuthFailure: () -> Unit,
    onDismiss: () -> Unit
) {
    // The scope is tied to this composition, so leaving the screen cancels a run started from it.
    val scope = rememberCoroutineScope()
    val isAutomating = remember { mutableStateOf(false) }
    val taskProgress = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val currentLogs = remember { mutableStateOf<List<String>>(emptyList()) }
    // One client per screen, reused for every request of a run; connecting and reading each time
    // out after 15 seconds.
    val client = remember { OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build() }
    val logListState = rememberLazyListState()
    val logs = currentLogs.value

    // Keyed on the count, so each new log line scrolls the list to its last entry.
    LaunchedEffect(logs.size) {
        if (logs.isNotEmpty()) logListState.scrollToItem(logs.size - 1)
    }

    FullScreenWrapper(title = if (isRecallMode) "MRO撤回" else "MRO派工", onDismiss = onDismiss) { modifier ->
        Column(modifier = modifier.fillMaxSize()) {
            Text("共 ${tasks.size} 个任务", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Rows are keyed by task id, and taskProgress is handed to the row content.
                items(
                    tasks.size,
                    key = MroDispatchDialogKeyLambda({ (it as AircraftTask).id }, tasks),
                    contentType = MroDispatchDialogContentTypeLambda(MroDispatchDialogNullLambda, tasks),
                    itemContent = MroDispatchTaskItem(tasks, mechanics, taskProgress)
                )
            }
            Spacer(Modifier.height(8.dp))
            LazyColumn(
                state = logListState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color.Black, RoundedCornerShape(8.dp))
                    .padding(8.dp)
            ) {
                items(
                    logs.size,
                    contentType = MroDispatchContentType(::MroDispatchNoContentType, logs),
                    itemContent = MroDispatchLogItem(logs)
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons share one enable rule: no run in progress and at least one task.
                Button(
                    onClick = {
                        scope.launch {
                            mroDispatchAction(tasks, onAuthFailure, mechanics, isRecallMode, onTaskDispatched, onDismiss, isAutomating, taskProgress, currentLogs, client)
                        }
                    },
                    enabled = !isAutomating.value && tasks.isNotEmpty(),
                    modifier = Modifier.weight(1f)
                ) {
                    Text(if (isRecallMode) "撤回" else "派工")
                }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            mroDispatchActionOverwrite(tasks, onAuthFailure, mechanics, isRecallMode, onTaskDispatched, onDismiss, isAutomating, taskProgress, currentLogs, client)
                        }
                    },
                    enabled = !isAutomating.value && tasks.isNotEmpty(),
                    modifier = Modifier.weight(1f)
                ) {
                    Text(if (isRecallMode) "覆盖撤回" else "覆盖派工")
                }
            }
        }
    }
}

/**
 * MRO login: the portal in a WebView; once the Admin-Token cookie is there the login status is
 * set and the screen closes.
 */
@Composable
fun MroLoginScreen(viewModel: FlightMechanicViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one WebView across recompositions, so the portal page and its session are not
    // reloaded; setting a WebViewClient keeps navigation inside the view instead of opening a
    // browser.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            loadUrl(MRO_LOGIN_URL)
        }
    }

    DisposableEffect(webView) { MroDispatchWebViewDisposable(webView) }

    // The portal sets the cookie from its own scripts, so it is polled rather than hooked. A token
    // already there when the screen opens is the one MRO turned down, so only a new one counts.
    LaunchedEffect(Unit) {
        // Example: if the screen opens with token "Bearer X", the loop checks once a second until
        // the cookie reads as anything else, such as "Bearer Y". If there is no token at open, it
        // waits for any token to appear.
        val rejectedToken = readMroAuthToken()
        while (readMroAuthToken() == rejectedToken) delay(1000)
        // flush writes the cookies to persistent storage, so the new token survives the app being
        // closed.
        CookieManager.getInstance().flush()
        viewModel.updateMroLoginStatus(true)
        Toast.makeText(context, "MRO登录成功", Toast.LENGTH_SHORT).show()
        onDismiss()
    }

    FullScreenWrapper(title = "MRO登录", onDismiss = onDismiss) { modifier ->
        AndroidView(factory = { webView }, modifier = modifier.fillMaxSize())
    }
}
