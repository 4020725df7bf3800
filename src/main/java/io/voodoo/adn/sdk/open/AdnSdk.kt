/*
 * Holds the SDK's process-wide settings and builds bid tokens and ad instances from them.
 * initialize stores the application context only when the device has a WebView, and getBidToken
 * treats that stored context as the sign of being initialized. The consent, age and test setters
 * only record values that the next bid token carries. Ad instances are created with no check of
 * initialization.
 */
package io.voodoo.adn.sdk.open

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject

object AdnSdk {
    private const val VERSION = "2.3.3"
    private const val TAG = "AdnSdk"

    /**
     * Null until an initialize succeeds; a failing initialize leaves any earlier value in place.
     */
    private var context: Context? = null
    private var mediationType: AdnMediationType? = null
    private var verbose = false
    private var testMode = false
    /**
     * Null means the host never set it; the token then carries JSON null for it.
     */
    private var hasUserConsent: Boolean? = null
    private var isAgeRestrictedUser: Boolean? = null

    fun interface InitializationCallback {
        fun onInitialized(success: Boolean)
    }

    /**
     * Ads are rendered in a WebView, so the SDK starts only where the device has one. The result
     * reaches the callback on the main thread.
     */
    @JvmStatic
    fun initialize(context: Context, mediationType: AdnMediationType, callback: InitializationCallback) {
        val appContext = context.applicationContext
        val success = appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)
        if (success) {
            this.context = appContext
            this.mediationType = mediationType
        }
        log("initialized for $mediationType: $success")
        // Posted rather than called directly, so the callback never runs inside initialize, even
        // when it is called on the main thread.
        Handler(Looper.getMainLooper()).post { callback.onInitialized(success) }
    }

    @JvmStatic
    fun getBidToken(placement: AdnAdPlacement, callback: AdnBidTokenCallback) {
        if (context == null) {
            callback.onFailed(AdnAdError.NOT_INITIALIZED)
            return
        }
        // Example: REWARDED, MAX_ADS, consent true, age restriction false and test mode on give
        // {"placement":"REWARDED","mediation":"MAX_ADS","consent":true,"ageRestricted":false,"test":true,"sdkVersion":"2.3.3"}.
        val token = JSONObject()
            .put("placement", placement.name)
            .put("mediation", mediationType?.name)
            .put("consent", hasUserConsent ?: JSONObject.NULL)
            .put("ageRestricted", isAgeRestrictedUser ?: JSONObject.NULL)
            .put("test", testMode)
            .put("sdkVersion", VERSION)
        // Unlike initialize's callback, this one runs synchronously on the caller's thread.
        callback.onAcquired(token.toString())
    }

    @JvmStatic
    fun getVersion() = VERSION

    @JvmStatic
    fun setVerbose(verbose: Boolean) {
        this.verbose = verbose
    }

    @JvmStatic
    fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean) {
        this.hasUserConsent = hasUserConsent
    }

    @JvmStatic
    fun setIsAgeRestrictedUser(isAgeRestrictedUser: Boolean) {
        this.isAgeRestrictedUser = isAgeRestrictedUser
    }

    @JvmStatic
    fun getInterstitialAdInstance(activity: Activity, listener: AdnFullscreenAdListener) =
        AdnFullscreenAd(activity, AdnAdPlacement.INTERSTITIAL, listener)

    @JvmStatic
    fun getRewardedAdInstance(activity: Activity, listener: AdnFullscreenAdListener) =
        AdnFullscreenAd(activity, AdnAdPlacement.REWARDED, listener)

    internal fun log(message: String) {
        // Messages appear only after setVerbose(true), and only at debug level.
        if (verbose) Log.d(TAG, message)
    }
}
