/*
 * Seeds a cached list and the preferences before the activity starts, so onCreate builds its
 * filter from them. The test then drives the activity's WebView client and URL bar directly.
 */
package de.pelrabex.browser

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun filtersRequestsHidesAndOpensTheUrlBar() {
        val app = RuntimeEnvironment.getApplication()
        // The file has to exist before setup because onCreate builds the filter only once.
        File(app.filesDir, "adlists/easylist.txt").apply { parentFile!!.mkdirs() }
            .writeText("[Adblock Plus 2.0]\n||ads.example.com^\nnews.example.org##.sponsor\n")
        Prefs(app).apply { adLists = setOf("easylist"); adAllow = setOf("friend.example.com") }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(a.web)
        // onPageStarted is called first so that pageHost holds the page that the request belongs
        // to.
        fun blocked(page: String, url: String): Boolean {
            web.webViewClient.onPageStarted(a.web, page, null)
            return web.webViewClient.shouldInterceptRequest(a.web, Request(url)) != null
        }
        // friend.example.com is on the allowlist, so the same ad script passes there.
        assertFalse(blocked("https://friend.example.com/", "https://ads.example.com/banner.js"))
        assertTrue(blocked("https://news.example.org/", "https://ads.example.com/banner.js"))
        // No rule matches the page's own script.
        assertFalse(blocked("https://news.example.org/", "https://news.example.org/app.js"))
        // news.example.org has the host rule .sponsor, which must appear in the injected CSS.
        web.webViewClient.onPageFinished(a.web, "https://news.example.org/")
        assertTrue(web.lastEvaluatedJavascript.contains(".sponsor{display:none!important}"))

        val bar = a.findViewById<EditText>(R.id.urlBar)!!
        bar.setText("news.example.org"); bar.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://news.example.org", web.lastLoadedUrl)
        bar.setText("ad blocker"); bar.onEditorAction(EditorInfo.IME_ACTION_GO)
        // The search comes from the default Google URL, with the space encoded as "+".
        assertEquals("https://www.google.com/search?q=ad+blocker", web.lastLoadedUrl)
    }
}
