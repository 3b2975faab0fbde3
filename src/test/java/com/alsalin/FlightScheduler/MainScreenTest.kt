/*
 * Launches MainActivity under Robolectric and checks it through the Compose test rule. Each test
 * opens its own ActivityScenario, so the rule is created empty and finds whichever activity is
 * running. setUp installs AndroidKeyStoreStandIn and starts a StandInHosts with no hosts, which
 * tearDown closes. Most tests call grantWizardPermissions before launching so the activity skips
 * the wizard. The wizard test instead grants step by step and resumes the scenario after each
 * change, so the screen shows the new results.
 */
package com.alsalin.FlightScheduler

import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.alsalin.FlightScheduler.stubs.AndroidKeyStoreStandIn
import com.alsalin.FlightScheduler.stubs.StandInHosts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild

/** MainActivity as Android starts it: the permission wizard, the notification jump and the tab memory. */
@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var hosts: StandInHosts

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        hosts = StandInHosts(listOf()).start()
    }

    @After
    fun tearDown() = hosts.close()

    /**
     * The extra is always put, false by default, so a plain launch also exercises the activity's
     * handling of a false value.
     */
    private fun launch(toMonitoring: Boolean = false) = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).putExtra(MainActivity.NAVIGATE_TO_MONITORING_EXTRA, toMonitoring)
    )

    /** Leaves and re-enters the activity, as after a trip to the settings screens. */
    private fun ActivityScenario<MainActivity>.resume() {
        // Moving from RESUMED to STARTED pauses the activity and moving back resumes it; the tests
        // rely on this to see permissions changed in the meantime.
        moveToState(Lifecycle.State.STARTED)
        moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Requiring isSelectable separates a tab from other nodes with the same text, such as the help
     * page's own title.
     */
    private fun tab(title: String) = rule.onNode(isSelectable() and hasText(title))

    @Test
    fun appStartMakesChannels_wizardShowsUntilAllFourChecksPass() {
        // Read before any launch, so both channels must already exist once the application has
        // started.
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(setOf("FLIGHT_CHANGE_ALERTS_CHANNEL", "FLIGHT_MONITORING_SERVICE_CHANNEL"), channels.toSet())

        // A Xiaomi device whose background-start and lock-screen ops are not allowed.
        ShadowBuild.setManufacturer("Xiaomi")
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Setting both app ops to ignored makes the vendor check fail on a device reported as a
        // vendor one.
        appOps.setMode(10020, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        appOps.setMode(10021, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        launch().use { scenario ->
            rule.onNodeWithText("权限设置向导").assertIsDisplayed()
            rule.onNodeWithText("授予下一项权限").assertIsDisplayed()

            grantWizardPermissions(app)
            scenario.resume()
            rule.onNodeWithText("系统权限已全部开启").assertIsDisplayed()
            rule.onNodeWithText("厂商后台权限").assertIsDisplayed()

            // Allowing the ops and resuming is enough to close the wizard without pressing its
            // button, and the data management tab is then selected.
            appOps.setMode(10020, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
            appOps.setMode(10021, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
            scenario.resume()
            rule.onNodeWithText("权限设置向导").assertDoesNotExist()
            tab("数据管理").assertIsSelected()
        }
    }

    @Test
    fun notificationOpensMonitoringPage_onLaunchPastTheWizard_andOnNewIntent() {
        launch(toMonitoring = true).use { scenario ->
            rule.onNodeWithText("跳过，稍后设置").performClick()
            tab("航班监控").assertIsSelected()
            rule.onNodeWithText("落地监控").assertIsDisplayed()

            tab("数据管理").performClick()
            tab("数据管理").assertIsSelected()
            // Delivers the extra to the already running activity, which must then switch away from
            // the tab chosen by hand.
            scenario.onActivity {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                    it, Intent(it, MainActivity::class.java).putExtra(MainActivity.NAVIGATE_TO_MONITORING_EXTRA, true)
                )
            }
            tab("航班监控").assertIsSelected()
        }
    }

    @Test
    fun startMonitoringAsksForExactAlarmsFirst() {
        grantWizardPermissions(app)
        // Turning exact alarms off after the grant brings the wizard back, hence the skip click
        // below.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        launch().use { scenario ->
            rule.onNodeWithText("跳过，稍后设置").performClick()
            tab("航班监控").performClick()
            rule.onNodeWithText("开始监控").performClick()
            // Without exact alarms, the start button opens the system exact-alarm request screen
            // instead of the import page.
            rule.onNodeWithText("从网页导入监控").assertDoesNotExist()
            scenario.onActivity { assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(it).nextStartedActivity.action) }

            ShadowAlarmManager.setCanScheduleExactAlarms(true)
            scenario.resume()
            rule.onNodeWithText("开始监控").performClick()
            rule.onNodeWithText("从网页导入监控").assertIsDisplayed()
        }
    }

    @Test
    fun chosenTabIsTheFirstPageAfterRestart() {
        grantWizardPermissions(app)
        launch().use {
            tab("安排结果").performClick()
            tab("安排结果").assertIsSelected()
        }
        // A second, separate launch still selects the tab chosen before, so the choice outlives
        // the activity.
        launch().use { tab("安排结果").assertIsSelected() }
    }

    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun longPressOnHelpTitleEntersDeveloperMode_simulationAddsAFlight_helpLeavesIt() {
        grantWizardPermissions(app)
        launch().use {
            tab("使用说明").performClick()
            rule.onNodeWithText("退出开发者模式").assertDoesNotExist()
            // The help page's title is the non-selectable node with that text; a long press on it
            // turns on developer mode.
            rule.onNode(hasText("使用说明") and !isSelectable()).performTouchInput { longClick() }

            tab("航班监控").performClick()
            rule.onNodeWithText("虚拟航班").performClick()
            rule.onAllNodesWithText("B-DUMMY", substring = true).onFirst().assertExists()

            tab("使用说明").performClick()
            rule.onNodeWithText("退出开发者模式").performScrollTo().performClick()
            rule.onNodeWithText("退出开发者模式").assertDoesNotExist()
        }
    }
}
