/*
 * The two ad formats; only REWARDED leads to a reward on close.
 */
package io.voodoo.adn.sdk.open

enum class AdnAdPlacement {
    INTERSTITIAL,
    REWARDED,
}
