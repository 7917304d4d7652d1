/*
 * The browser's start command, not a test: Robolectric is the app's host here. It builds the real
 * MainActivity and plays the WebView's part: it waits for the list update and prints its result,
 * opens each page of -Dpages through the URL bar, asks the activity's WebView client about each URL
 * of -Drequests and prints the CSS injected when the page finishes. Its name keeps the plain test
 * command from running it; the README gives the command that does.
 */
package de.pelrabex.browser

import android.net.Uri
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A sub-resource request as the WebView would hand it to its client. */
class Request(private val url: String) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class BrowserRun {
    @Test fun run() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 120_000
        while (a.prefs.adblock && ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(100); looper.idle()
        }
        println("Lists: " + ShadowToast.getTextOfLatestToast())
        val web = shadowOf(a.web)
        web.performSuccessfulPageLoadClientCallbacks()
        val bar = a.findViewById<EditText>(R.id.urlBar)!!
        for (page in System.getProperty("pages", "").split(' ').filter { it.isNotBlank() }) {
            bar.setText(page); bar.onEditorAction(EditorInfo.IME_ACTION_GO); looper.idle()
            println("Page: " + web.lastLoadedUrl)
            for (url in System.getProperty("requests", "").split(' ').filter { it.isNotBlank() })
                println((if (web.webViewClient.shouldInterceptRequest(a.web, Request(url)) != null) "BLOCKED " else "ALLOWED ") + url)
            println("Injected: " + web.lastEvaluatedJavascript)
        }
    }
}
