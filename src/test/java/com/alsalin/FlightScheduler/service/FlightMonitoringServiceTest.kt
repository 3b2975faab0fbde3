/*
 * Runs the whole monitoring loop without the system scheduler. The ViewModel asks for service
 * starts, runStartedServices replays each one into a single Robolectric-built
 * FlightMonitoringService and waits for the event its poll posts, and fireAlarm sends the
 * scheduled alarm's PendingIntent to trigger the next poll. standIn answers the poll's requests
 * through StandInHosts, and onRequest lets a test run code while a request is in flight. Tests
 * edit standIn.flights between polls and then check the ViewModel state, the scheduled alarm and
 * the notifications.
 */
package com.alsalin.FlightScheduler.service

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsalin.FlightScheduler.grantWizardPermissions
import com.alsalin.FlightScheduler.MainActivity
import com.alsalin.FlightScheduler.model.ChangeType
import com.alsalin.FlightScheduler.model.GfidsFlightRaw
import com.alsalin.FlightScheduler.model.LandingMonitorMode
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import com.alsalin.FlightScheduler.stubs.FlightDataStandIn
import com.alsalin.FlightScheduler.stubs.StandInHost
import com.alsalin.FlightScheduler.stubs.StandInHosts
import com.alsalin.FlightScheduler.ui.FlightMechanicViewModel
import com.alsalin.FlightScheduler.ui.FlightMechanicViewModelFactory
import com.alsalin.FlightScheduler.ui.parseApiResponse
import com.google.gson.Gson
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** Monitoring through the ViewModel, FlightMonitoringService and the flight-data stand-in; the tests do the host's part. */
@RunWith(AndroidJUnit4::class)
class FlightMonitoringServiceTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * With pages of two, the four flights the filter matches span two pages, so a poll must follow
     * the paging even though the filter asks for size 20.
     */
    private val standIn = FlightDataStandIn(maxPageSize = 2)
    /** While set, it runs before the stand-in answers a request. */
    @Volatile private var onRequest: (() -> Unit)? = null
    private val hosts = StandInHosts(listOf(object : StandInHost by standIn {
        // Every other StandInHost member is delegated to standIn. handle runs onRequest when it is
        // set, and then, since let also runs on null, always lets standIn answer.
        override fun handle(request: RecordedRequest) = onRequest?.invoke().let { standIn.handle(request) }
    })).start()
    private val store = ViewModelStore()
    private val events = LinkedBlockingQueue<String>()
    private val service = Robolectric.buildService(FlightMonitoringService::class.java).create()
    private var startId = 0
    private lateinit var listener: Job
    private lateinit var vm: FlightMechanicViewModel

    @Before
    fun setUp() {
        // An earlier test's last event would be replayed to new collectors: replace it, and count only later events.
        runBlocking { MonitoringEvents.postEvent("{}") }
        // UNDISPATCHED subscribes before setUp returns, so no event posted by the test is missed;
        // drop(1) skips the replayed {} event.
        listener = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            MonitoringEvents.events.drop(1).collect { events.put(it) }
        }
    }

    /** The ViewModel as the app screen starts it (one per test: each saves the whole state). */
    private fun newViewModel() {
        // Scoped to store, which tearDown clears, so every test starts with a fresh ViewModel.
        vm = ViewModelProvider(store, FlightMechanicViewModelFactory(AppStateRepository(app)))[FlightMechanicViewModel::class.java]
        vm.startListeningForMonitoringEvents(app)
        idle()
    }

    @After
    fun tearDown() {
        listener.cancel()
        store.clear()
        hosts.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(condition: () -> Boolean) {
        var tries = 0
        // At most 500 rounds of 20 ms, about ten seconds. It returns quietly on timeout and leaves
        // the failure to the caller's assertion.
        while (!condition() && tries++ < 500) { Thread.sleep(20); idle() }
    }

    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun notificationText(id: Int): String =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            .extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** The host's part: runs each service start the app asked for and waits until its poll's event has reached the ViewModel. */
    private fun runStartedServices() {
        while (true) {
            // Returns once no service start is queued; starts queued while earlier ones run are
            // picked up by the same loop.
            val intent = shadowOf(app).nextStartedService ?: return
            service.withIntent(intent).startCommand(0, ++startId)
            // A stop posts no event, so only other starts wait, up to 30 seconds. They then get a
            // few looper rounds so the ViewModel can apply the event.
            if (intent.action != FlightMonitoringService.ACTION_STOP) {
                assertNotNull("no event from the service", events.poll(30, TimeUnit.SECONDS))
                repeat(5) { Thread.sleep(20); idle() }
            }
        }
    }

    private fun fireAlarm() {
        alarms().nextScheduledAlarm!!.operation!!.send()
        runStartedServices()
    }

    /**
     * Rows pass through JSON and parseApiResponse as fetched data would, and rows whose
     * toAircraftTask gives null are dropped.
     */
    private fun tasksOf(rows: List<GfidsFlightRaw>) = parseApiResponse(Gson().toJson(rows)).mapNotNull { it.toAircraftTask() }

    private fun startMonitoring(imported: Int = 4, session: FlightDataStandIn.Session = standIn.login()) {
        // Created only if missing, so changeCardShowsOnTheMonitoringPage can use the activity's
        // own ViewModel.
        if (!::vm.isInitialized) newViewModel()
        val filter = """{"flgto":"广州","page":1,"size":20}"""
        vm.startMonitoring(tasksOf(standIn.flights.take(imported)), "session", session.cookie, filter, session.token, app)
        runStartedServices()
    }

    private fun land(index: Int) {
        standIn.flights[index] = standIn.flights[index].copy(radarStatus = "确认落地")
    }

    @Test
    fun monitoringStartedFromImportedFlights_onePollFillsTheMonitoredList() {
        // Importing one flight is enough, because the first poll fills the list with everything
        // the filter returns.
        startMonitoring(imported = 1)

        // All pages of the filtered flights (four to 广州, in pages of two), not the one to 深圳.
        assertEquals(listOf("CZ3102", "CZ3504", "CZ3906", "CZ3308"), vm.uiState.value.monitoredTasks.map { it.flightNumber })
        assertFalse(vm.uiState.value.isLoginExpired)
        val alarm = alarms().scheduledAlarms.single()
        assertEquals(FlightMonitoringService.ACTION_ALARM_TRIGGER, shadowOf(alarm.operation).savedIntent.action)
        // The next poll is set 15 minutes after the start.
        assertEquals(15 * 60_000L, alarm.triggerAtTime - SystemClock.elapsedRealtime())
        assertTrue(notificationText(1), notificationText(1).contains("共4条"))
    }

    @Test
    fun changedFlightDataGivesChangeCardsAndANotification_removedFlightIsSearchedInTheCloud() {
        startMonitoring()
        assertTrue(vm.uiState.value.flightChanges.isEmpty())

        standIn.flights[1] = standIn.flights[1].copy(gate = "215")
        // One gate change and one removal between the two polls.
        standIn.flights.removeAt(2)
        fireAlarm()

        val changes = vm.uiState.value.flightChanges
        assertEquals(
            listOf(ChangeType.GATE_CHANGED to "CZ3504", ChangeType.REMOVED to "CZ3906"),
            changes.map { it.type to (it.oldTask ?: it.newTask)?.flightNumber }
        )
        assertEquals("215", changes[0].newTask?.gate)
        assertTrue(notificationText(2), notificationText(2).contains("机位变更 B-6502, 移除 B-6503"))

        vm.searchRemovedFlight(changes[1].oldTask!!, app)
        await { !vm.uiState.value.isSearchingRemovedFlight }
        assertEquals(listOf("CZ3102", "CZ3504", "CZ3308", "CZ3610"), vm.uiState.value.removedFlightSearchResults?.map { it.flightNumber })
    }

    @Test
    fun stopEndsThePollingAlarm() {
        startMonitoring()
        vm.stopMonitoring(app)
        runStartedServices()

        assertTrue(alarms().scheduledAlarms.isEmpty())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun stopWhileAPollIsRunning_thePollSchedulesNoNewAlarm() {
        startMonitoring()
        val reached = CountDownLatch(1)
        val release = CountDownLatch(1)
        // onRequest clears itself, so only the first request blocks: reached shows the poll is
        // inside a request, and release holds it there.
        onRequest = { onRequest = null; reached.countDown(); release.await() }
        alarms().nextScheduledAlarm!!.operation!!.send()
        // Started by hand because runStartedServices would wait for this poll's event while the
        // request is held.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, ++startId)
        assertTrue(reached.await(30, TimeUnit.SECONDS))

        vm.stopMonitoring(app)
        runStartedServices()
        // Released only after the stop has been handled; the latest wake lock being let go marks
        // the end of the poll.
        release.countDown()
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        await { !wakeLock.isHeld }

        assertTrue(alarms().scheduledAlarms.isEmpty())
    }

    @Test
    fun sessionRenewedDuringAPoll_keepsTheLandingModeSetMeanwhile() {
        startMonitoring()
        standIn.rotateSessions = true
        val repository = AppStateRepository(app)
        // Saves a mode change from outside while the poll's request is being answered, with
        // sessions rotating.
        onRequest = { onRequest = null; repository.save(repository.load().copy(landingMonitorMode = LandingMonitorMode.GLOBAL)) }
        fireAlarm()
        assertEquals(LandingMonitorMode.GLOBAL, vm.uiState.value.landingMonitorMode)
        // With GLOBAL landing monitoring, the next alarm is 30 seconds away instead of 15 minutes.
        assertEquals(30_000L, alarms().scheduledAlarms.single().triggerAtTime - SystemClock.elapsedRealtime())
    }

    @Test
    fun expiredSessionGivesTheLoginPrompt_untilMonitoringIsStartedWithANewLogin() {
        startMonitoring()
        standIn.logOut()
        fireAlarm()

        assertTrue(vm.uiState.value.isLoginExpired)
        // An expired login keeps the monitored flights.
        assertEquals(4, vm.uiState.value.monitoredTasks.size)
        assertTrue(notificationText(1), notificationText(1).contains("登录已过期"))

        // A fresh standIn.login() from the default argument clears the prompt.
        startMonitoring()
        assertFalse(vm.uiState.value.isLoginExpired)
    }

    @Test
    fun subscribedLandingMonitorTurnsItselfOffWhenEverySubscribedFlightHasLanded() {
        startMonitoring()
        vm.activateSubscribedLandingMonitor(vm.uiState.value.monitoredTasks.take(2).map { it.id }.toSet(), app)
        // The activation's service start may not be queued yet when the call returns, so the test
        // waits for it before running it.
        await { shadowOf(app).peekNextStartedService() != null }
        runStartedServices()
        assertEquals(LandingMonitorMode.SUBSCRIBED, vm.uiState.value.landingMonitorMode)

        land(0)
        fireAlarm()
        assertEquals(LandingMonitorMode.SUBSCRIBED, vm.uiState.value.landingMonitorMode)

        land(1)
        fireAlarm()
        // After the second subscribed flight lands, the mode goes OFF, the subscriptions clear and
        // polling returns to 15 minutes.
        assertEquals(LandingMonitorMode.OFF, vm.uiState.value.landingMonitorMode)
        assertTrue(vm.uiState.value.subscribedTaskIds.isEmpty())
        assertEquals(15 * 60_000L, alarms().scheduledAlarms.single().triggerAtTime - SystemClock.elapsedRealtime())
    }

    @Test
    fun changeCardShowsOnTheMonitoringPage() {
        grantWizardPermissions(app)
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.NAVIGATE_TO_MONITORING_EXTRA, true)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            rule.waitForIdle()
            // Uses the activity's ViewModel, so startMonitoring below skips creating its own and
            // the screen shows the same state.
            scenario.onActivity { vm = ViewModelProvider(it)[FlightMechanicViewModel::class.java] }
            startMonitoring()
            standIn.flights[1] = standIn.flights[1].copy(gate = "215")
            fireAlarm()
            rule.onNodeWithText("机位: 102 → 215").performScrollTo().assertIsDisplayed()
        }
    }
}
