package com.alsalin.FlightScheduler.start

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager.LayoutParams
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsalin.FlightScheduler.grantWizardPermissions
import com.alsalin.FlightScheduler.MainActivity
import com.alsalin.FlightScheduler.stubs.AndroidKeyStoreStandIn
import com.alsalin.FlightScheduler.stubs.FlightDataStandIn
import com.alsalin.FlightScheduler.stubs.MroStandIn
import com.alsalin.FlightScheduler.stubs.StandInHosts
import com.alsalin.FlightScheduler.stubs.UpdateStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, with Robolectric as Android: the Application from the manifest, MainActivity from the
 * launcher intent, the stand-in hosts running. Taps the texts in -Dstart.click (comma-separated, in
 * order), writes target/start/screen.png. -Dstart.grant=true grants what the permission wizard asks.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** About a second for the app's work on other threads (network) to finish. */
    private fun settle() = repeat(20) { Thread.sleep(50); rule.waitForIdle() }

    @Test
    fun start() {
        val app: Application = ApplicationProvider.getApplicationContext()
        AndroidKeyStoreStandIn.install()
        if (System.getProperty("start.grant").toBoolean()) {
            grantWizardPermissions(app)
        }
        // The update server holds the installed version (versionCode 1): no update is offered.
        StandInHosts(listOf(FlightDataStandIn(), MroStandIn(), UpdateStandIn(versionCode = 1))).start().use {
            ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { scenario ->
                for (text in System.getProperty("start.click").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                    settle()
                    rule.onAllNodesWithText(text).onFirst().performClick()
                }
                settle()
                val out = File("target/start/screen.png").absoluteFile.apply { parentFile!!.mkdirs() }
                scenario.onActivity { a -> out.outputStream().use { drawWindows(a.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) } }
                println("start: screen written to $out")
            }
        }
    }

    /** Every window (the activity's, then dialogs and popups), placed as the window manager would. */
    private fun drawWindows(screen: View): Bitmap {
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        @Suppress("UNCHECKED_CAST")
        val windows = WindowManagerGlobal::class.java.getDeclaredField("mViews")
            .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
        for (view in windows) {
            val lp = view.layoutParams as LayoutParams
            val at = Rect().also { Gravity.apply(lp.gravity, view.width, view.height, Rect(0, 0, screen.width, screen.height), lp.x, lp.y, it) }
            if (lp.flags and LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb(lp.dimAmount, 0f, 0f, 0f))
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            view.draw(canvas)
            canvas.translate(-at.left.toFloat(), -at.top.toFloat())
        }
        return bitmap
    }
}
