/*
 * Starts the browser with a WebView whose client filters requests and hides page elements, plus a
 * URL bar for input. onCreate builds the filter from cached list files, refreshes the lists on a
 * worker thread and shows the result as a toast. onPageStarted records the page host.
 * shouldInterceptRequest and onPageFinished read that host, together with AdFilter.active, to
 * block sub-resources and inject hiding CSS.
 */
package de.pelrabex.browser

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLEncoder
import org.json.JSONObject

/** Browser-Start: Einstellungen, Adblock-Listen, WebView mit Filter und die URL-Leiste. */
class MainActivity : Activity() {
    lateinit var prefs: Prefs
    lateinit var web: WebView
    /**
     * Written on the UI thread by onPageStarted and read by shouldInterceptRequest, which WebView
     * calls on another thread, hence volatile.
     */
    @Volatile var pageHost = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        val dir = File(filesDir, "adlists")
        // The filter is built synchronously from the cached files so that the first page is
        // already filtered. It may be null, for example when the folder holds no lists, and then
        // both callbacks do nothing.
        AdFilter.active = AdFilter.build(dir, prefs.adLists)
        if (prefs.adblock) Thread {
            val r = AdFilter.update(dir, prefs.adLists, false)
            runOnUiThread { Toast.makeText(this, r, Toast.LENGTH_LONG).show() }
        }.start()
        web = WebView(this)
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(v: WebView, url: String, icon: Bitmap?) {
                // URLs without a host give "", which matches no allowlist entry.
                pageHost = android.net.Uri.parse(url).host ?: ""
            }

            override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? {
                val f = AdFilter.active ?: return null
                val host = req.url.host ?: return null
                // The main-frame document itself is never blocked. The allowlist is an exact host
                // match, so a subdomain of an allowed host is still filtered.
                if (!prefs.adblock || req.isForMainFrame || pageHost in prefs.adAllow) return null
                // The resource type is guessed from the path's last extension, so "/a/b.min.JS"
                // becomes "script". A path without a dot yields the whole path and therefore
                // "other".
                val type = when (req.url.path.orEmpty().substringAfterLast('.').lowercase()) {
                    "js" -> "script"
                    "css" -> "stylesheet"
                    "png", "jpg", "jpeg", "gif", "webp", "svg", "ico" -> "image"
                    "woff", "woff2", "ttf", "otf" -> "font"
                    else -> "other"
                }
                if (!f.blocks(req.url.toString(), host, type, pageHost)) return null
                // An empty response stands in for the blocked resource, while returning null lets
                // the WebView load it normally.
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }

            override fun onPageFinished(v: WebView, url: String) {
                val f = AdFilter.active ?: return
                if (!prefs.adHide) return
                // Each selector becomes its own rule, so ".sponsor" gives
                // ".sponsor{display:none!important}".
                val css = (f.cssFor(pageHost) + f.gen).joinToString("") { "$it{display:none!important}" }
                if (css.isEmpty()) return
                // JSONObject.quote turns the CSS into an escaped JS string literal, so quotes in
                // selectors cannot break the script.
                v.evaluateJavascript("(function(){var s=document.createElement('style');s.textContent=" +
                    JSONObject.quote(css) + ";document.documentElement.appendChild(s)})()", null)
            }
        }
        findViewById<FrameLayout>(R.id.webContainer)!!.addView(web)
        val bar = findViewById<EditText>(R.id.urlBar)!!
        bar.setOnEditorActionListener { _, _, e ->
            if (e == null || e.action == KeyEvent.ACTION_DOWN) open(bar.text.toString())
            true
        }
        if (prefs.homeUrl.isNotEmpty()) web.loadUrl(prefs.homeUrl)
    }

    /** Adresse öffnen, oder – wenn es keine ist (Leerzeichen, kein Punkt) – suchen. */
    fun open(text: String) {
        val t = text.trim()
        web.loadUrl(when {
            t.contains("://") -> t
            t.contains(' ') || !t.contains('.') -> prefs.searchUrl.replace("%s", URLEncoder.encode(t, "UTF-8"))
            else -> "https://$t"
        })
    }
}
