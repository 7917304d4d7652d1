package de.pelrabex.browser

import java.io.File
import java.net.URL

/**
 * EasyList-ধাঁচের ফিল্টার-লিস্ট দিয়ে ad/tracker ঠেকাবার মোটর: নেটওয়ার্ক-ব্লক
 * (blocks(URL, host, type, firstParty)) আর host-ভিত্তিক cosmetic CSS selector (cssFor)।
 */
class AdFilter {
    class Opts(val tp: Boolean?, val types: Set<String>?, val not: Set<String>, val dom: Set<String>?, val ndom: Set<String>?)
    class Rule(val rx: Regex?, val o: Opts?)

    val hosts = HashMap<String, MutableList<Rule>>()   // block host → rules
    val exHosts = HashMap<String, MutableList<Rule>>() // @@ host → rules
    val tok = HashMap<String, MutableList<Rule>>()     // block token → rules
    val exTok = HashMap<String, MutableList<Rule>>()
    val cos = HashMap<String, MutableList<String>>()   // host → cosmetic CSS selectors
    val gen = ArrayList<String>()                      // ##sel (সব সাইটে)
    var n = 0

    private fun opts(s: String): Opts? {
        var tp: Boolean? = null; var dom: Set<String>? = null; var ndom: Set<String>? = null
        val types = HashSet<String>(); val not = HashSet<String>()
        for (t0 in s.split(',')) {
            val t = t0.trim().lowercase(); if (t.isEmpty()) continue
            if (t == "important" || t == "match-case" || t == "all") continue
            var neg = false; var tt = t
            if (tt.startsWith("~")) { neg = true; tt = tt.substring(1) }
            val name = tt.substringBefore('=')
            when {
                tt == "third-party" || tt == "3p" -> tp = !neg
                tt == "first-party" || tt == "1p" -> tp = neg
                name in SKIP -> return null
                name == "domain" || name == "from" -> {
                    val parts = tt.substringAfter('=').split('|').filter { it.isNotEmpty() }
                    val pos = parts.filter { !it.startsWith("~") }.toSet()
                    val negs = parts.filter { it.startsWith("~") }.map { it.substring(1) }.toSet()
                    dom = pos.ifEmpty { null }
                    ndom = negs.ifEmpty { null }
                }
                tt in TYPES || tt == "xhr" || tt == "frame" || tt == "css" -> {
                    val ty = when (tt) { "css" -> "stylesheet"; "frame" -> "subdocument"; "xhr" -> "xmlhttprequest"; else -> tt }
                    if (neg) not.add(ty) else types.add(ty)
                }
                else -> return null // অজানা অপশন → ঝুঁকি নেব না
            }
        }
        if (tp == null && dom == null && ndom == null && types.isEmpty() && not.isEmpty()) return Opts(null, null, emptySet(), null, null)
        return Opts(tp, if (types.isEmpty()) null else types, not, dom, ndom)
    }

    private fun ok(o: Opts?, type: String, third: Boolean, firstParty: String): Boolean {
        if (o == null) return true
        if (o.tp != null && o.tp != third) return false
        if (o.types != null && type !in o.types) return false
        if (type in o.not) return false
        if (o.dom != null || o.ndom != null) {
            // ডোমেইন-অপশন: ফার্স্ট-পার্টি host বা তার যে কোনো parent ডোমেইন মেলালেই চলবে।
            var pos = o.dom == null; var neg = false
            var h = firstParty
            while (h.isNotEmpty()) {
                if (o.dom != null && h in o.dom) pos = true
                if (o.ndom != null && h in o.ndom) neg = true
                h = h.substringAfter('.', "")
            }
            if (!pos || neg) return false
        }
        return true
    }

    private fun match(hs: Map<String, List<Rule>>, tk: Map<String, List<Rule>>, url: String, host: String, toks: Set<String>, type: String, third: Boolean, fp: String): Boolean {
        var h = host
        while (h.isNotEmpty()) {
            hs[h]?.forEach { r -> if ((r.rx == null || r.rx.containsMatchIn(url)) && ok(r.o, type, third, fp)) return true }
            h = h.substringAfter('.', "")
        }
        for (t in toks) tk[t]?.forEach { r -> if (r.rx!!.containsMatchIn(url) && ok(r.o, type, third, fp)) return true }
        return false
    }

    /** এই url-এ ব্লক করতে হবে কি (এবং কোনো ex-rule হোয়াইটলিস্ট করছে কি)। */
    fun blocks(url0: String, host0: String, type: String, fp0: String): Boolean {
        val url = url0.lowercase(); val host = host0.lowercase(); val fp = fp0.lowercase()
        val third = baseDomain(host) != baseDomain(fp)
        val toks = TOKEN.findAll(url).map { it.value }.toSet()
        if (!match(hosts, tok, url, host, toks, type, third, fp)) return false
        return !match(exHosts, exTok, url, host, toks, type, third, fp)
    }

    /** এই host-এর জন্য cosmetic selector-গুলো (host + তার parents)। */
    fun cssFor(host0: String): List<String> {
        val host = host0.lowercase(); val out = ArrayList<String>()
        var h = host
        while (h.isNotEmpty()) { cos[h]?.let { out.addAll(it) }; h = h.substringAfter('.', "") }
        return out
    }

    fun addLine(l0: String) {
        val l = l0.trim(); if (l.isEmpty() || l[0] == '!' || l[0] == '[') return
        if (l.contains("#@#") || l.contains("#?#") || l.contains("#\$#") || l.contains("##^") || l.contains("#%#")) return
        if (l.contains("##")) {
            val dom = l.substringBefore("##"); val sel = l.substringAfter("##")
            if (dom.isEmpty()) { if (GEN_SEL.matches(sel)) gen.add(sel); return }
            // :has-text/:xpath/:style-এর মতো extended selector বাদ।
            if (sel.isEmpty() || sel.contains("+js(") || sel.contains(":has-text") || sel.contains(":xpath") || sel.contains(":style")) return
            for (d in dom.split(',')) { if (d.isEmpty() || d.startsWith("~") || d.contains('*')) continue; cos.getOrPut(d.lowercase()) { ArrayList() }.add(sel) }
            return
        }
        var line = l; var ex = false
        if (line.startsWith("@@")) { ex = true; line = line.substring(2) }
        var o: Opts? = null
        if (line.contains('$') && !line.startsWith("/")) {
            o = opts(line.substringAfterLast('$')) ?: return
            line = line.substringBeforeLast('$')
            if (o.tp == null && o.types == null && o.not.isEmpty() && o.dom == null && o.ndom == null) o = null
        } else if (line.contains('$')) { return }
        if (line.isEmpty() || line == "*" || line == "|" || line == "||") return
        if (line.startsWith("/") && line.endsWith("/") && line.length > 2) return // /regex/ রুল — ঝুঁকি নেব না
        val hMap = if (ex) exHosts else hosts; val tkMap = if (ex) exTok else tok
        if (line.startsWith("||")) {
            val rest = line.substring(2).lowercase()
            val hm = HOST_PART.find(rest)
            if (hm != null && hm.groupValues[1].contains('.')) {
                val host = hm.groupValues[1].trim('.')
                val tail = hm.groupValues[2]
                val rx = if (tail in setOf("", "^", "^|", "|")) null
                else runCatching { Regex("^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?" + Regex.escape(host) + patRegex(tail)) }.getOrNull() ?: return
                hMap.getOrPut(host) { ArrayList() }.add(Rule(rx, o)); n++; return
            }
        }
        val lc = line.lowercase()
        var best = ""
        for (m in TOKEN.findAll(lc)) {
            val s = m.range.first; val e = m.range.last + 1
            if (s == 0 || e >= lc.length) continue
            if (lc[s - 1] == '*' || lc[e] == '*') continue
            if (m.value in setOf("http", "https", "www", "")) continue
            if (m.value.length > best.length) best = m.value
        }
        if (best.isEmpty()) return
        val rx = runCatching { Regex(patRegex(lc)) }.getOrNull() ?: return
        tkMap.getOrPut(best) { ArrayList() }.add(Rule(rx, o)); n++
    }

    companion object {
        val LISTS = listOf(
            Triple("easylist", "EasyList – reklame / Werbung", "https://easylist.to/easylist/easylist.txt"),
            Triple("easylistgermany", "EasyList Germany", "https://easylist.to/easylistgermany/easylistgermany.txt"),
            Triple("easyprivacy", "EasyPrivacy – praćenje / Tracking", "https://easylist.to/easylist/easyprivacy.txt"),
            Triple("fanboy-annoyance", "Fanboy Annoyances – iskačući prozori", "https://easylist.to/easylist/fanboy-annoyance.txt"),
        )
        val DEFAULT_ON = setOf("easylist", "easylistgermany", "easyprivacy")
        private val TYPES = setOf("script", "image", "stylesheet", "xmlhttprequest", "subdocument",
            "media", "font", "ping", "object", "other", "websocket")
        private val SKIP = setOf("", "redirect", "redirect-rule", "removeparam", "rewrite", "header",
            "replace", "permissions", "urltransform", "popup", "document", "doc", "elemhide",
            "generichide", "genericblock", "specifichide", "badfilter", "cname")
        private val TOKEN = Regex("[a-z0-9]+")
        private val GEN_SEL = Regex("[.#][A-Za-z0-9_-]+")
        private val HOST_PART = Regex("^([a-z0-9._-]+)(.*)$")

        fun baseDomain(h: String): String {
            val p = h.lowercase().split('.')
            if (p.size >= 3 && p[p.size - 2] in setOf("co", "com", "net", "org", "gov", "edu", "ac") && p.last().length == 2)
                return p.takeLast(3).joinToString(".")
            return p.takeLast(2).joinToString(".")
        }

        fun patRegex(p: String): String {
            val sb = StringBuilder()
            for (c in p) when (c) {
                '*' -> sb.append(".*"); '^' -> sb.append("([^a-z0-9_.%-]|$)")
                else -> sb.append(Regex.escape(c.toString()))
            }
            var s = sb.toString()
            val pipe = Regex.escape("|")
            if (s.startsWith(pipe)) s = "^" + s.substring(pipe.length)
            if (s.endsWith(pipe)) s = s.substring(0, s.length - pipe.length) + "$"
            return s
        }

        @Volatile var active: AdFilter? = null

        /** লিস্ট ডাউনলোড করো (ক্যাশ-ফাইলে), ফলাফল স্ট্রিং। */
        fun update(dir: File, enabled: Set<String>, force: Boolean): String {
            dir.mkdirs(); val result = ArrayList<String>()
            for ((key, name, url) in LISTS) {
                if (key !in enabled) continue
                val f = File(dir, "$key.txt")
                if (!force && f.exists() && System.currentTimeMillis() - f.lastModified() < 4 * 86_400_000L) continue
                try {
                    val c = URL(System.getProperty("adfilter.lists")?.let { it + URL(url).path } ?: url).openConnection()
                    c.connectTimeout = 15000; c.readTimeout = 30000
                    val text = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                    if (!text.take(200).contains("[Adblock") && !text.take(2000).contains("! Title")) throw Exception("format")
                    val tmp = File(dir, "$key.tmp"); tmp.writeText(text)
                    if (!tmp.renameTo(f) && !(f.delete() && tmp.renameTo(f))) { tmp.delete(); throw Exception("rename") }
                    result.add(name.substringBefore(" –") + " ✓")
                } catch (e: Exception) { result.add(name.substringBefore(" –") + " ✗") }
            }
            active = build(dir, enabled)
            return result.joinToString(", ")
        }

        /** ক্যাশড লিস্ট থেকে ফিল্টার বিল্ড করো। */
        fun build(dir: File, enabled: Set<String>): AdFilter? {
            val fl = AdFilter()
            for ((key, _, _) in LISTS) {
                if (key !in enabled) continue
                val f = File(dir, "$key.txt")
                if (f.exists()) f.forEachLine { runCatching { fl.addLine(it) } }
            }
            return if (fl.n > 0) fl else null
        }
    }
}
