/*
 * A TextView drawn as a filled circle with centered 12 sp text, used as an icon button. paint is
 * shared with the countdown subclass and sets the label, a contrasting text colour and the
 * circle's colour together.
 */
package io.voodoo.adn.xenoss.internal.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

interface GenericIconButton {
    fun setVisible(visible: Boolean)
    fun setOnClick(action: () -> Unit)
    fun render(render: IconButtonRender)
}

/** A placeholder icon: a solid circle with a word on it. */
open class GenericIconButtonImpl(context: Context, attrs: AttributeSet?) : TextView(context, attrs), GenericIconButton {
    init {
        gravity = Gravity.CENTER
        textSize = 12f
    }

    override fun setVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden button takes no space.
        visibility = if (visible) VISIBLE else GONE
    }

    /**
     * A later call replaces the earlier listener.
     */
    override fun setOnClick(action: () -> Unit) = setOnClickListener { action() }

    override fun render(render: IconButtonRender) = paint(render.label, render.color)

    protected fun paint(label: String, color: Int) {
        text = label
        // Dark text on a light circle, light text on a dark one.
        setTextColor(if (Color.luminance(color) > 0.5f) Color.BLACK else Color.WHITE)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
    }
}
