package dev.hockey.test

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HockeyTest {
    private val pages = mapOf(
        "/direct" to """<script>player.load("https://cdn.tv/live/1.m3u8?token=a");</script>""",
        "/escaped" to """{"file":"https:\/\/cdn.tv\/live\/2.m3u8"}""",
        "/outer" to """<iframe src="/inner"></iframe>""",
        "/inner" to """<iframe src="/direct"></iframe>""",
        "/loop" to """<iframe src="/loop"></iframe>""",
        "/empty" to "<p>Offline</p>",
    )
    private val referers = mutableListOf<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            referers += exchange.requestHeaders.getFirst("Referer")
            val body = pages[exchange.requestURI.path]?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 503 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun listingReadsEachGameWithItsFeedLinks() {
        val html = """<table><tr class="game"><td class="time">23:00</td><td class="league">NHL</td><td class="region">USA</td>
            <td class="match">Boston Bruins - Tampa Bay Lightning</td><td><a class="feed" href="/watch/1" data-provider="TSN" data-quality="720p">Link 1</a>
            <a class="feed" href="//cdn.tv/a.m3u8">Link 2</a></td></tr><tr class="game"><td class="league">KHL</td></tr></table>"""
        val game = Hockey.games(html).single()
        assertEquals(listOf("NHL", "USA", "Boston Bruins - Tampa Bay Lightning", "23:00"), listOf(game.league, game.region, game.title, game.utcTime))
        assertEquals(Source("Link 1", "TSN", "720p", "https://onhockey.tv/watch/1", FeedCatalog.ONHOCKEY, Hockey.LISTING), game.sources[0])
        assertEquals("https://cdn.tv/a.m3u8", game.sources[1].url)
        assertTrue(Hockey.media(game.sources[1].url))
        assertTrue(Hockey.media("https://cdn.tv/x.MPD?t=1"))
        assertFalse(Hockey.media("https://cdn.tv/x.m3u8.html"))
    }

    @Test
    fun resolveFindsTheMediaUrlInThePageOrBehindItsIframes() {
        assertEquals(Playback("https://cdn.tv/live/1.m3u8?token=a", "$base/direct"), Hockey.resolve("$base/direct", "https://list/"))
        assertEquals("https://list/", referers.last())
        assertEquals(Playback("https://cdn.tv/live/2.m3u8", "$base/escaped"), Hockey.resolve("$base/escaped", "https://list/"))
        assertEquals(Playback("https://cdn.tv/live/1.m3u8?token=a", "$base/direct"), Hockey.resolve("$base/outer", "https://list/"))
        assertEquals(Playback("https://cdn.tv/x.m3u8", "https://list/"), Hockey.resolve("https://cdn.tv/x.m3u8", "https://list/"))
        for (page in listOf("/empty", "/loop", "/gone")) {
            assertTrue(page, runCatching { Hockey.resolve("$base$page", "https://list/") }.isFailure)
        }
    }
}
