/*
 * Layout helpers for the ad screen: a seconds-to-milliseconds conversion, detaching a view, and
 * placing a 48 dp square button 8 dp inside a ConstraintLayout corner.
 */
package io.voodoo.adn.xenoss.internal.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

private const val BUTTON_SIZE_DP = 48
private const val BUTTON_MARGIN_DP = 8

/**
 * Multiplies as Long, so large second counts don't overflow Int: 5 gives 5000.
 */
fun secondToMillis(seconds: Int): Long = seconds * 1000L

fun View.detachFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/** Sizes [child] as a button and puts it in the corner of [layout] that [render] names. */
fun alignChild(layout: ConstraintLayout, child: View, render: IconButtonRender) {
    val density = layout.resources.displayMetrics.density
    // At density 2 the button is 96 px square with 16 px margins.
    val size = (BUTTON_SIZE_DP * density).toInt()
    val margin = (BUTTON_MARGIN_DP * density).toInt()
    // Only gravities containing BOTTOM go to the bottom and only those containing END go to the
    // end, so CENTER lands top-start.
    val vertical = if (render.gravity and Gravity.BOTTOM == Gravity.BOTTOM) ConstraintSet.BOTTOM else ConstraintSet.TOP
    val horizontal = if (render.gravity and Gravity.END == Gravity.END) ConstraintSet.END else ConstraintSet.START
    ConstraintSet().run {
        clone(layout)
        // Drops the child's earlier constraints so that only the new corner applies.
        clear(child.id)
        constrainWidth(child.id, size)
        constrainHeight(child.id, size)
        connect(child.id, vertical, ConstraintSet.PARENT_ID, vertical, margin)
        connect(child.id, horizontal, ConstraintSet.PARENT_ID, horizontal, margin)
        applyTo(layout)
    }
}
