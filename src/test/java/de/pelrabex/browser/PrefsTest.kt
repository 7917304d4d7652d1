/*
 * Checks Prefs against the app's "browser" SharedPreferences: defaults, values kept across
 * instances, the rotation of config backups, typed export and import, the fallback for the search
 * URL and de-duplication of dials.
 */
package de.pelrabex.browser

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a config whose "dials" array holds n entries, titled d1 to dn.
     */
    private fun cfg(n: Int) =
        JSONObject().put("dials", JSONArray((1..n).map { JSONObject().put("t", "d$it").put("u", "https://d$it.example") })).toString()

    @Test fun keepsSettingsWithDefaults() {
        val p = Prefs(app)
        assertTrue(p.adblock)
        assertEquals(AdFilter.DEFAULT_ON, p.adLists)
        p.mixedContent = true; p.homeUrl = "https://start.example"; p.adAllow = setOf("a.example"); p.tabs = listOf("https://t.example")
        val q = Prefs(app)
        assertTrue(q.mixedContent)
        // mixedContent is stored under the key "mixedContent2".
        assertTrue(app.getSharedPreferences("browser", 0).getBoolean("mixedContent2", false))
        assertEquals("https://start.example", q.homeUrl)
        assertEquals(setOf("a.example"), q.adAllow)
        assertEquals(listOf("https://t.example"), q.tabs)
        // Unparseable tabs JSON is read back as an empty list.
        q.sp.edit().putString("tabs", "[\"broken").commit()
        assertEquals(emptyList<String>(), Prefs(app).tabs)
    }

    @Test fun backsUpReplacedConfigs() {
        val p = Prefs(app)
        // Writing the same config again creates no backup.
        p.config = cfg(1); p.config = cfg(1)
        assertEquals(0, p.configBackups().size)
        p.config = cfg(3) // backs up 1 dial
        p.config = cfg(2) // 3 dials > 1: a new entry
        p.config = cfg(1) // 2 dials <= 3 within 10 minutes: replaces the last entry
        // Backups are listed newest first, with the dial count as second and the replaced config
        // text as third.
        assertEquals(listOf(2, 1), p.configBackups().map { it.second })
        assertEquals(cfg(2), p.configBackups()[0].third)
        val old = JSONArray(p.sp.getString("configBackups", null))
        // Setting every timestamp "d" to 0 makes the entries look older than 10 minutes.
        for (i in 0 until old.length()) old.getJSONObject(i).put("d", 0L)
        p.sp.edit().putString("configBackups", old.toString()).commit()
        p.config = cfg(5) // 1 dial, but the last entry is older than 10 minutes: a new entry
        assertEquals(listOf(1, 2, 1), p.configBackups().map { it.second })
        for (i in 6..20) p.config = cfg(i)
        // Each write now backs up a config with more dials and so adds an entry. Backups of 5 to
        // 19 dials result, and only the newest 10 are kept.
        assertEquals((19 downTo 10).toList(), p.configBackups().map { it.second })
    }

    @Test fun exportsAndImportsTypedSettings() {
        val p = Prefs(app)
        p.adHide = false; p.readerSize = 22; p.updLast = 5L; p.ttsRate = 1.5f; p.lang = "de"; p.sitePerms = setOf("cam")
        p.tabs = listOf("t"); p.welcomeDone = true; p.autoBackupAt = 9L; p.config = cfg(1); p.config = cfg(2)
        val o = p.exportAll()
        // Tabs, backups and the two flags are left out of the export.
        for (k in listOf("tabs", "configBackups", "welcomeDone", "autoBackupAt")) assertFalse(k, o.has(k))
        p.sp.edit().clear().commit()
        p.config = cfg(4)
        val written = o.length()
        o.put("junk", JSONObject().put("t", "zz").put("v", 1)).put("plain", 3)
        // The typed entry with the unknown type "zz" and the plain value 3 are skipped, so the
        // count equals the number of exported keys.
        assertEquals(written, p.importAll(o))
        assertFalse(p.adHide); assertEquals(22, p.readerSize); assertEquals(5L, p.updLast); assertEquals(1.5f, p.ttsRate)
        assertEquals("de", p.lang); assertEquals(setOf("cam"), p.sitePerms); assertEquals(cfg(2), p.config)
        assertFalse(p.sp.contains("junk"))
        // Importing the config backs up the cfg(4) it replaces.
        assertEquals(cfg(4), p.configBackups()[0].third)
    }

    @Test fun searchUrlFallsBackAndDialsStayUnique() {
        val p = Prefs(app)
        val google = "https://www.google.com/search?q=%s"
        // A blank URL or a non-https one falls back to the Google default.
        p.searchUrl = " "; assertEquals(google, p.searchUrl)
        p.searchUrl = "ftp://s.example/?q=%s"; assertEquals(google, p.searchUrl)
        p.searchUrl = "https://s.example/?q=%s"; assertEquals("https://s.example/?q=%s", p.searchUrl)
        val dials = listOf(Link("T".repeat(50), "https://a.example"), Link("a", "https://a.example"), Link("js", "javascript:x"))
        assertEquals(2, p.addDials(dials))
        // URLs that were already added are not added again.
        assertEquals(0, p.addDials(listOf(Link("again", "https://a.example"), Link("js", "javascript:x"))))
        assertEquals(listOf("https://a.example"), p.dials().map { it.url })
        // Titles are cut to 40 characters.
        assertEquals("T".repeat(40), p.dials()[0].title)
        assertEquals("https://s.example/?q=%s", p.searchUrl)
    }
}
