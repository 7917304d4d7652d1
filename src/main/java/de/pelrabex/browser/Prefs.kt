/*
 * Keeps the browser's settings in a private SharedPreferences file named "browser" and reads each
 * value from it on every access, with no copy held in memory. Most flags go through the boolean
 * delegate B, and the other values use getters and setters that supply their own defaults. The
 * dial configuration is one JSON string, and every write that changes it through the config setter
 * first saves the previous value in a rolling list of at most ten backups; searchUrl and addDials
 * both write through that setter. exportAll and importAll turn the store into a typed JSON object
 * and back, leaving out the tab session and the backup list.
 */
package de.pelrabex.browser

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Prefs(ctx: Context) {
    val sp: SharedPreferences = ctx.getSharedPreferences("browser", Context.MODE_PRIVATE)

    /**
     * Binds one boolean key to sp. The getter returns def while the key is absent, and the setter
     * uses apply(), so the in-memory value changes at once and the disk write happens in the
     * background.
     */
    private inner class B(val key: String, val def: Boolean) : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = sp.getBoolean(key, def)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            sp.edit().putBoolean(key, value).apply()
        }
    }

    // mixedContent: Default aus, gespeichert unter dem Schlüssel "mixedContent2".
    var seeded by B("seeded", false)
    var adblock by B("adblock", true)
    var desktopDefault by B("desktopDefault", false)
    var mixedContent by B("mixedContent2", false)
    var safeBrowsing by B("safeBrowsing", true)
    var httpsOnly by B("httpsOnly", true)
    var warnDangerous by B("warnDangerous", true)
    var wipeNoAsk by B("wipeNoAsk", false)
    var autoBackup by B("autoBackup", true)
    var adHide by B("adHide", true)
    /** Lesemodus: Serifenschrift verwenden. */
    var readerSerif by B("readerSerif", true)
    var suggest by B("suggest", true)
    var suggestWeb by B("suggestWeb", true)
    var cookieAuto by B("cookieAuto", true)
    /** true = Cookie-Banner akzeptieren, false = ablehnen. */
    var cookieAccept by B("cookieAccept", false)
    var updCheck by B("updCheck", true)
    var welcomeDone by B("welcomeDone", false)
    /** JavaScript erlauben. */
    var javascript by B("javascript", true)
    /** Bilder laden. */
    var loadImages by B("loadImages", true)
    /** Seiten dunkel darstellen. */
    var darkPages by B("darkPages", false)
    /** Drittanbieter-Cookies erlauben. */
    var thirdPartyCookies by B("thirdPartyCookies", true)
    var restoreTabs by B("restoreTabs", true)
    var privateMode by B("privateMode", false)
    var clearOnExit by B("clearOnExit", false)
    // „Beim Schließen löschen": was genau gelöscht wird.
    var clearHistory by B("clearHistory", true)
    var clearCache by B("clearCache", true)
    var clearCookies by B("clearCookies", false)
    var clearTabs by B("clearTabs", false)

    // Aktive Adblock-Listen (Default: AdFilter.DEFAULT_ON).
    var adLists: Set<String>
        get() = sp.getStringSet("adLists", null)?.toSet() ?: AdFilter.DEFAULT_ON
        set(v) { sp.edit().putStringSet("adLists", v).apply() }

    // Allowlist für den Adblock.
    var adAllow: Set<String>
        get() = sp.getStringSet("adAllow", emptySet())?.toSet() ?: emptySet()
        set(v) { sp.edit().putStringSet("adAllow", v).apply() }

    var readerTheme: String
        get() = sp.getString("readerTheme", "dark") ?: "dark"
        set(v) { sp.edit().putString("readerTheme", v).apply() }

    /** Lesemodus-Schriftgröße. */
    var readerSize: Int
        get() = sp.getInt("readerSize", 19)
        set(v) { sp.edit().putInt("readerSize", v).apply() }

    /** Vorlese-Tempo. */
    var ttsRate: Float
        get() = sp.getFloat("ttsRate", 1.0f)
        set(v) { sp.edit().putFloat("ttsRate", v).apply() }

    /** Schlaf-Timer (Vorlesen stoppen nach X Minuten). */
    var sleepMin: Int
        get() = sp.getInt("sleepMin", 30)
        set(v) { sp.edit().putInt("sleepMin", v).apply() }

    /** Updatecheck: letzter Check + übersprungene Version. */
    var updLast: Long
        get() = sp.getLong("updLast", 0L)
        set(v) { sp.edit().putLong("updLast", v).apply() }

    var updSkip: String
        get() = sp.getString("updSkip", "") ?: ""
        set(v) { sp.edit().putString("updSkip", v).apply() }

    /** Erlaubte Website-Berechtigungen. */
    var sitePerms: Set<String>
        get() = sp.getStringSet("sitePerms", emptySet())?.toSet() ?: emptySet()
        set(v) { sp.edit().putStringSet("sitePerms", v).apply() }

    /** Hosts, auf denen der Cookie-Blocker abgeschaltet ist. */
    var cookieOff: Set<String>
        get() = sp.getStringSet("cookieOff", emptySet())?.toSet() ?: emptySet()
        set(v) { sp.edit().putStringSet("cookieOff", v).apply() }

    /**
     * Stored under the key "aiInTab2", not under the property name, so export and import carry it
     * under that key.
     */
    var aiInTab: Boolean
        get() = sp.getBoolean("aiInTab2", true)
        set(v) { sp.edit().putBoolean("aiInTab2", v).apply() }

    /**
     * Falls back to its default when the stored string is null, so callers never get null.
     */
    var aiEngine: String
        get() = sp.getString("aiEngine", "perplexity") ?: "perplexity"
        set(v) { sp.edit().putString("aiEngine", v).apply() }

    // ── Auto-Backup in einen gewählten Ordner ───────────────────────────────
    var autoBackupUri: String
        get() = sp.getString("autoBackupUri", "") ?: ""
        set(v) { sp.edit().putString("autoBackupUri", v).apply() }
    /**
     * Every key starting with "autoBackup" is skipped by exportAll, so these values stay on this
     * device.
     */
    var autoBackupAt: Long
        get() = sp.getLong("autoBackupAt", 0L)
        set(v) { sp.edit().putLong("autoBackupAt", v).apply() }
    var autoBackupHash: Int
        get() = sp.getInt("autoBackupHash", 0)
        set(v) { sp.edit().putInt("autoBackupHash", v).apply() }

    // ── Download-Verlauf (JSON-Array) ───────────────────────────────────────
    var downloadsLog: String
        get() = sp.getString("downloadsLog", "[]") ?: "[]"
        set(v) { sp.edit().putString("downloadsLog", v).apply() }

    // ── Desktop-Ansicht je Host ─────────────────────────────────────────────
    var desktopHosts: Set<String>
        get() = sp.getStringSet("desktopHosts", emptySet())?.toSet() ?: emptySet()
        set(v) { sp.edit().putStringSet("desktopHosts", v).apply() }

    /** App-Sprache, Default "auto". */
    var lang: String
        get() = sp.getString("lang", "auto") ?: "auto"
        set(v) { sp.edit().putString("lang", v).apply() }

    /**
     * The list is stored as a JSON array string. Any parse failure makes runCatching return an
     * empty list instead of throwing, so a damaged value yields no tabs at all.
     */
    var tabs: List<String>
        get() = runCatching {
            val a = JSONArray(sp.getString("tabs", "[]"))
            List(a.length()) { a.getString(it) }
        }.getOrDefault(emptyList())
        set(v) { sp.edit().putString("tabs", JSONArray(v).toString()).apply() }

    /**
     * Defaults to 100 when unset.
     */
    var textZoom: Int
        get() = sp.getInt("textZoom", 100)
        set(v) { sp.edit().putInt("textZoom", v).apply() }

    var homeUrl: String
        get() = sp.getString("homeUrl", "") ?: ""
        set(v) { sp.edit().putString("homeUrl", v).apply() }

    /**
     * Parses config afresh on every call and returns an empty object for an empty or invalid
     * string. Edits to the returned object persist only if they are written back through config.
     */
    private fun cfg(): JSONObject = runCatching { JSONObject(config) }.getOrDefault(JSONObject())

    /**
     * The setter is the only path in this class that records a backup on its own; importAll writes
     * config through an editor and calls backupConfig itself.
     */
    var config: String
        get() = sp.getString("config", "") ?: ""
        set(v) {
            // Reads the stored value straight from sp. A backup is made only when there was a
            // non-empty previous value that differs, so writing the same string twice adds no
            // entry.
            val old = sp.getString("config", "") ?: ""
            // Den alten Stand vor dem Überschreiben sichern.
            if (old.isNotEmpty() && old != v) backupConfig(old)
            sp.edit().putString("config", v).apply()
        }

    // ── Sicherung bei jeder Änderung (rollierend, max. 10) ──────────────────

    private fun backupConfig(old: String) {
        // Each entry is {d: time in ms, n: dial count, c: raw config}, appended oldest first. A
        // missing or corrupt list starts over empty.
        val arr = runCatching { JSONArray(sp.getString("configBackups", "[]")) }
            .getOrDefault(JSONArray())
        val now = System.currentTimeMillis()
        // The last element is the newest backup.
        val last = if (arr.length() > 0) arr.optJSONObject(arr.length() - 1) else null
        val n = dialCount(old)
        // When the last entry has no n, -1 makes the n <= lastN test fail, so a new entry is
        // appended.
        val lastN = last?.optInt("n", -1) ?: -1
        // Innerhalb von 10 Minuten ersetzt ein Stand mit nicht mehr Kacheln den
        // letzten Eintrag, statt einen neuen anzulegen.
        if (last != null && now - last.optLong("d") < 600_000 && n <= lastN) {
            // Example: the last entry was saved 4 minutes ago with 8 dials and old has 7, so that
            // entry's content and count are replaced while its time d stays, which keeps the
            // 10-minute window anchored at the first save. If old had 9 dials, a new entry would
            // be appended.
            last.put("c", old).put("n", n)
        } else {
            arr.put(JSONObject().put("d", now).put("n", n).put("c", old))
        }
        // Drops entries from the front, the oldest ones, until ten remain.
        while (arr.length() > 10) arr.remove(0)
        sp.edit().putString("configBackups", arr.toString()).apply()
    }

    /**
     * Returns 0 for invalid JSON or a missing "dials" array.
     */
    fun dialCount(cfg: String): Int = runCatching {
        JSONObject(cfg).optJSONArray("dials")?.length() ?: 0
    }.getOrDefault(0)

    /** Rollierende Sicherungen von neu nach alt: (Zeit, Kacheln, Rohdaten). */
    fun configBackups(): List<Triple<Long, Int, String>> {
        val arr = runCatching { JSONArray(sp.getString("configBackups", "[]")) }
            .getOrDefault(JSONArray())
        // Returned newest first; fields missing from an entry come back as 0 or an empty string.
        return (0 until arr.length())
            .mapNotNull(arr::optJSONObject)
            .map { Triple(it.optLong("d"), it.optInt("n"), it.optString("c")) }
            .reversed()
    }

    // ── Vollsicherung: alle Einstellungen + Dial-Config als JSON ────────────
    // (Tabs-Session und Sicherungs-Puffer bleiben draußen.)

    fun exportAll(): JSONObject {
        val skip = setOf("configBackups", "tabs")
        val o = JSONObject()
        for ((k, raw) in sp.all) {
            if (k in skip || raw == null) continue
            // Gerätebezogene Werte werden nicht exportiert.
            if (k.startsWith("autoBackup") || k == "welcomeDone" || k == "seeded") continue
            // Each value becomes {t: type tag, v: value} so importAll can restore the exact
            // SharedPreferences type. Floats are written as doubles and narrowed again on import,
            // and sets become arrays of strings.
            val e = JSONObject()
            when (raw) {
                is Boolean -> e.put("t", "b").put("v", raw)
                is Int -> e.put("t", "i").put("v", raw)
                is Long -> e.put("t", "l").put("v", raw)
                is Float -> e.put("t", "f").put("v", raw.toDouble())
                is String -> e.put("t", "s").put("v", raw)
                is Set<*> -> e.put("t", "set").put("v", JSONArray(raw.map { it.toString() }))
                else -> continue
            }
            o.put(k, e)
        }
        return o
    }

    @Throws(JSONException::class)
    fun importAll(o: JSONObject): Int {
        // All writes go into one editor, and keys absent from o are left as they are, so an import
        // merges into the current settings rather than replacing them.
        val ed = sp.edit()
        // Read before any change so the check after commit can tell whether the import changed the
        // dial configuration.
        val oldCfg = sp.getString("config", "") ?: ""
        var n = 0
        for (k in o.keys()) {
            // Skips the same two keys as exportAll, so an import never touches the tab session or
            // the backup list.
            if (k == "configBackups" || k == "tabs") continue
            // Entries that are not objects, or whose tag is unknown, are skipped and not counted
            // in n.
            val e = o.optJSONObject(k) ?: continue
            when (e.optString("t")) {
                "b" -> { ed.putBoolean(k, e.optBoolean("v")); n++ }
                "i" -> { ed.putInt(k, e.optInt("v")); n++ }
                "l" -> { ed.putLong(k, e.optLong("v")); n++ }
                "f" -> { ed.putFloat(k, e.optDouble("v").toFloat()); n++ }
                "s" -> { ed.putString(k, e.optString("v")); n++ }
                "set" -> {
                    val a = e.optJSONArray("v") ?: JSONArray()
                    ed.putStringSet(k, List(a.length()) { a.getString(it) }.toSet())
                    n++
                }
            }
        }
        // commit writes synchronously and its result is not checked; the comparison below then
        // reads the imported config.
        ed.commit()
        // Eine Wiederherstellung ist eine normale Aenderung und darf die
        // aktuelle Dial-Konfiguration nicht ungesichert ueberschreiben
        if (oldCfg.isNotEmpty() && oldCfg != (sp.getString("config", "") ?: "")) backupConfig(oldCfg)
        // n counts the entries that were written, not the ones that actually changed.
        return n
    }

    // ── Schnellwahl-Kacheln ─────────────────────────────────────────────────

    // Die Such-URL liegt im config-JSON unter "search".
    var searchUrl: String
        get() = cfg().optString("search").let { it.ifBlank { null }?.takeIf { v -> v.startsWith("http") } ?: "https://www.google.com/search?q=%s" }
        set(v) { config = cfg().put("search", v).toString() }

    /**
     * Drops entries whose URL does not start with "http" (which also admits https), including
     * entries with no "u" at all.
     */
    fun dials(): List<Link> {
        val arr = cfg().optJSONArray("dials") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { Link(it.optString("t"), it.optString("u")) }
        }.filter { it.url.startsWith("http") }
    }

    /**
     * Appends only URLs not already present, checked against the stored dials and against earlier
     * items in list, and cuts titles to 40 characters. Example: stored [a] and list [a, b, b] add
     * b once and return 1. The result is written through config, so the setter's backup rule
     * applies.
     */
    fun addDials(list: List<Link>): Int {
        val c = cfg()
        val arr = c.optJSONArray("dials") ?: JSONArray()
        var n = 0
        // Collects the URLs of every stored entry, including ones dials() would filter out, so
        // those URLs cannot be added again either.
        val existing = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("u") }.toMutableSet()
        for (l in list) {
            if (existing.add(l.url)) {
                arr.put(JSONObject().put("t", l.title.take(40)).put("u", l.url)); n++
            }
        }
        c.put("dials", arr)
        config = c.toString()
        return n
    }
}
