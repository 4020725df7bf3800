package io.voodoo.adn.xenoss.internal.mraid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the web view of one fullscreen ad. A link that the ad opens counts as a click ([onClick]);
 * [onClose] runs when the ad is closed.
 */
class MraidFullscreenController(
    private val activity: Activity,
    html: String,
    private val onClick: () -> Unit,
    private val onClose: () -> Unit,
) {
    /**
     * Null until the page asks; matching ignores case, so "portrait" gives Portrait, while an
     * unknown or missing value gives a command holding null.
     */
    val expectedOrientation = MutableStateFlow<MraidJsCommand.SetOrientationProperties?>(null)

    val webView = WebView(activity).apply {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (uri.scheme != "mraid") {
                    onClick()
                    requestExternalLinkOpen(url)
                } else if (uri.host == "setOrientationProperties") {
                    val orientation = uri.getQueryParameter("forceOrientation")
                    expectedOrientation.value = MraidJsCommand.SetOrientationProperties(
                        MraidOrientation.entries.firstOrNull { it.name.equals(orientation, ignoreCase = true) })
                }
                // Every navigation is consumed, so the web view never leaves the ad markup; other
                // mraid commands are ignored.
                return true
            }
        }
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    fun requestForceClose() {
        if (MraidActivity.destroy(this)) onClose()
    }

    fun requestExternalLinkOpen(url: String) {
        MraidActivity.safedkStartActivity(activity,
            Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
