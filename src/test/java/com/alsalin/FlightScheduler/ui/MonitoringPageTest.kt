/*
 * Runs MainActivity under Robolectric to check the monitoring page's settings and its
 * missing-schedule card. A RuleChain grants the wizard permissions before the activity rule
 * launches the activity. The vm getter asks the activity's ViewModelProvider each time it is read.
 * The single test starts monitoring on the view model and changes the interval and the alert
 * switch through the settings screen. It checks uiState and the service restarted at the new
 * interval, then follows the card to the task list and opens the advanced dialog with the compose
 * clock stepped by hand.
 */
package com.alsalin.FlightScheduler.ui

import android.app.Application
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsalin.FlightScheduler.grantWizardPermissions
import com.alsalin.FlightScheduler.MainActivity
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The monitoring page's settings and its missing-schedule card, from MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1200dp")
class MonitoringPageTest {
    /**
     * Application context, used both for granting permissions and for reading the services the app
     * started.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Not annotated itself; it runs only as the inner rule of the chain below, after the grant.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    // Granted before MainActivity starts, so its permission wizard is skipped.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            grantWizardPermissions(app)
        }
    }).around(rule)

    /**
     * ViewModelProvider returns the instance already held by the activity's store, so the factory
     * only matters if none exists yet.
     */
    private val vm: FlightMechanicViewModel
        get() = ViewModelProvider(rule.activity, FlightMechanicViewModelFactory(AppStateRepository(app)))[FlightMechanicViewModel::class.java]

    /**
     * Waiting for idle after each tap lets the next assertion see the recomposed screen and
     * updated uiState.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }
    /**
     * isSelectable picks the tab itself, not any other node showing the same title.
     */
    private fun monitoringTab() = rule.onNode(isSelectable() and hasText("航班监控")).performClick().also { rule.waitForIdle() }

    @Test
    fun settingsIntervalAndAlert_missingScheduleCardGoesToArrange_advancedCardOpensTheParameters() {
        // The task lands in 30 minutes and leaves in 90, so it falls inside the one-hour window
        // the missing-schedule card counts.
        val now = System.currentTimeMillis()
        val task = AircraftTask("m1", "B-7001", "CZ701", now + 30 * 60_000L, now + 90 * 60_000L, "G7")
        // Monitoring has to be running before the interval changes, or the service would not be
        // restarted for the check below.
        vm.startMonitoring(listOf(task), "session", "cookie", "{}", "token", rule.activity)
        monitoringTab()

        click("设置")
        click("15 分钟")
        click("5 分钟")
        // Five minutes is 300_000 ms, the value expected next on the last intent drained from the
        // started-services queue.
        assertEquals(5, vm.uiState.value.monitoringIntervalMinutes)
        // Monitoring is running, so the service restarts at the new interval.
        assertEquals(300_000L, generateSequence { shadowOf(app).nextStartedService }.last().getLongExtra("EXTRA_INTERVAL_MS", 0))

        // The switches: 智能预排班, then 未安排提醒.
        rule.onAllNodes(isToggleable())[1].performClick(); rule.waitForIdle()
        // Index 1 is the second toggleable node on the settings screen.
        assertTrue(vm.uiState.value.isMissingScheduleAlertEnabled)

        // The back press leaves settings and returns to the monitoring page, where the card is
        // shown.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle()
        rule.onNodeWithText("1 个航班 1 小时内落地尚未安排", substring = true).assertIsDisplayed()
        click("去安排")
        // 去安排 leaves the task unassigned and only switches to the task list tab, checked next.
        assertEquals(listOf("m1"), vm.uiState.value.unassignedTasks.map { it.id })
        rule.onNode(isSelectable() and hasText("任务列表")).assertIsSelected()

        // 高级设置 opens the section's parameter dialog, which hands back its reference period on
        // opening. Its text fields keep Robolectric's layout busy, so frames are stepped by hand.
        monitoringTab()
        click("设置")
        // The reference start stays 0 until the parameter dialog is opened.
        assertEquals(0L, vm.uiState.value.futureReferenceStartTime)
        // With autoAdvance off, performClick does not wait for idle, so the busy layout cannot
        // stall the test.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("高级设置").performClick()
        // Five frames give the dialog time to compose and write its reference period back to the
        // view model.
        repeat(5) { rule.mainClock.advanceTimeByFrame() }
        assertNotEquals(0L, vm.uiState.value.futureReferenceStartTime)
    }
}
