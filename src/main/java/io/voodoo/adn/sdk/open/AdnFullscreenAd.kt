/*
 * Loads one fullscreen ad from a JSON bid response, keeps it until its time to live runs out, and
 * shows it once through MraidActivity. load parses the bid and arms an expiry timer on the main
 * looper. show builds a MraidFullscreenController for the markup, hands it to MraidActivity.show
 * and cancels that timer. The controller's close callback leads to close, which tears everything
 * down through destroy and then reports the reward and the closing. shown and destroyed are never
 * reset, so once either is set canShow stays false and the instance cannot be shown again.
 */
package io.voodoo.adn.sdk.open

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.voodoo.adn.xenoss.internal.AdWebViewOptions
import io.voodoo.adn.xenoss.internal.mraid.MraidActivity
import io.voodoo.adn.xenoss.internal.mraid.MraidFullscreenController
import org.json.JSONException
import org.json.JSONObject

/** An interstitial or rewarded ad: loaded from a bid response, shown once in [MraidActivity]. */
class AdnFullscreenAd internal constructor(
    private val activity: Activity,
    private val placement: AdnAdPlacement,
    var listener: AdnFullscreenAdListener?,
) : AdnAd {
    /**
     * ttlMillis is already in milliseconds: a ttl of 60 in the response becomes 60000.
     */
    private class Bid(val adm: String, val closeDelaySeconds: Int, val privacyUrl: String?, val ttlMillis: Long)

    private var bid: Bid? = null
    /**
     * Deadline on the elapsedRealtime clock; it is read only while bid is set, so its starting 0
     * never counts as expired.
     */
    private var expiresAt = 0L
    private var controller: MraidFullscreenController? = null
    private var shown = false
    private var destroyed = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs ttlMillis after load unless show or destroy has removed it first.
     */
    private val expiry = Runnable { listener?.onAdExpired(this) }

    /** Parses the bid response: `{"adm": markup, "closeDelay": s, "privacyUrl": optional, "ttl": s}`. */
    fun load(request: AdnAdRequest) {
        val response = request.bidResponse
        // An absent or empty response means no ad: NO_FILL, and no state changes.
        if (response.isNullOrEmpty()) return loadFailed(request, AdnAdError.NO_FILL)
        val bid = try {
            JSONObject(response).run {
                // adm, closeDelay and ttl are required, so a missing one throws JSONException; an
                // absent or empty privacyUrl becomes null. The ttl is in seconds: 60 becomes 60000
                // ms.
                Bid(getString("adm"), getInt("closeDelay"), optString("privacyUrl").ifEmpty { null }, getLong("ttl") * 1000)
            }
        } catch (e: JSONException) {
            null
        }
        // Malformed JSON, a missing required field and empty markup all end as BAD_REQUEST, as the
        // adapter test checks.
        if (bid == null || bid.adm.isEmpty()) return loadFailed(request, AdnAdError.BAD_REQUEST)
        this.bid = bid
        expiresAt = SystemClock.elapsedRealtime() + bid.ttlMillis
        handler.postDelayed(expiry, bid.ttlMillis)
        AdnSdk.log("$placement ad loaded for ${request.placementId}")
        listener?.onAdLoaded(this)
    }

    private fun loadFailed(request: AdnAdRequest, error: AdnAdError) {
        AdnSdk.log("$placement ad failed to load for ${request.placementId}: $error")
        listener?.onAdLoadFailed(this, error)
    }

    /**
     * False while nothing is loaded, so a failed or absent load is never reported as expired.
     */
    fun isExpired(): Boolean = bid != null && SystemClock.elapsedRealtime() >= expiresAt

    fun canShow() = bid != null && !shown && !destroyed && !isExpired()

    fun show() {
        // The local copy lets bid be smart-cast to non-null below, which the mutable property
        // cannot be.
        val bid = bid
        if (bid == null || !canShow()) {
            // AD_EXPIRED whenever a loaded bid's deadline has passed, even if the ad was already
            // shown or destroyed; every other refusal is INTERNAL_ERROR.
            listener?.onAdShowFailed(this, if (isExpired()) AdnAdError.AD_EXPIRED else AdnAdError.INTERNAL_ERROR)
            return
        }
        val controller = MraidFullscreenController(activity, bid.adm, { listener?.onAdClicked(this) }, ::close)
        // If MraidActivity.show refuses, only the new web view is discarded and shown stays false,
        // so show may be tried again.
        if (!MraidActivity.show(controller, activity, AdWebViewOptions(bid.closeDelaySeconds, bid.privacyUrl))) {
            controller.webView.destroy()
            listener?.onAdShowFailed(this, AdnAdError.INTERNAL_ERROR)
            return
        }
        // Stored before any callback, because close returns early while controller is null.
        this.controller = controller
        shown = true
        handler.removeCallbacks(expiry)
        listener?.onAdShown(this)
        listener?.onAdImpression(this)
    }

    /** The close button is usable only once the countdown has ended, so a rewarded ad closed through it has earned its reward. */
    private fun close() {
        // controller is null after destroy, so a second close, or one after destroy, reports
        // nothing.
        if (controller == null) return
        // Teardown runs before the callbacks, so listeners see the ad already destroyed.
        destroy()
        if (placement == AdnAdPlacement.REWARDED) listener?.onAdRewarded(this)
        listener?.onAdClosed(this)
    }

    /**
     * Works in any state: on an unshown ad it only cancels the expiry timer, so no onAdExpired
     * follows. The controller reaches MraidActivity.destroy before its web view is destroyed.
     */
    fun destroy() {
        destroyed = true
        handler.removeCallbacks(expiry)
        controller?.let {
            MraidActivity.destroy(it)
            it.webView.destroy()
        }
        controller = null
    }
}
