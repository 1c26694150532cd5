/*
 * Robolectric tests of ForceCloseController, which adds a "Close ad" window after a configured
 * delay and calls the arm callback when that window is tapped. The main looper is paused, so time
 * moves only through advance. SystemClock.uptimeMillis moves with it, which is why now reads it.
 * The process lifecycle owner lets a test switch the app between foreground and background, and
 * window counts come from the shadow WindowManager.
 */
package adsmanager.core.mediation.forceclose

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ForceCloseControllerTest {
    private val process = object : LifecycleOwner {
        // createUnsafe skips the main-thread checks, and starting in RESUMED puts the app in the
        // foreground from the first step.
        val registry = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
    }

    /**
     * Runs every main-looper task due within the given seconds and moves the clock forward by that
     * much.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun buttonAppearsAfterTheDelayCountingOnlyForegroundTime() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var overlay: WindowManagerForceCloseOverlay? = null
        // The factory records each overlay it creates, so a null overlay proves the controller has
        // not yet tried to show the button.
        val controller = ForceCloseController(
            now = { SystemClock.uptimeMillis() },
            overlayFactory = { WindowManagerForceCloseOverlay(it).also { created -> overlay = created } },
            processLifecycleOwner = process,
        )
        var closed = false
        // Taken as a baseline because the activity may already own windows.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.size
        controller.applyConfig(enabled = true, delaySeconds = 5)
        controller.arm({ activity }) { closed = true }

        advance(3)
        process.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // Background time does not count: 3 s before ON_STOP plus 1 s after ON_START is 4 s, still
        // under the 5 s delay.
        advance(30)
        assertNull(overlay)
        process.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        advance(1)
        assertNull(overlay)
        // The fifth foreground second reaches the delay and adds exactly one window.
        advance(1)
        val views = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
        assertEquals(windows + 1, views.size)
        assertEquals("Close ad", views.last().contentDescription)

        views.last().performClick()
        assertTrue(closed)
        assertTrue(controller.summary().shown && controller.summary().clicked)
    }

    @Test
    fun controllerArmedAndCancelledOffTheMainThreadClosesTheAd() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The default owner is ProcessLifecycleOwner, whose lifecycle takes observers on the main thread only.
        val controller = ForceCloseController()
        var closed = false
        controller.applyConfig(enabled = true, delaySeconds = 1)
        // HeadlessFullScreenAdAdapter calls its listener on Dispatchers.Default.
        runBlocking(Dispatchers.Default) { controller.arm({ activity }) { closed = true } }
        advance(1)
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.last().performClick()
        assertTrue(closed)
        runBlocking(Dispatchers.Default) { controller.cancel() }
    }

    @Test
    fun cancelledOrDisabledControllerShowsNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.size
        val controller = ForceCloseController(now = { SystemClock.uptimeMillis() }, processLifecycleOwner = process)
        controller.applyConfig(enabled = true, delaySeconds = 500)
        // A 500 s request is clamped to 120 s.
        assertEquals(120, controller.summary().delaySeconds)
        controller.arm({ activity }) {}
        controller.cancel()
        // 200 s is past the 120 s cap, so a timer left by arm would have fired by now; cancel
        // stopped it.
        advance(200)
        controller.applyConfig(enabled = false, delaySeconds = 1)
        // With enabled set to false, arm shows nothing even after 5 s against a 1 s delay.
        controller.arm({ activity }) {}
        advance(5)
        assertEquals(windows, Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.size)
        assertFalse(controller.summary().shown)
    }
}
