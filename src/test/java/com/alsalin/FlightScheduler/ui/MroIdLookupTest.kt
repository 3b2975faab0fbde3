/*
 * Checks the view model's autoMatchMroId, which looks up a mechanic's MRO id by name on an
 * MroStandIn served by StandInHosts. Hosts are started before each test and closed after it, with
 * the cookies cleared. Each outcome shows up either as a toast or as a candidate list with a
 * pending mechanic in uiState. lookUp starts a search and waitFor runs the main looper until one
 * of these appears. The first test covers exact, several, partial and no matches; the second
 * covers a missing cookie and a token MRO did not issue.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsalin.FlightScheduler.model.Mechanic
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import com.alsalin.FlightScheduler.stubs.MroStandIn
import com.alsalin.FlightScheduler.stubs.StandInHosts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 8: a mechanic's MRO id looked up by name (autoMatchMroId) against the stand-in MRO server. */
@RunWith(AndroidJUnit4::class)
class MroIdLookupTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new test instance per test, so each test gets its own MroStandIn and issued
     * tokens.
     */
    private val mro = MroStandIn()
    private lateinit var hosts: StandInHosts
    /**
     * Built straight from the factory, with no activity involved.
     */
    private val vm = FlightMechanicViewModelFactory(AppStateRepository(context)).create(FlightMechanicViewModel::class.java)

    @Before
    fun startMro() { hosts = StandInHosts(listOf(mro)).start() }

    @After
    fun stopMro() {
        hosts.close()
        CookieManager.getInstance().removeAllCookies(null)
    }

    /** What the MRO login page leaves behind. */
    private fun setToken(token: String) =
        CookieManager.getInstance().setCookie("https://portal.maint-hub.example", "Admin-Token=$token")

    private fun waitFor(what: () -> Boolean) {
        // Gives up after 15 s with an IllegalStateException from check.
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling the main looper runs the toasts and state updates posted by the lookup; the
            // sleep gives its network work time between polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun mechanic(name: String): Mechanic {
        vm.addMechanic(name, context)
        // addMechanic appends, so the last mechanic is the one just added.
        return vm.uiState.value.mechanics.last()
    }

    /**
     * Reads the mechanic's current entry, since a Mechanic captured earlier keeps its old mroId.
     */
    private fun mroIdOf(m: Mechanic) = vm.uiState.value.mechanics.first { it.id == m.id }.mroId

    private fun lookUp(m: Mechanic, toast: String) {
        vm.autoMatchMroId(m, context)
        // Either the expected toast or a non-empty candidate list ends the wait; tests that expect
        // candidates pass "".
        waitFor { ShadowToast.getTextOfLatestToast() == toast || vm.uiState.value.mroIdMatchCandidates.isNotEmpty() }
    }

    @Test
    fun oneExactMatchBinds_severalOrOnlyPartialOnesOpenTheChoice_noneIsReported() {
        setToken(mro.issueToken())

        // The keyword also finds 张伟明; only the exact name binds.
        val zhang = mechanic("张伟")
        // The keyword search also returns 张伟明, yet only the exact name 张伟 is bound, with no
        // candidates left over.
        lookUp(zhang, "✅ 匹配成功: 张伟 -> M1001")
        assertEquals("M1001", mroIdOf(zhang))
        assertTrue(vm.uiState.value.mroIdMatchCandidates.isEmpty())

        val wang = mechanic("王芳")
        lookUp(wang, "")
        // Two exact 王芳 records give two candidates, and the mechanic is held as pending until one
        // is chosen.
        assertEquals(listOf("M2001", "M2002"), vm.uiState.value.mroIdMatchCandidates.map { it.code })
        assertEquals(wang.id, vm.uiState.value.mechanicPendingMatch?.id)
        // Confirming binds the chosen code to the pending mechanic and clears the candidates.
        vm.confirmMroIdMatch("M2002", context)
        assertEquals("M2002", mroIdOf(wang))
        assertTrue(vm.uiState.value.mroIdMatchCandidates.isEmpty())

        // No exact name: everyone the keyword found is offered, with a warning; cancel binds nothing.
        val li = mechanic("李")
        lookUp(li, "")
        assertEquals("⚠️ 模糊匹配，请手动选择", ShadowToast.getTextOfLatestToast())
        // Only 李强 contains the keyword 李, and as a partial match it is offered, not bound.
        assertEquals(listOf("李强"), vm.uiState.value.mroIdMatchCandidates.map { it.name })
        // Clearing drops both the candidates and the pending mechanic without binding anything.
        vm.clearMroIdMatchState()
        assertEquals("", mroIdOf(li))
        assertEquals(null, vm.uiState.value.mechanicPendingMatch)

        val nobody = mechanic("赵六")
        // 赵六 matches no record, so only the not-found toast appears and the id stays empty.
        lookUp(nobody, "⚠️ 未在系统中找到相关记录")
        assertEquals("", mroIdOf(nobody))
    }

    @Test
    fun notLoggedInOrExpiredTokenIsReported() {
        val zhang = mechanic("张伟")
        vm.autoMatchMroId(zhang, context)
        // With no token cookie the toast is already there right after the call, with no looper
        // run.
        assertEquals("MRO未登录，请先在[安排结果]页登录MRO", ShadowToast.getTextOfLatestToast())

        setToken("not-issued-by-mro")
        // A token MRO did not issue is reported as expired, and nothing is bound or offered.
        lookUp(zhang, "Token已失效，请重新登录")
        assertEquals("", mroIdOf(zhang))
        assertTrue(vm.uiState.value.mroIdMatchCandidates.isEmpty())
    }
}
