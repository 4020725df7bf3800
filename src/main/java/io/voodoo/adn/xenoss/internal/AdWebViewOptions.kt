package io.voodoo.adn.xenoss.internal

import android.graphics.Color
import android.view.Gravity
import io.voodoo.adn.xenoss.internal.ui.CountdownButtonRender
import io.voodoo.adn.xenoss.internal.ui.IconButtonRender

/** How an ad's web view is shown fullscreen: its background, its buttons, when it may be closed. */
class AdWebViewOptions(
    val closeDelaySeconds: Int,
    val privacyUrl: String?,
    val render: Render = Render(),
) {
    class Render(
        val backgroundColor: Int = Color.BLACK,
        val closeButton: CountdownButtonRender =
            CountdownButtonRender(Gravity.TOP or Gravity.END, "Close", Color.WHITE, Color.DKGRAY),
        val privacyButton: IconButtonRender = IconButtonRender(Gravity.TOP or Gravity.START, "Info", Color.BLUE),
    )
}
