/*
 * Robolectric tests that drive MraidActivity through MraidFullscreenController. A plain host
 * activity calls MraidActivity.show, and the intent that the host started is replayed into a built
 * MraidActivity. Time on the shadowed main looper moves only when a test idles it, so the
 * countdown advances exactly as the test chooses. Each test has one controller whose close
 * callback counts closes, and tearDown destroys that controller after every test.
 */
package io.voodoo.adn.xenoss.internal.mraid

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.TextView
import io.voodoo.adn.R
import io.voodoo.adn.xenoss.internal.AdWebViewOptions
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MraidActivityTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Counts calls to the controller's second callback, so a test can tell whether a close reached
     * the controller.
     */
    private var closes = 0
    private val controller = MraidFullscreenController(host, "<html></html>", {}, { closes++ })

    @After
    fun tearDown() {
        MraidActivity.destroy(controller)
    }

    /**
     * Asserts that show accepted the controller, then builds MraidActivity from the intent started
     * on the host. setup takes it through create, start and resume, so the countdown is already
     * running; by default it is 3 seconds with a privacy URL.
     */
    private fun open(options: AdWebViewOptions = AdWebViewOptions(3, "https://ad.example/privacy")) =
        MraidActivity.show(controller, host, options).let {
            assertTrue(it)
            Robolectric.buildActivity(MraidActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        }

    /**
     * Moves the clock forward in one-second steps rather than in one jump.
     */
    private fun seconds(count: Int) = repeat(count) { looper.idleFor(Duration.ofSeconds(1)) }

    @Test
    fun showsTheAdAndClosesOnlyAfterTheCountdown() {
        val screen = open(AdWebViewOptions(3, null, AdWebViewOptions.Render(backgroundColor = Color.BLUE))).get()
        assertSame(controller.webView, screen.findViewById<FrameLayout>(R.id.xenoss__mraidContentLayout).getChildAt(0))
        assertEquals(Color.BLUE, (screen.findViewById<View>(R.id.xenoss__mraidLayout).background as ColorDrawable).color)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.xenoss__mraidInfoButton).visibility)
        val close = screen.findViewById<TextView>(R.id.xenoss__mraidCloseButton)
        assertEquals("3", close.text)
        // Two of the three seconds leave the label at "1", and a click at that point must not
        // reach the close callback.
        seconds(2)
        assertEquals("1", close.text)
        close.performClick()
        assertEquals(0, closes)
        seconds(1)
        assertEquals("Close", close.text)
        close.performClick()
        assertEquals(1, closes)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun countdownPausesWhileTheScreenIsPaused() {
        // Pausing right after setup holds the countdown: five idle seconds leave "3", while three
        // seconds after resume reach "Close".
        val screen = open().pause()
        seconds(5)
        val close = screen.get().findViewById<TextView>(R.id.xenoss__mraidCloseButton)
        assertEquals("3", close.text)
        screen.resume()
        seconds(3)
        assertEquals("Close", close.text)
    }

    @Test
    fun privacyButtonOpensThePrivacyUrl() {
        val info = open().get().findViewById<View>(R.id.xenoss__mraidInfoButton)
        assertEquals(View.VISIBLE, info.visibility)
        info.performClick()
        assertEquals("https://ad.example/privacy", shadowOf(host).nextStartedActivity.dataString)
    }

    @Test
    fun followsTheOrientationThatTheAdAsksFor() {
        val screen = open().get()
        // The order of the pairs matters: "none" is expected to keep the landscape orientation set
        // by the request before it.
        for ((asked, expected) in listOf("landscape" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            "none" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
            // Hands the mraid URL straight to the web view client, as a page navigation would, and
            // the following idle runs any work it posts.
            shadowOf(controller.webView).webViewClient.shouldOverrideUrlLoading(controller.webView,
                "mraid://setOrientationProperties?forceOrientation=$asked")
            looper.idle()
            assertEquals(expected, screen.requestedOrientation)
        }
    }

    @Test
    fun hidesTheSystemBarsAndIgnoresBack() {
        val screen = open().get()
        // A result of zero means neither the status bars nor the navigation bars are requested
        // visible.
        assertEquals(0, screen.window.insetsController!!.requestedVisibleTypes and
            (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()))
        screen.onBackPressedDispatcher.onBackPressed()
        assertFalse(screen.isFinishing)
    }

    @Test
    fun finishesAtOnceWithoutData() {
        // Without the intent from show, the activity finishes during setup, so it is destroyed
        // here directly.
        val screen = Robolectric.buildActivity(MraidActivity::class.java).setup()
        assertTrue(screen.get().isFinishing)
        screen.destroy()
    }

    @Test
    fun anotherControllerCanNeitherShowNorDestroy() {
        val screen = open().get()
        val other = MraidFullscreenController(host, "<html></html>", {}, {})
        // While the first controller's screen is shown, a second controller is refused by both
        // show and destroy, and the first screen stays open.
        assertFalse(MraidActivity.show(other, host, AdWebViewOptions(0, null)))
        assertFalse(MraidActivity.destroy(other))
        assertFalse(screen.isFinishing)
    }
}
