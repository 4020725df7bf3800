/*
 * Shows an MRAID ad's web view full screen in its own activity, with a countdown close button and
 * an optional privacy button. show stores the options and controller in MraidActivityDataHolder
 * before starting the activity, and onCreate reads them back. If either is missing, onCreate
 * finishes at once; otherwise it moves the controller's web view into the layout and styles the
 * buttons. The holder also keeps the running activity, so destroy can finish it and clear all
 * three fields. An orientation StateFlow from the controller is collected on a main-thread scope
 * that onDestroy cancels.
 */
package io.voodoo.adn.xenoss.internal.mraid

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.safedk.android.utils.Logger
import io.voodoo.adn.R
import io.voodoo.adn.xenoss.internal.AdWebViewOptions
import io.voodoo.adn.xenoss.internal.ui.CountdownButton
import io.voodoo.adn.xenoss.internal.ui.CountdownButtonImpl
import io.voodoo.adn.xenoss.internal.ui.CountdownButtonRender
import io.voodoo.adn.xenoss.internal.ui.CountdownRenderMode
import io.voodoo.adn.xenoss.internal.ui.GenericIconButton
import io.voodoo.adn.xenoss.internal.ui.GenericIconButtonImpl
import io.voodoo.adn.xenoss.internal.ui.IconButtonRender
import io.voodoo.adn.xenoss.internal.ui.alignChild
import io.voodoo.adn.xenoss.internal.ui.detachFromParent
import io.voodoo.adn.xenoss.internal.ui.secondToMillis
import io.voodoo.adn.xenoss.internal.utils.disableBackPressed
import io.voodoo.adn.xenoss.internal.utils.hideSystemUI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class MraidActivity : AppCompatActivity() {
    /**
     * Set in onCreate only after both holder checks pass; while null, button clicks and
     * attachWebView do nothing.
     */
    private var controller: MraidFullscreenController? = null
    /**
     * Runs on the main dispatcher, so orientation updates change requestedOrientation on the UI
     * thread; once cancelled in onDestroy, this scope launches nothing more.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Kept so onDestroy can call destroy on it; assigned at the end of render.
     */
    private var closeButton: CountdownButton? = null

    private fun attachWebView() {
        val webView = controller?.webView ?: return
        webView.visibility = View.VISIBLE
        val contentLayout = findViewById<FrameLayout>(R.id.xenoss__mraidContentLayout)
        // Android rejects adding a view that still has a parent, so the web view leaves its old
        // container first; clearing this one keeps it as the only child.
        webView.detachFromParent()
        contentLayout.removeAllViews()
        contentLayout.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Only hides the web view and empties the container, leaving the view itself for the
     * controller. The safe call covers a layout that was never set because onCreate finished
     * early.
     */
    private fun detachWebView() {
        val webView = controller?.webView
        val contentLayout = findViewById<FrameLayout>(R.id.xenoss__mraidContentLayout)
        if (webView != null) {
            webView.visibility = View.GONE
        }
        contentLayout?.removeAllViews()
    }

    private fun render(options: AdWebViewOptions) {
        val layout = findViewById<ConstraintLayout>(R.id.xenoss__mraidLayout)
        layout.setBackgroundColor(options.render.backgroundColor)

        // The countdown length is converted from seconds to milliseconds and counts down as soon
        // as the button is rendered; clicking it asks the controller to close rather than
        // finishing here.
        findViewById<CountdownButtonImpl>(R.id.xenoss__mraidCloseButton).run {
            registerLifeCycle(lifecycle)
            setVisible(true)
            setOnClick { controller?.requestForceClose() }
            setCountdown(secondToMillis(options.closeDelaySeconds), CountdownRenderMode.INVISIBLE_ICON)
            val closeButtonRenderer = options.render.closeButton
            alignChild(layout, this, closeButtonRenderer)
            render(closeButtonRenderer)
            startCountdown()
            closeButton = this
        }

        findViewById<GenericIconButtonImpl>(R.id.xenoss__mraidInfoButton).run {
            // The privacy button appears only when a URL is supplied, and a click passes that URL
            // to the controller.
            if (options.privacyUrl != null) {
                val renderer = options.render.privacyButton
                setVisible(true)
                setOnClick { controller?.requestExternalLinkOpen(options.privacyUrl) }
                alignChild(layout, this, renderer)
                render(renderer)
            } else {
                setVisible(false)
            }
        }
    }

    /**
     * A null command, or a None orientation, leaves requestedOrientation unchanged. For example,
     * Portrait maps to SCREEN_ORIENTATION_PORTRAIT, while None maps to null, so the let block is
     * skipped.
     */
    private fun setOrientation(orientationCommand: MraidJsCommand.SetOrientationProperties?) {
        if (orientationCommand == null) return
        orientationCommand.forceOrientation?.toActivityOrientation()?.let {
            requestedOrientation = it
        }
    }

    private fun startListeningToMraidOrientationEvent(
        expectedOrientation: StateFlow<MraidJsCommand.SetOrientationProperties?>) {
        // apply the current orientation, then follow later updates
        setOrientation(expectedOrientation.value)

        // A StateFlow re-emits its current value to a new collector, so the first update repeats
        // the value just applied.
        expectedOrientation.onEach { setOrientation(it) }.launchIn(scope)
    }

    private fun MraidOrientation.toActivityOrientation(): Int? {
        return when (this) {
            MraidOrientation.Portrait -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            MraidOrientation.Landscape -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            MraidOrientation.None -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the checks, so destroy can reach and finish this instance even during
        // an early exit.
        MraidActivityDataHolder.weakActivity = this

        // If we don't have data, there is nothing to display.
        val options = MraidActivityDataHolder.mraidOptions
        if (options == null) {
            Log.i("MraidActivity", "can't display ad: MraidRenderer is missing")
            finish()
            return
        }
        val weakController = MraidActivityDataHolder.weakController
        if (weakController == null) {
            Log.i("MraidActivity", "can't display ad: mraid controller is missing")
            finish()
            return
        }
        hideSystemUI(this)
        disableBackPressed(this)

        // The layout must be set before attachWebView and render, which both look up views by id.
        setContentView(R.layout.xenoss__activity_mraid)

        controller = weakController

        startListeningToMraidOrientationEvent(weakController.expectedOrientation)
        attachWebView()
        render(options)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scope is cancelled first, so no orientation update runs during teardown.
        scope.cancel()
        detachWebView()
        closeButton?.destroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after dialogs or app switches, which can bring the system bars back.
        if (hasFocus) {
            hideSystemUI(this)
        }
    }

    companion object {
        @JvmStatic
        fun safedkStartActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }

        /**
         * Display an MraidRenderer (as a fullscreen activity)
         *
         * @param controller invoker of the display (needs to be the active controller)
         * @param activity activity used to launch the new activity
         */
        fun show(controller: MraidFullscreenController,
                 activity: Activity,
                 options: AdWebViewOptions): Boolean {
            // If a different controller is currently stored, nothing launches and false is
            // returned; otherwise any earlier ad activity is finished first.
            if (!destroy(controller)) {
                return false
            }

            MraidActivityDataHolder.mraidOptions = options
            MraidActivityDataHolder.weakController = controller

            safedkStartActivity(activity,
                Intent(activity, MraidActivity::class.java))
            return true
        }

        /**
         * Destroy the active MraidRenderer (if it's being displayed and passed controller is
         * the one that showed it).
         */
        fun destroy(controller: MraidFullscreenController): Boolean {
            val weakController = MraidActivityDataHolder.weakController
            // Only the controller that showed the ad, or any caller when none is stored, can clear
            // the state.
            if (weakController != null
                && weakController != controller) {
                return false
            }
            MraidActivityDataHolder.weakController = null
            // Freeing the web view from the old activity's layout lets a later activity attach it.
            weakController?.webView?.detachFromParent()

            MraidActivityDataHolder.mraidOptions = null

            // finish is asynchronous, so that activity's onDestroy still runs afterwards.
            MraidActivityDataHolder.weakActivity?.finish()
            MraidActivityDataHolder.weakActivity = null

            return true
        }

    }
}
