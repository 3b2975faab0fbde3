/*
 * Exercises the in-app update flow under Robolectric against an UpdateStandIn server served
 * through StandInHosts: the update dialog, the ranged download, the installer intent, the
 * equal-version case, the small-package case and the failure path. Downloads and checks run on
 * real worker threads. The helpers therefore poll, either through the Compose tree or through the
 * view model's uiState, while they drain the paused main looper. Each server is closed by its use
 * block before the test asserts the bytes and ranges it recorded.
 */
package com.alsalin.FlightScheduler.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsalin.FlightScheduler.grantWizardPermissions
import com.alsalin.FlightScheduler.MainActivity
import com.alsalin.FlightScheduler.model.DownloadState
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import com.alsalin.FlightScheduler.stubs.StandInHosts
import com.alsalin.FlightScheduler.stubs.UpdateStandIn
import com.alsalin.FlightScheduler.util.UpdateManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    /**
     * An empty rule launches no activity, so the first test can grant permissions before it starts
     * MainActivity through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Builds a view model outside any activity, backed by a repository on the test application's
     * storage, so methods can be called on it directly.
     */
    private fun newVm() =
        FlightMechanicViewModelFactory(AppStateRepository(app)).create(FlightMechanicViewModel::class.java)

    /** The app's network work runs in real time on other threads; the paused main looper is run meanwhile. */
    private fun idleUntil(done: () -> Boolean) {
        // Fails with "timed out" after 30 s. Each pass runs posted main-thread work, such as state
        // updates, then sleeps 20 ms so the worker threads can progress.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * fetchSemanticsNodes returns matches without asserting, so this can serve as a waitUntil
     * predicate that is false until the text appears.
     */
    private fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun newerVersion_dialogDownloadsInFourRangesAndOpensInstaller() {
        // Granted before launch so MainActivity opens its normal screens rather than the
        // permission wizard.
        grantWizardPermissions(app)
        // Version code 2 must be above the app's own for the dialog to appear;
        // equalVersion_offersNoUpdate shows that 1 gives none.
        val server = UpdateStandIn(versionCode = 2)

        StandInHosts(listOf(server)).start().use {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitUntil(30_000) { hasText("发现新版本 2.0") }
                compose.onNodeWithText("立即更新").performClick()
                compose.waitUntil(60_000) { hasText("下载完成，正在打开安装程序") }
            }
        }

        // The package is saved in the external "updates" folder under a name built from the
        // version name.
        val apk = File(app.getExternalFilesDir("updates"), "FlightScheduler_v2.0.apk")
        assertArrayEquals(server.apkBytes, apk.readBytes())
        // Example: 4,000,000 bytes gives a quarter of 1,000,000 and expected ranges bytes=0-999999
        // through bytes=3000000-3999999, plus the one-byte probe. Both lists are sorted because
        // the parallel requests can arrive in any order.
        val quarter = server.apkBytes.size / 4
        assertEquals( // the range probe, then four parallel quarters
            (listOf("bytes=0-0") + (0 until 4).map { "bytes=${it * quarter}-${(it + 1) * quarter - 1}" }).sorted(),
            server.rangesSeen.sorted()
        )
        // nextStartedActivity takes queued intents one at a time and gives null when none are
        // left, which ends the sequence; first throws if no ACTION_VIEW intent was started.
        val install = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // The installer must get a FileProvider content URI under the packageName.fileprovider
        // authority, with read permission granted, not a raw file path.
        assertEquals(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", apk), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun equalVersion_offersNoUpdate() {
        val vm = newVm()
        StandInHosts(listOf(UpdateStandIn(versionCode = 1))).start().use {
            // Calls the check directly on an IO thread; idleUntil keeps the main looper running
            // until the job finishes.
            val check = CoroutineScope(Dispatchers.IO).launch { vm.runUpdateCheck(app) }
            idleUntil { check.isCompleted }
        }
        assertNull(vm.uiState.value.availableUpdate)
    }

    @Test
    fun packageUnder2Mb_comesInOneRequest() {
        // A 1 MiB package is under the 2 MB line in the test name, so only the probe range should
        // be recorded.
        val server = UpdateStandIn(versionCode = 2, size = 1024 * 1024)
        val last = StandInHosts(listOf(server)).start().use {
            // last() collects the flow to its final emitted state.
            runBlocking { UpdateManager.downloadApk(app, "https://updates.example/FlightScheduler_v2.0.apk", "2.0").last() }
        }
        // The state's text is the failure message, so an Error result shows its cause; the cast
        // throws unless the state is Success.
        assertArrayEquals(last.toString(), server.apkBytes, (last as DownloadState.Success).file.readBytes())
        assertEquals(listOf("bytes=0-0"), server.rangesSeen.toList())
    }

    @Test
    fun failedDownload_endsInErrorAndToast() {
        val vm = newVm()
        StandInHosts(listOf(UpdateStandIn(versionCode = 2))).start().use {
            // The server has nothing at missing.apk, so the download gets a 404.
            vm.startDownloadUpdate(app, "https://updates.example/missing.apk", "9.0")
            // Waits for either end state, so a wrong Success ends the wait instead of timing out.
            idleUntil { vm.uiState.value.downloadState.let { it is DownloadState.Error || it is DownloadState.Success } }
        }
        assertTrue(vm.uiState.value.downloadState is DownloadState.Error)
        assertTrue(ShadowToast.getTextOfLatestToast().let { it.startsWith("下载失败") && "404" in it })
        // A failed download must start no installer.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
