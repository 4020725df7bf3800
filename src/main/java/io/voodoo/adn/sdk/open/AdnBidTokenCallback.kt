/*
 * Receives getBidToken's result, the token or NOT_INITIALIZED, synchronously.
 */
package io.voodoo.adn.sdk.open

interface AdnBidTokenCallback {
    fun onAcquired(bidToken: String)
    fun onFailed(adnAdError: AdnAdError)
}
