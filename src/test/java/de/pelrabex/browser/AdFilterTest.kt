/*
 * Feeds adblock rule lines straight into an AdFilter and checks how blocks, cssFor, gen and
 * baseDomain answer. The checks cover rule anchors, exceptions, options and element-hiding
 * selectors.
 */
package de.pelrabex.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdFilterTest {
    /**
     * Lines are added in the given order through addLine.
     */
    private fun filter(vararg lines: String) = AdFilter().apply { lines.forEach(::addLine) }

    @Test fun blocksWhatTheRulesSayAndExceptionsWin() {
        val f = filter(
            "||ads.example.com^", "@@||ads.example.com/ok/",
            "||track.example.net^\$third-party", "||t2.example.net^\$3p",
            "||img.example.com^\$image", "||cdn.example.com^\$~script", "||api.example.com^\$xhr",
            "||cdn.x.com/promo/\$domain=example.org|~shop.example.org", "/banner/*/img^",
            "/ads[0-9]+/", "||pop.example.com^\$popup", "||odd.example.com^\$unknownoption",
        )
        // The host is cut from the URL text between "://" and the first "/", which is the same
        // value MainActivity passes.
        val b = { url: String, type: String, page: String -> f.blocks(url, url.substringAfter("://").substringBefore('/'), type, page) }
        assertTrue(b("https://ads.example.com/x.js", "script", "news.example.org"))
        assertTrue(b("https://sub.ads.example.com/x.js", "script", "news.example.org"))
        // "||" anchors at a domain-label boundary, so "notads.example.com" does not match
        // "ads.example.com".
        assertFalse(b("https://notads.example.com/x.js", "script", "news.example.org"))
        // The "@@" exception outweighs the blocking rule for the same host.
        assertFalse(b("https://ads.example.com/ok/x.js", "script", "news.example.org"))
        assertTrue(b("https://track.example.net/p", "other", "news.example.org"))
        assertFalse(b("https://track.example.net/p", "other", "www.example.net"))
        assertTrue(b("https://t2.example.net/p", "other", "news.example.org"))
        // $image restricts the rule to that type. $~script, checked next, matches every type
        // except scripts.
        assertTrue(b("https://img.example.com/a.png", "image", "x.org"))
        assertFalse(b("https://img.example.com/a.js", "script", "x.org"))
        assertTrue(b("https://cdn.example.com/a.png", "image", "x.org"))
        assertFalse(b("https://cdn.example.com/a.js", "script", "x.org"))
        // $xhr matches requests of type "xmlhttprequest".
        assertTrue(b("https://api.example.com/q", "xmlhttprequest", "x.org"))
        // The domain= list matches news.example.org through example.org, excludes shop.example.org
        // through "~", and leaves other.com unmatched.
        assertTrue(b("https://cdn.x.com/promo/a.png", "image", "news.example.org"))
        assertFalse(b("https://cdn.x.com/promo/a.png", "image", "shop.example.org"))
        assertFalse(b("https://cdn.x.com/promo/a.png", "image", "other.com"))
        // "^" matches "?" or the end of the URL, but not a letter as in "imgs".
        assertTrue(b("https://x.com/banner/12/img?s=1", "image", "x.com"))
        assertTrue(b("https://x.com/banner/12/img", "image", "x.com"))
        assertFalse(b("https://x.com/banner/12/imgs", "image", "x.com"))
        // A rule written between slashes does not block here, and neither do the $popup or
        // unknown-option rules further down.
        assertFalse(b("https://x.com/ads12/a", "other", "x.com"))
        assertFalse(b("https://pop.example.com/", "other", "x.com"))
        assertFalse(b("https://odd.example.com/", "other", "x.com"))
    }

    @Test fun hidesPerHostAndSimpleGenericSelectors() {
        val f = filter(
            "example.org##.sponsor", "news.example.org##.box", "##.ad-banner", "###promo",
            "##div[id^=\"ad\"]", "example.org##.x:has-text(Ad)", "example.org##^script", "example.org##+js(noop)",
        )
        // Selectors come from every parent domain of the host, here news.example.org and
        // example.org.
        assertEquals(listOf(".box", ".sponsor"), f.cssFor("www.news.example.org"))
        // "###promo" becomes "#promo". The attribute selector, :has-text, "^script" and "+js"
        // lines do not appear in either result.
        assertEquals(listOf(".ad-banner", "#promo"), f.gen)
    }

    @Test fun baseDomainKeepsThreeLabelsUnderCountrySecondLevels() {
        assertEquals("example.co.uk", AdFilter.baseDomain("news.example.co.uk"))
        assertEquals("other.co.uk", AdFilter.baseDomain("ads.other.co.uk"))
        assertEquals("example.com", AdFilter.baseDomain("a.b.example.com"))
    }
}
