/*
 * Reasons that loading, showing or getting a bid token can fail.
 */
package io.voodoo.adn.sdk.open

enum class AdnAdError {
    NO_CONNECTION,
    TIMEOUT,
    BAD_REQUEST,
    SERVER_ERROR,
    NO_FILL,
    AD_EXPIRED,
    INTERNAL_ERROR,
    NOT_INITIALIZED,
}
