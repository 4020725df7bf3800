/*
 * Runs a whole mediation session on Robolectric with a bid response read from a file, printing
 * every adapter callback. After initializing, it makes one pass per format: collect the signal,
 * load and show the same bid, build the started MraidActivity, tap the first link found in adm,
 * step the countdown a second at a time while printing the close button, then tap close. It ends
 * by clicking an MBridgeVideoView and destroying the adapter.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk
import com.mbridge.msdk.video.module.MBridgeVideoView
import io.voodoo.adn.R
import io.voodoo.adn.xenoss.internal.mraid.MraidActivity
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: does the mediation host's part on Robolectric's Android and prints every callback that the adapter
 * gives it. `mvn -q test -Dtest=HostExample -Dbid=example/bid.json` runs it with that bid response.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        // Sends Robolectric's captured Android log to standard output.
        ShadowLog.stream = System.out
        // The bid system property picks the file, resolved against the working directory.
        val bid = File(System.getProperty("bid", "example/bid.json")).readText()
        // Parsed here only to find the link and the close delay; the adapter receives the raw
        // text.
        val json = JSONObject(bid)
        val host = Host(print = true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // A phone has a WebView; Robolectric's device says so only when told.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        val sdk = AppLovinSdk.getInstance(activity)
        sdk.settings.setVerboseLogging(true)
        val adapter = AdnMediationAdapter(sdk)
        println("adapter ${adapter.adapterVersion}, SDK ${adapter.sdkVersion}")
        // One settings list serves every call; the host's proxy answers each method by its name,
        // so entries a call doesn't read are ignored.
        val settings = arrayOf("isTesting" to true, "hasUserConsent" to true, "isAgeRestrictedUser" to false,
            "getThirdPartyAdPlacementId" to "example-placement", "getBidResponse" to bid)

        adapter.initialize(host.parameters(*settings), activity, host.listener())
        looper.idle()
        for (format in listOf(MaxAdFormat.INTERSTITIAL, MaxAdFormat.REWARDED)) {
            println("--- $format")
            adapter.collectSignal(host.parameters(*settings, "getAdFormat" to format), activity, host.listener())
            if (format == MaxAdFormat.INTERSTITIAL) {
                adapter.loadInterstitialAd(host.parameters(*settings), activity, host.listener())
                adapter.showInterstitialAd(host.parameters(*settings), activity, host.listener())
            } else {
                adapter.loadRewardedAd(host.parameters(*settings), activity, host.listener())
                adapter.showRewardedAd(host.parameters(*settings), activity, host.listener())
            }
            val screen = Robolectric.buildActivity(MraidActivity::class.java, shadowOf(activity).nextStartedActivity)
                .setup().get()
            val webView = screen.findViewById<FrameLayout>(R.id.xenoss__mraidContentLayout).getChildAt(0) as WebView
            // Takes the first href in single or double quotes; markup without one skips the tap.
            Regex("href=['\"]([^'\"]+)").find(json.getString("adm"))?.let {
                println("the user taps ${it.groupValues[1]}")
                shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, it.groupValues[1])
            }
            val close = screen.findViewById<TextView>(R.id.xenoss__mraidCloseButton)
            // Advances the looper one second per closeDelay second, printing the button's text
            // before each step.
            repeat(json.getInt("closeDelay")) {
                println("close button: ${close.text}")
                looper.idleFor(Duration.ofSeconds(1))
            }
            println("the user taps ${close.text}")
            close.performClick()
        }
        println("--- the video ad view is clicked")
        // A freshly built view, whose own test shows a click logging video_play_click.
        MBridgeVideoView(activity).performClick()
        adapter.onDestroy()
        println("--- adapter destroyed")
    }
}
