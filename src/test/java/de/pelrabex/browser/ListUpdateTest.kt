/*
 * Runs AdFilter.update against a local HTTP server that serves stubs/lists. The list base is
 * pointed at it through the adfilter.lists system property, and the tests check downloads, cache
 * reuse, rejected content and the filter left in AdFilter.active.
 */
package de.pelrabex.browser

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** List download against the stand-in list server: Debian's python3 http.server on stubs/lists. */
class ListUpdateTest {
    companion object {
        lateinit var server: Process
        lateinit var base: String

        @BeforeClass @JvmStatic fun startServer() {
            // Binding port 0 picks a free port, which is released again for the server to take.
            val port = ServerSocket(0).use { it.localPort }
            server = ProcessBuilder("python3", "-m", "http.server", "$port", "--bind", "127.0.0.1", "--directory", "stubs/lists")
                .redirectErrorStream(true).redirectOutput(File("target/list-server.log")).start()
            base = "http://127.0.0.1:$port"
            // Waits at most 100 × 100 ms, about 10 s, for the server to accept a connection.
            for (i in 1..100) if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break else Thread.sleep(100)
        }

        @AfterClass @JvmStatic fun stopServer() {
            // The property is cleared so that later tests in the same JVM do not use this server.
            server.destroy(); System.clearProperty("adfilter.lists")
        }
    }

    @get:Rule val tmp = TemporaryFolder()

    @Test fun downloadsEnabledListsAndActivatesTheFilter() {
        System.setProperty("adfilter.lists", base)
        // The forced update returns each list's display name with ✓ on success, joined by ", ".
        assertEquals("EasyList ✓, EasyPrivacy ✓", AdFilter.update(tmp.root, setOf("easylist", "easyprivacy"), true))
        assertTrue(File(tmp.root, "easyprivacy.txt").exists())
        // Lists outside the enabled set are not fetched.
        assertFalse(File(tmp.root, "easylistgermany.txt").exists())
        assertTrue(AdFilter.active!!.blocks("https://ads.example.com/x.js", "ads.example.com", "script", "news.example.org"))
    }

    @Test fun keepsFreshCacheAndRejectsWhatIsNoList() {
        val cached = File(tmp.root, "easylist.txt").apply { writeText("[Adblock Plus 2.0]\n||old.example.com^\n") }
        System.setProperty("adfilter.lists", base)
        // Without force and with a cached file, update returns "" and leaves the file as is.
        assertEquals("", AdFilter.update(tmp.root, setOf("easylist"), false))
        // Served with "/?", the server returns its directory page, which update rejects with ✗.
        // The old file is kept, and the active filter is still built from it.
        System.setProperty("adfilter.lists", "$base/?") // the server's directory page, not a filter list
        assertEquals("EasyList ✗", AdFilter.update(tmp.root, setOf("easylist"), true))
        assertEquals("[Adblock Plus 2.0]\n||old.example.com^\n", cached.readText())
        assertTrue(AdFilter.active!!.blocks("https://old.example.com/", "old.example.com", "other", "x.org"))
        // With no list files at all, build returns null.
        assertNull(AdFilter.build(tmp.newFolder(), AdFilter.DEFAULT_ON))
    }
}
