/*
 * Drives the AppLovin adapter end to end on Robolectric. A Host records every listener callback as
 * a string, and each test compares the recorded list. A full show needs the started MraidActivity
 * to be built by hand with openScreen, and the main looper to be advanced, because the SDK posts
 * its initialize result and its timers there. Each test starts from a reset adapter flag, a
 * cleared SDK context and a device that reports a WebView.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.sdk.AppLovinSdk
import io.voodoo.adn.R
import io.voodoo.adn.sdk.open.AdnSdk
import io.voodoo.adn.xenoss.internal.mraid.MraidActivity
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdnMediationAdapterTest {
    private val host = Host()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = AdnMediationAdapter(AppLovinSdk.getInstance(activity))
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * The record that the adapter's display failure leaves when no ad can be shown.
     */
    private val notReady = "onInterstitialAdDisplayFailed(${MaxAdapterError(-4205, "Ad Display Failed")})"

    /**
     * Its single link is the click target; a closeDelay of 5 matches the five one-second steps in
     * closeAfterCountdown.
     */
    private fun bid(ttl: Int = 60) =
        """{"adm": "<html><a href='https://ad.example/'>ad</a></html>", "closeDelay": 5, "ttl": $ttl}"""

    @Before
    fun newProcess() {
        // The adapter and the SDK keep their state in statics, which outlive a test.
        val initialized = AdnMediationAdapter::class.java.getDeclaredField("INITIALIZED").apply { isAccessible = true }
        (initialized.get(null) as AtomicBoolean).set(false)
        // A null context makes AdnSdk count as uninitialized again.
        AdnSdk::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, null)
        // Without this, Robolectric reports no WebView and initialize fails.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
    }

    private fun initialize(vararg values: Pair<String, Any?>) {
        adapter.initialize(host.parameters(*values), activity, host.listener())
        // Runs the initialize result that the SDK posted.
        looper.idle()
    }

    private fun loadInterstitial(bidResponse: String) =
        adapter.loadInterstitialAd(host.parameters("getBidResponse" to bidResponse), activity, host.listener())

    private fun loadRewarded(bidResponse: String) =
        adapter.loadRewardedAd(host.parameters("getBidResponse" to bidResponse), activity, host.listener())

    /** Opens the screen that show started, as the system would. */
    private fun openScreen() =
        Robolectric.buildActivity(MraidActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()

    private fun closeAfterCountdown(screen: Activity) {
        // Five one-second steps bring the countdown to 0, so the click below gets past the guard
        // and closes the ad.
        repeat(5) { looper.idleFor(Duration.ofSeconds(1)) }
        screen.findViewById<View>(R.id.xenoss__mraidCloseButton).performClick()
    }

    @Test
    fun initializeStartsTheSdkOnceAndAnswersLaterCallsAtOnce() {
        adapter.initialize(host.parameters(), activity, host.listener())
        adapter.initialize(host.parameters(), activity, host.listener())
        // Delivers the SDK's posted result between the second and third calls.
        looper.idle()
        adapter.initialize(host.parameters(), activity, host.listener())
        assertEquals(listOf("onCompletion(INITIALIZING, null)", "onCompletion(INITIALIZED_SUCCESS, null)",
            "onCompletion(INITIALIZED_SUCCESS, null)"), host.calls)
    }

    @Test
    fun initializeReportsTheSdkFailure() {
        // With no WebView the SDK's initialize fails, and this case checks that the adapter
        // reports it.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, false)
        initialize()
        assertEquals(listOf("onCompletion(INITIALIZED_FAILURE, null)"), host.calls)
    }

    @Test
    fun collectSignalGivesTheSdkToken() {
        initialize("isTesting" to true, "hasUserConsent" to true, "isAgeRestrictedUser" to false)
        adapter.collectSignal(host.parameters("getAdFormat" to MaxAdFormat.REWARDED), activity, host.listener())
        // The signal is AdnSdk's bid token verbatim, carrying the flags given at initialize.
        assertEquals("onSignalCollected({\"placement\":\"REWARDED\",\"mediation\":\"MAX_ADS\",\"consent\":true," +
            "\"ageRestricted\":false,\"test\":true,\"sdkVersion\":\"2.3.3\"})", host.calls.last())
    }

    @Test
    fun collectSignalFailsBeforeInitializeAndForOtherFormats() {
        // Made before initialize, so the SDK answers NOT_INITIALIZED; BANNER below is refused
        // after initialize.
        adapter.collectSignal(host.parameters("getAdFormat" to MaxAdFormat.INTERSTITIAL), activity, host.listener())
        initialize()
        adapter.collectSignal(host.parameters("getAdFormat" to MaxAdFormat.BANNER), activity, host.listener())
        assertEquals("onSignalCollectionFailed(NOT_INITIALIZED)", host.calls.first())
        assertEquals("onSignalCollectionFailed(Signal collection failed: not implemented Ad format)", host.calls.last())
    }

    @Test
    fun interstitialLoadsShowsIsClickedAndHides() {
        // No initialize in this test: loading and showing work without it.
        loadInterstitial(bid())
        adapter.showInterstitialAd(host.parameters(), activity, host.listener())
        val screen = openScreen()
        val webView = screen.findViewById<FrameLayout>(R.id.xenoss__mraidContentLayout).getChildAt(0) as WebView
        // Simulates a tap on the ad's link: the web view client counts a click and starts a view
        // intent for the URL, which the next line checks.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://ad.example/")
        assertEquals("https://ad.example/", shadowOf(activity).nextStartedActivity.dataString)
        closeAfterCountdown(screen)
        // The same ad, now closed, cannot be shown again.
        adapter.showInterstitialAd(host.parameters(), activity, host.listener())
        assertEquals(listOf("onInterstitialAdLoaded()", "onInterstitialAdDisplayed()", "onInterstitialAdClicked()",
            "onInterstitialAdHidden()", notReady), host.calls)
    }

    @Test
    fun loadFailuresAreMappedAndLeaveNothingToShow() {
        // Empty gives NO_FILL; the broken JSON and the missing adm below both give BAD_REQUEST.
        loadInterstitial("")
        loadInterstitial("{")
        loadInterstitial("""{"closeDelay": 5, "ttl": 60}""")
        adapter.showInterstitialAd(host.parameters(), activity, host.listener())
        assertEquals(listOf("onInterstitialAdLoadFailed(${MaxAdapterError.NO_FILL})",
            "onInterstitialAdLoadFailed(${MaxAdapterError.BAD_REQUEST})",
            "onInterstitialAdLoadFailed(${MaxAdapterError.BAD_REQUEST})", notReady), host.calls)
    }

    @Test
    fun showFailsWithNoAdOrAnExpiredAd() {
        adapter.showInterstitialAd(host.parameters(), activity, host.listener())
        loadRewarded(bid(ttl = 1))
        // With a ttl of one second, advancing one second reaches the deadline, so the show fails
        // with AD_EXPIRED.
        looper.idleFor(Duration.ofSeconds(1))
        adapter.showRewardedAd(host.parameters(), activity, host.listener())
        assertEquals(listOf(notReady, "onRewardedAdLoaded()", "onRewardedAdDisplayFailed(${MaxAdapterError.AD_EXPIRED})"),
            host.calls)
    }

    @Test
    fun rewardedCloseAfterTheCountdownGrantsTheReward() {
        loadRewarded(bid())
        adapter.showRewardedAd(host.parameters(), activity, host.listener())
        closeAfterCountdown(openScreen())
        // A rewarded close reports video start and completion and the reward before hidden;
        // substringBefore drops the reward's details.
        assertEquals(listOf("onRewardedAdLoaded()", "onRewardedAdDisplayed()", "onRewardedAdVideoStarted()",
            "onRewardedAdVideoCompleted()", "onUserRewarded", "onRewardedAdHidden()"),
            host.calls.map { it.substringBefore("(MaxReward") })
    }

    @Test
    fun versions() {
        // The adapter version is the SDK version with one more number.
        assertEquals("2.3.3.1", adapter.adapterVersion)
        assertEquals("2.3.3", adapter.sdkVersion)
    }

    @Test
    fun onDestroyTearsDownBothAdsAndSilencesThem() {
        loadInterstitial(bid())
        loadRewarded(bid(ttl = 1))
        adapter.showInterstitialAd(host.parameters(), activity, host.listener())
        val screen = openScreen()
        val webView = screen.findViewById<FrameLayout>(R.id.xenoss__mraidContentLayout).getChildAt(0) as WebView
        // onDestroy must finish the open screen.
        adapter.onDestroy()
        assertTrue(screen.isFinishing)
        // Neither this click nor the rewarded ad's one-second expiry may add a record after
        // onDestroy.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://ad.example/")
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("onInterstitialAdLoaded()", "onRewardedAdLoaded()", "onInterstitialAdDisplayed()"), host.calls)
    }
}
