/*
 * A close button that counts down in whole seconds and accepts clicks only after that. The
 * countdown advances in steps of at most one second, posted on the view's own message queue. A
 * pause of the registered lifecycle removes the pending step and a resume posts a fresh one, so
 * paused time is not counted. Every step redraws the button from the render that was set last.
 */
package io.voodoo.adn.xenoss.internal.ui

import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

interface CountdownButton : GenericIconButton {
    fun setCountdown(millis: Long, mode: CountdownRenderMode)
    fun render(render: CountdownButtonRender)
    fun registerLifeCycle(lifecycle: Lifecycle)
    fun startCountdown()
    fun destroy()
}

/**
 * A button that shows the seconds left and ignores clicks until its countdown ends, then shows its label and
 * runs its action when clicked. The countdown pauses while the registered lifecycle is paused.
 */
class CountdownButtonImpl(context: Context, attrs: AttributeSet?) :
    GenericIconButtonImpl(context, attrs), CountdownButton, DefaultLifecycleObserver {
    /**
     * Clicks reach the action only once this is 0 or below.
     */
    private var remainingMillis = 0L
    /**
     * Set by startCountdown; without it, resumes and steps post nothing, so setCountdown alone
     * only shows the number.
     */
    private var counting = false
    private var countdownRender: CountdownButtonRender? = null
    private val tick = Runnable {
        // Subtracts a second, or whatever is left if less, so the value stops at 0: 2500 goes to
        // 1500, then 500, then 0.
        remainingMillis -= remainingMillis.coerceAtMost(1000)
        update()
        schedule()
    }

    override fun setCountdown(millis: Long, mode: CountdownRenderMode) {
        remainingMillis = millis
        update()
    }

    /**
     * The guard reads remainingMillis at each click, not when the action is registered.
     */
    override fun setOnClick(action: () -> Unit) = super.setOnClick { if (remainingMillis <= 0) action() }

    override fun render(render: CountdownButtonRender) {
        countdownRender = render
        update()
    }

    override fun registerLifeCycle(lifecycle: Lifecycle) = lifecycle.addObserver(this)

    override fun startCountdown() {
        counting = true
        schedule()
    }

    /**
     * schedule removes any pending step first, so repeated resumes never stack steps.
     */
    override fun onResume(owner: LifecycleOwner) = schedule()

    override fun onPause(owner: LifecycleOwner) {
        removeCallbacks(tick)
    }

    /**
     * After this a resume posts nothing, because counting is false.
     */
    override fun destroy() {
        counting = false
        removeCallbacks(tick)
    }

    private fun schedule() {
        removeCallbacks(tick)
        // The last delay is only what is left: with 500 ms remaining the step comes after 500 ms.
        if (counting && remainingMillis > 0) postDelayed(tick, remainingMillis.coerceAtMost(1000))
    }

    private fun update() {
        // Nothing is drawn before a countdown render is set.
        val render = countdownRender ?: return
        // Rounds up, so 4001 ms shows 5 and 1000 shows 1; the label appears only at 0.
        if (remainingMillis > 0) paint(((remainingMillis + 999) / 1000).toString(), render.countdownColor)
        else paint(render.label, render.color)
    }
}
