/*
 * Tests the MRO login screen and MroDispatchScreen against an MroStandIn served by StandInHosts.
 * Login state is carried by an Admin-Token cookie in the WebView CookieManager. Each test uses a
 * bare ComponentActivity whose content is swapped through the screen state by show, and a view
 * model built straight from the factory. start launches the hosts and plants a token, assignTasks
 * gives one mechanic two tasks, and runDispatch opens the dispatch screen with the app's
 * callbacks, taps a button and waits for it to close. The MroStandIn assignments and the view
 * model's task flags are then compared.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import com.alsalin.FlightScheduler.stubs.MroStandIn
import com.alsalin.FlightScheduler.stubs.StandInHosts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 26 and 27: the MRO login screen, and the dispatch screen as FlightMechanicAppScreen opens it
 * (FullScreenMode.MroDispatch), against the stand-in MRO server.
 */
@RunWith(AndroidJUnit4::class)
class MroDispatchScreenTest {
    /**
     * An empty rule, because the content is set on the activity built below rather than by the
     * rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Created through factory.create, so it is not stored in any activity's ViewModelStore.
     */
    private val vm = FlightMechanicViewModelFactory(AppStateRepository(context)).create(FlightMechanicViewModel::class.java)
    private val arrival = System.currentTimeMillis()
    /**
     * The assignments given to MroStandIn use this day, formatted from the same arrival time as
     * the tasks.
     */
    private val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(arrival))
    /**
     * Stays null in tests that never start hosts, so stopMro closes it only when set.
     */
    private var hosts: StandInHosts? = null
    /**
     * setup() takes the activity through its lifecycle to resumed before any content is set.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    /**
     * Snapshot state, so assigning a new lambda recomposes content that was set earlier.
     */
    private var screen by mutableStateOf<(@Composable () -> Unit)?>(null)

    @After
    fun stopMro() {
        // Destroying cancels the window's recomposer; the looper must run for it to stop, or the
        // next test's compose rule waits on it forever.
        activity.destroy()
        // Idling runs the looper work queued by destroy.
        shadowOf(Looper.getMainLooper()).idle()
        hosts?.close()
        // Clears the token so it cannot carry over into the next test.
        CookieManager.getInstance().removeAllCookies(null)
    }

    private fun show(content: @Composable () -> Unit) {
        // setContent runs only on first use; later calls only replace screen, which the content
        // lambda reads and so recomposes.
        if (screen == null) activity.get().setContent { screen?.invoke() }
        screen = content
    }

    /**
     * By default the token is one the MroStandIn issued, so dispatch calls are accepted; tests
     * pass another value to have them refused.
     */
    private fun start(mro: MroStandIn, token: String = mro.issueToken()): MroStandIn {
        hosts = StandInHosts(listOf(mro)).start()
        CookieManager.getInstance().setCookie("https://portal.maint-hub.example", "Admin-Token=$token")
        return mro
    }

    /** Crew 张伟 (MRO id M1001) with one task on each of two flights. */
    private fun assignTasks() {
        vm.addMechanic("张伟", context)
        // M1001 is the user code dispatch sends to MRO for this mechanic.
        val zhang = vm.uiState.value.mechanics.last().copy(mroId = "M1001")
        vm.updateMechanic(zhang)
        // With a mechanic id given, the task ends up among assignedTasks, which runDispatch and
        // dispatched() read.
        vm.addUnassignedTask(AircraftTask("t1", "B-1001", "MF1", arrival, arrival + 3_600_000, "G1", zhang.id))
        vm.addUnassignedTask(AircraftTask("t2", "B-1002", "MF2", arrival, arrival + 3_600_000, "G2", zhang.id))
    }

    /** Opens the dispatch screen wired as FlightMechanicAppScreen wires it, taps [button], waits until it closes. */
    private fun runDispatch(isRecallMode: Boolean, button: String) {
        // onDismiss clears this flag, which both removes the screen and ends the wait below.
        var open by mutableStateOf(true)
        // Read once before showing, so the screen gets the task list as it stood when dispatch
        // began.
        val tasks = vm.uiState.value.assignedTasks
        show {
            // Recall mode sends each reported task to markTaskAsMroCancelled and otherwise to
            // markTaskAsMroDispatched; an auth failure marks the view model logged out.
            if (open) MroDispatchScreen(
                tasks = tasks,
                mechanics = vm.uiState.value.mechanics,
                isRecallMode = isRecallMode,
                onTaskDispatched = { if (isRecallMode) vm.markTaskAsMroCancelled(it) else vm.markTaskAsMroDispatched(it) },
                onAuthFailure = { vm.updateMroLoginStatus(false) },
                onDismiss = { open = false }
            )
        }
        rule.onNodeWithText(button).performClick()
        // Polls for up to 15 s, so the screen has time to finish its calls to MRO and close
        // itself.
        rule.waitUntil(15_000) { !open }
    }

    /**
     * Maps each assigned task id to its isMroDispatched flag.
     */
    private fun dispatched() = vm.uiState.value.assignedTasks.associate { it.id to it.isMroDispatched }

    @Test
    fun loginScreenSetsLoggedInOnceTheTokenCookieIsThere() {
        // Hosts are started without start(), so no accepted token is planted at first.
        val mro = MroStandIn()
        hosts = StandInHosts(listOf(mro)).start()
        // The token MRO turned down (dispatch got a 401) is still in the cookies: it is no login.
        CookieManager.getInstance().setCookie("https://portal.maint-hub.example", "Admin-Token=expired")
        var open by mutableStateOf(true)
        show {
            if (open) MroLoginScreen(viewModel = vm, onDismiss = { open = false })
        }
        rule.waitForIdle()
        assertFalse(vm.uiState.value.isMroLoggedIn)
        // The screen stays open while the only token in the cookies is one MRO refuses.
        assertTrue(open)

        // What the portal page's login leaves in the WebView's cookies.
        val token = mro.issueToken()
        CookieManager.getInstance().setCookie("https://portal.maint-hub.example", "Admin-Token=$token")
        // Once a token MRO issued appears in the cookies, the screen closes itself.
        rule.waitUntil(15_000) { !open }
        assertTrue(vm.uiState.value.isMroLoggedIn)
        assertEquals("MRO登录成功", ShadowToast.getTextOfLatestToast())

        vm.updateMroLoginStatus(false)
        // With the accepted cookie still present, checkMroLoginStatus sets the flag back to true
        // at once.
        vm.checkMroLoginStatus()
        assertTrue(vm.uiState.value.isMroLoggedIn)
        vm.setDebugMode(true)
        vm.clearMroCredentials(context)
        // With debug mode on, clearMroCredentials logs out and removes the token from the cookies.
        assertFalse(vm.uiState.value.isMroLoggedIn)
        assertFalse(CookieManager.getInstance().getCookie("https://portal.maint-hub.example").contains(token))
    }

    @Test
    fun dispatchAndRecallChangeMroAssignmentsAndTaskFlags_finishedWorkIsSkipped() {
        // A1 is open and already has M3001; A2 has status 已完成, so dispatch and recall leave it
        // alone.
        val mro = start(MroStandIn(assignments = listOf(
            MroStandIn.Assignment("A1", "B-1001", "MF1", date, userCodes = listOf("M3001")),
            MroStandIn.Assignment("A2", "B-1002", "MF2", date, status = "已完成")
        )))
        assignTasks()
        // Snapshots each assignment's user codes by id.
        fun users() = mro.assignments.associate { it.id to it.userCodes }

        // Append keeps whoever MRO already has on the flight.
        runDispatch(isRecallMode = false, button = "派工")
        // t1 matches A1 by tail and flight, so M1001 is added after M3001; t2 matches the finished
        // A2, which gets nothing, and t2 stays unflagged.
        assertEquals(mapOf("A1" to listOf("M3001", "M1001"), "A2" to emptyList()), users())
        assertEquals(mapOf("t1" to true, "t2" to false), dispatched())

        runDispatch(isRecallMode = true, button = "撤回")
        // Recall removes only M1001 and keeps M3001.
        assertEquals(mapOf("A1" to listOf("M3001"), "A2" to emptyList()), users())
        assertEquals(mapOf("t1" to false, "t2" to false), dispatched())

        // Overwrite sends only the locally assigned crew.
        runDispatch(isRecallMode = false, button = "覆盖派工")
        // Overwrite replaces M3001 with M1001 alone.
        assertEquals(mapOf("A1" to listOf("M1001"), "A2" to emptyList()), users())
        runDispatch(isRecallMode = true, button = "覆盖撤回")
        // Overwrite recall leaves A1 with no one.
        assertEquals(mapOf("A1" to emptyList<String>(), "A2" to emptyList()), users())
        assertEquals(mapOf("t1" to false, "t2" to false), dispatched())
    }

    @Test
    fun expiredTokenStopsTheDispatchAndReportsAuthFailure() {
        // A token MRO never issued, so MRO turns the dispatch down.
        val mro = start(MroStandIn(assignments = listOf(MroStandIn.Assignment("A1", "B-1001", "MF1", date))), token = "expired")
        assignTasks()
        // Set true first so the logout caused by onAuthFailure can be seen.
        vm.updateMroLoginStatus(true)

        runDispatch(isRecallMode = false, button = "派工")
        assertFalse(vm.uiState.value.isMroLoggedIn)
        // The refused dispatch leaves A1 unchanged and sets no task flag.
        assertEquals(emptyList<String>(), mro.assignments.single().userCodes)
        assertEquals(mapOf("t1" to false, "t2" to false), dispatched())
    }
}
