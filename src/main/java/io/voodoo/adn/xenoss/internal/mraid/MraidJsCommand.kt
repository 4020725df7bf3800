package io.voodoo.adn.xenoss.internal.mraid

enum class MraidOrientation {
    Portrait,
    Landscape,
    None,
}

/** A command that the ad page sends by navigating to `mraid://<command>?<parameters>`. */
sealed class MraidJsCommand {
    data class SetOrientationProperties(val forceOrientation: MraidOrientation?) : MraidJsCommand()
}
