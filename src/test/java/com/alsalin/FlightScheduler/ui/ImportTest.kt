/*
 * UI tests that drive MainActivity with Compose under Robolectric through the four import paths:
 * the clipboard table, the web portal login and scrape, capture of the monitoring filter, and
 * import from the monitored list. A RuleChain grants permissions and installs
 * AndroidKeyStoreStandIn before the activity starts. Web pages are simulated by calling the
 * WebView's "Android" JavaScript interface object directly. Tests tap by visible text, then read
 * results from the activity's view model. Expected times are parsed in the Asia/Shanghai zone, so
 * the times that imports derive must land on the same instants.
 */
package com.alsalin.FlightScheduler.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsalin.FlightScheduler.grantWizardPermissions
import com.alsalin.FlightScheduler.MainActivity
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import com.alsalin.FlightScheduler.persistence.SecureCredentialsManager
import com.alsalin.FlightScheduler.service.FlightMonitoringService
import com.alsalin.FlightScheduler.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1200dp")
class ImportTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Kept unannotated and wrapped by the RuleChain below, so the outer before() runs ahead of the
     * activity launch.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    // Granted before MainActivity starts, so its permission wizard is skipped.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            grantWizardPermissions(app)
            AndroidKeyStoreStandIn.install()
        }
    }).around(rule)

    /**
     * ViewModelProvider on the activity returns the instance already in its store; the factory is
     * used only if none exists.
     */
    private val vm: FlightMechanicViewModel
        get() = ViewModelProvider(rule.activity, FlightMechanicViewModelFactory(AppStateRepository(app)))[FlightMechanicViewModel::class.java]

    private fun idle() = rule.waitForIdle()
    /**
     * Each click waits for idle, so the next lookup sees the recomposed screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { idle() }

    /**
     * Parses "yyyy-MM-dd HH:mm" in the Asia/Shanghai zone to epoch milliseconds.
     */
    private fun at(dateTime: String): Long =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.parse(dateTime)!!.time

    /**
     * Compares only the fields an import fills in, leaving out id and mechanic.
     */
    private fun AircraftTask.row() = listOf(aircraftNumber, flightNumber, gate, taskType, arrivalTime, departureTime)
    private fun expected(tail: String, flight: String, gate: String, type: TaskType, from: String, to: String) =
        listOf(tail, flight, gate, type, at(from), at(to))

    /**
     * Depth-first search of the view tree from the decor view; returns the first WebView found, or
     * null.
     */
    private fun webView(view: View = rule.activity.window.decorView): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /**
     * The object registered under the name "Android"; tests cast it to the bridge type of the
     * screen that is open.
     */
    private fun bridge(): Any = shadowOf(webView()!!).getJavascriptInterface("Android")

    /** The checkbox inside the card that shows [text], or just before it in the row. */
    private fun toggleBy(text: String) = rule.onNode(
        isToggleable() and (hasParent(hasText(text, substring = true)) or SemanticsMatcher("beside $text") { n ->
            val siblings = n.parent?.children.orEmpty()
            val next = siblings.getOrNull(siblings.indexOfFirst { it.id == n.id } + 1)
            next != null && (hasText(text, substring = true) or hasAnyDescendant(hasText(text, substring = true))).matches(next)
        })
    )

    /** A scraped row as the portal page's extraction script sends it. */
    private fun flightJson(tail: String, flight: String, dep: String, etdEta: String, next: String, gate: String, task: String = "") =
        """{"tailNumber":"$tail","aircraftType":"A320","flightNumber":"$flight","departureAirport":"$dep","arrivalAirport":"上海",""" +
            """"flightDate":"2030-05-01","etdEta":"$etdEta","gate":"$gate","nextDeparture":"$next","maintenanceTask":"$task","preciseStatus":""}"""

    @Test
    fun clipboardImport_parsesTheTableAndImportsOnlySelectedValidRows() {
        click("任务列表"); click("剪贴板导入")
        // An empty clipboard gives an empty paste and no rows.
        click("从剪贴板粘贴"); click("识别任务")
        rule.onNodeWithText("未识别到任何任务。").assertExists()

        // Builds a 13-column tab-separated row: number, tail, type, flight, departure, date,
        // times, gate and next departure, with "x" in the filler columns.
        fun row(n: Int, tail: String, flight: String, dep: String, date: String, times: String, gate: String, next: String) =
            listOf("$n", tail, "A320", "x", flight, dep, "x", date, "x", times, "x", gate, next).joinToString("\t")
        val table = listOf(
            "序号\t机号\t机型", // header text before the first row is skipped
            row(1, "B1234", "CZ3101", "北京", "2030-05-01", "0830/1045", "12", "1230"),
            row(2, "B5678", "CZ3102", "广州", "2030-05-01", "0900", "15", "--"),
            row(3, "B3333", "CZ3103", "北京", "2030-05-01", "1000/1100", "16", "1300"),
            row(4, "B1111", "CZ3104", "北京", "2030-05-01", "8/1045", "17", "1230"),
            "5\tB2222\tA321", // too few columns
            "没有更多的数据"
        ).joinToString("\n")
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("flights", table))
        click("从剪贴板粘贴")
        rule.onNodeWithText("未识别到任何任务。").assertDoesNotExist() // a new paste hides the old result
        click("识别任务")

        // Row 4's "8/1045" fails the ETD format, and the short row cannot be parsed; both show
        // errors and can't be selected.
        rule.onNodeWithText("错误: ETD时间格式无效").assertExists()
        rule.onNodeWithText("错误: 无法解析此行").assertExists()
        toggleBy("B1111").assertIsOff().assertIsNotEnabled()
        toggleBy("N/A").assertIsOff().assertIsNotEnabled()
        // Valid rows start selected, including B3333, which is never imported.
        toggleBy("B3333").assertIsOn()

        // All valid rows start selected, so this tap clears them and import is disabled until a
        // row is picked.
        click("全选") // all valid rows were selected: this clears them
        rule.onNodeWithText("导入选中").assertIsNotEnabled()
        toggleBy("B1234").performClick(); toggleBy("B5678").performClick(); idle()
        click("导入选中")

        // B1234 with a next departure becomes a Normal task from its arrival 10:45 to 12:30. B5678
        // with only "0900" and "--" becomes a pre-flight task from 07:00 to 09:00.
        assertEquals(
            listOf(
                expected("B1234", "CZ3101", "12", TaskType.Normal, "2030-05-01 10:45", "2030-05-01 12:30"),
                expected("B5678", "CZ3102", "15", TaskType.PreFlight, "2030-05-01 07:00", "2030-05-01 09:00")
            ),
            vm.uiState.value.unassignedTasks.map { it.row() }
        )
        rule.onNodeWithText("识别任务").assertDoesNotExist() // the import screen has closed
    }

    @Test
    fun webImport_nativeLoginSavesCredentialsAndScrapedRowsAreImported() {
        click("任务列表"); click("网页导入")
        val bridge = bridge() as WebViewBridge
        // Asking for login with a captcha image shows the app's own login form, with the image
        // labelled as the captcha.
        bridge.notifyLoginRequired()
        bridge.sendCaptchaSrc("data:image/png;base64,$PNG") // a 1x1 PNG
        idle()
        rule.onNodeWithContentDescription("验证码").assertExists()

        rule.onNode(hasSetTextAction() and hasText("账号")).performTextInput("mech01")
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput("Pass'word1!")
        rule.onNode(hasSetTextAction() and hasText("验证码")).performTextInput("x7k2")
        click("记住密码")
        click("登录")
        // Login is passed to the page by evaluated JavaScript that fills its username input; the
        // password holds a quote to exercise escaping.
        assertTrue(shadowOf(webView()!!).lastEvaluatedJavascript.contains("usernameInput.value = 'mech01'"))
        // With the remember box ticked, the credentials are stored under "web_scraper".
        assertEquals(
            SecureCredentialsManager.Credentials("mech01", "Pass'word1!", true),
            SecureCredentialsManager(app).getCredentials("web_scraper")
        )

        // A failed result shows the page's message; success closes the login form.
        bridge.sendLoginResult(false, "验证码错误，请重新输入！"); idle()
        rule.onNodeWithText("验证码错误，请重新输入！").assertExists()
        bridge.sendLoginResult(true, null); idle()
        rule.onNodeWithText("账号登录").assertDoesNotExist()

        bridge.sendHtml(
            listOf(
                flightJson("B-1234", "CZ3101", "北京", "0830/1045", "1230", "12", task = "每日"),
                flightJson("B-5678", "CZ3102", "广州", "0900/1130", "", "15"),
                flightJson("B-9999", "CZ3109", "北京", "1000/1100", "1300", "19"),
                flightJson("B-0000", "CZ3100", "北京", "1000/1100", "1300", "--")
            ).joinToString(",", "[", "]")
        )
        idle()
        // Four rows are sent but only three are recognised.
        rule.onNodeWithText("识别结果 (3)").assertExists()
        // Tapping B-9999's row deselects it, so only the other two are imported.
        rule.onNodeWithText("B-9999 / CZ3109").performClick(); idle()
        click("导入")

        assertEquals(
            listOf(
                expected("B-1234", "CZ3101", "12", TaskType.PostFlight, "2030-05-01 10:45", "2030-05-01 12:30"),
                expected("B-5678", "CZ3102", "15", TaskType.PreFlight, "2030-05-01 07:00", "2030-05-01 09:00")
            ),
            vm.uiState.value.unassignedTasks.map { it.row() }
        )
    }

    @Test
    fun monitoringImport_needsTheCapturedFilterThenStartsMonitoring() {
        // Several nodes show this label; the first one opens the monitoring screen.
        rule.onAllNodesWithText("航班监控")[0].performClick(); idle()
        click("开始监控")
        val bridge = bridge() as MonitoringWebBridge
        // The portal cookie is set before data arrives so the import can store it with the
        // session.
        CookieManager.getInstance().setCookie("https://portal.example", "SESSION=s1")
        bridge.sendMonitoringData(
            listOf(
                flightJson("B-1234", "CZ3101", "北京", "0830/1045", "1230", "12"),
                flightJson("B-5678", "CZ3102", "广州", "0900/1130", "", "15")
            ).joinToString(",", "[", "]"),
            "{\"queryId\":\"q1\"}", "tok-1"
        )
        idle()
        // Until a filter payload is captured, the import is refused with a toast and nothing is
        // monitored.
        rule.onNodeWithText("⚠️未点查询").assertExists()
        click("导入")
        assertEquals("未捕获到筛选条件，请先在网页点击【查询】。", ShadowToast.getTextOfLatestToast())
        assertTrue(vm.uiState.value.monitoredTasks.isEmpty())

        val filter = """{"flgfr":"北京","page":1,"size":200}"""
        // The captured filter is stored as the monitoring payload, along with the token, session
        // data and cookie.
        bridge.capturePayload(filter); idle()
        rule.onNodeWithText("✅ 已捕获").assertExists()
        click("导入")

        val state = vm.uiState.value
        assertEquals(listOf("B-1234", "B-5678"), state.monitoredTasks.map { it.aircraftNumber })
        assertEquals(listOf(filter, "tok-1", "{\"queryId\":\"q1\"}"), listOf(state.monitoringPayload, state.monitoringToken, state.monitoringSessionData))
        assertTrue(state.monitoringCookie!!.contains("SESSION=s1"))
        // Importing also starts FlightMonitoringService with ACTION_START.
        val started = shadowOf(app).allStartedServices.filter { it.component?.className == FlightMonitoringService::class.java.name }
        assertTrue(started.any { it.action == "ACTION_START" })
    }

    @Test
    fun importFromMonitoring_dialogSelectsIgnoresAssignsAndImports() {
        click("任务列表")
        click("从航班监控导入")
        // With nothing monitored, the dialog doesn't open and a toast explains why.
        assertEquals("当前监控列表为空，无法导入", ShadowToast.getTextOfLatestToast())

        // Task n runs from 1n:00 to 1n:50, so task(2) spans 12:00 to 12:50.
        fun task(n: Int) = AircraftTask("m$n", "B-100$n", "CZ$n", at("2030-05-01 1$n:00"), at("2030-05-01 1$n:50"), "G$n", null, TaskType.Normal)
        vm.startMonitoring(listOf(task(1), task(2), task(3)), "session", "cookie", "{}", "token", rule.activity)
        idle()
        click("从航班监控导入")
        rule.onNodeWithText("导入 (3)").assertExists()

        // Ignoring B-1003 marks its monitored task and swaps the button to restore. The count then
        // drops, so deselecting B-1002 leaves one task to import.
        rule.onNode(hasContentDescription("忽略") and hasParent(hasText("B-1003", substring = true))).performClick(); idle()
        assertTrue(vm.uiState.value.monitoredTasks.single { it.id == "m3" }.isIgnored)
        rule.onNode(hasContentDescription("恢复") and hasParent(hasText("B-1003", substring = true))).assertExists()
        toggleBy("B-1002").performClick(); idle()
        click("导入 (1)")
        assertEquals(listOf("m1"), vm.uiState.value.unassignedTasks.map { it.id })

        click("从航班监控导入")
        // The arrange button opens an assignment dialog for B-1002, which replaces the import
        // dialog.
        rule.onNode(hasText("安排") and hasParent(hasText("B-1002", substring = true))).performClick(); idle()
        rule.onNodeWithText("安排: B-1002").assertExists()
        rule.onNodeWithText("导入 (2)").assertDoesNotExist()
    }

    private companion object {
        /**
         * Base64 body for the captcha image data URI sent in the web-import test.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="
    }
}
