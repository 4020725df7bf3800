package io.voodoo.adn.sdk.open

/** The mediation platform that drives the SDK. */
enum class AdnMediationType {
    MAX_ADS,
}
