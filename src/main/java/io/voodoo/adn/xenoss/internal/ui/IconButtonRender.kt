package io.voodoo.adn.xenoss.internal.ui

/**
 * How a button is drawn (a solid circle of [color] holding [label]) and where it sits: [gravity] names the
 * corner of its layout.
 */
open class IconButtonRender(val gravity: Int, val label: String, val color: Int)

/** A [IconButtonRender] that counts down on [countdownColor] before it shows its label. */
class CountdownButtonRender(gravity: Int, label: String, color: Int, val countdownColor: Int) :
    IconButtonRender(gravity, label, color)

enum class CountdownRenderMode {
    /** While it counts down the button shows the seconds left and no icon. */
    INVISIBLE_ICON,
}
