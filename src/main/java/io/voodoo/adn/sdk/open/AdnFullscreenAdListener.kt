/*
 * Receives each ad event; onAdRewarded comes only for rewarded ads, just before onAdClosed.
 */
package io.voodoo.adn.sdk.open

interface AdnFullscreenAdListener {
    fun onAdLoaded(ad: AdnAd)
    fun onAdLoadFailed(ad: AdnAd, error: AdnAdError)
    fun onAdShown(ad: AdnAd)
    fun onAdShowFailed(ad: AdnAd, error: AdnAdError)
    fun onAdImpression(ad: AdnAd)
    fun onAdClicked(ad: AdnAd)
    fun onAdRewarded(ad: AdnAd)
    fun onAdClosed(ad: AdnAd)
    fun onAdExpired(ad: AdnAd)
}
