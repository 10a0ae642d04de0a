/*
 * Checks SportsurgeData's three steps on inline HTML. events parses listing rows into events,
 * attach pairs NHL Games with those events, and sources reads the stream rows of a single event
 * page. row builds one listing anchor with a category, team-name spans, a data-timestamp and a
 * watch-pill count. team, game and event build the model objects that attach compares.
 */
package dev.hockey.test

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SportsurgeDataTest {
    /**
     * Defaults give each row a numeric timestamp and a pill count of 7.
     */
    private fun row(category: String, href: String, vararg teams: String, time: String = "1797548400", pill: String = "7") =
        """<a class="match-row" href="$href"><span class="match-row-category">$category</span>${teams.joinToString("") { "<span class=\"match-row-team-name\">$it</span>" }}
           <span data-timestamp="$time"></span><span class="watch-pill">$pill</span></a>"""

    @Test
    fun eventsKeepWellFormedHockeyRowsOnTheirOwnHost() {
        // The rows cover a repeated href, a single team, another sport, another host, a path not
        // starting with watch, a non-numeric timestamp and a non-numeric pill.
        val html = row("Hockey", "/watch-a-vs-b-1", "Boston Bruins", "Tampa Bay Lightning") +
            row("hockey", "/watch-a-vs-b-1", "Boston Bruins", "Tampa Bay Lightning") +
            row("HOCKEY", "/watch-c-2", "Only One") + row("Basketball", "/watch-d-3", "A", "B") +
            row("Hockey", "https://elsewhere.net/watch-e-4", "A", "B") + row("Hockey", "/stream-f-5", "A", "B") +
            row("Hockey", "/watch-g-6", "C", "D", time = "soon") + row("Hockey", "/watch-h-7", "E", "F", pill = "Live")
        val events = SportsurgeData.events(html)
        // Only the first and last rows survive, with relative hrefs resolved against the site
        // host.
        assertEquals(listOf("https://v2.sportsurge.net/watch-a-vs-b-1", "https://v2.sportsurge.net/watch-h-7"), events.map { it.url })
        // The two team names are joined with " - ", the timestamp is read in epoch seconds and the
        // pill gives the count.
        assertEquals(SportsurgeEvent("Boston Bruins - Tampa Bay Lightning", Instant.ofEpochSecond(1797548400), events[0].url, 7), events[0])
        // A pill reading "Live" gives a count of 0 and does not drop the row.
        assertEquals(0, events[1].count)
    }

    /**
     * The only alias is the canonical name, and there is no brand.
     */
    private fun team(code: String, name: String) = NhlTeam(code, name, setOf(NhlData.canonical(name)), null)
    private val boston = team("BOS", "Boston Bruins")
    private val tampa = team("TBL", "Tampa Bay Lightning")
    private val start = "2026-12-17T23:00:00Z"
    private val game = Game("NHL", "", "x", "23:00", emptyList(), NhlMatchup(boston, tampa, NhlFixture(1, "BOS", "TBL", start, "")))
    /**
     * By default the URL is built from the title, so events with different titles get different
     * URLs.
     */
    private fun event(title: String, at: String = start, url: String = "https://v2.sportsurge.net/watch-$title") = SportsurgeEvent(title, Instant.parse(at), url, 0)

    @Test
    fun attachMatchesBothTeamsInEitherOrderAtTheExactStartAndOnlyOnce() {
        // Teams listed in reverse order still match.
        assertEquals("Tampa Bay Lightning - Boston Bruins", SportsurgeData.attach(listOf(game), listOf(event("Tampa Bay Lightning - Boston Bruins"))).single().sportsurge?.title)
        // Five minutes off the fixture's start gives no match.
        assertNull(SportsurgeData.attach(listOf(game), listOf(event("Boston Bruins - Tampa Bay Lightning", "2026-12-17T23:05:00Z"))).single().sportsurge)
        assertNull(SportsurgeData.attach(listOf(game), listOf(event("Boston Bruins - Seattle Kraken"))).single().sportsurge)
        val twice = listOf(event("Boston Bruins - Tampa Bay Lightning"), event("Boston Bruins - Tampa Bay Lightning", url = "https://v2.sportsurge.net/watch-2"))
        // Two matching events for one game leave it with no event.
        assertNull(SportsurgeData.attach(listOf(game), twice).single().sportsurge)
    }

    @Test
    fun sourcesComeFromOutsideSitesWithTheirQualityAndTheEventAsReferer() {
        val page = "https://v2.sportsurge.net/watch-a-vs-b-1"
        // Items: an outside host with a channel and four specs, a link back to the same event, a
        // blank site name, and a protocol-relative repeat of the first URL.
        val html = """<div class="stream-item" data-href="https://host.tv/live/1"><span class="stream-row-site-name">Host</span>
              <span class="stream-row-channel">TSN</span><span class="stream-row-spec">English</span><span class="stream-row-spec">x</span>
              <span class="stream-row-spec">y</span><span class="stream-row-spec">HD</span></div>
            <div class="stream-item" data-href="/watch-a-vs-b-1?x"><span class="stream-row-site-name">Self</span></div>
            <div class="stream-item" data-href="https://other.tv/1"><span class="stream-row-site-name"> </span></div>
            <div class="stream-item" data-href="//host.tv/live/1"><span class="stream-row-site-name">Again</span></div>"""
        // The quality reads "HD · English", leaving out the x and y specs, and the event page is
        // the referer.
        assertEquals(listOf(Source("Host", "TSN", "HD · English", "https://host.tv/live/1", FeedCatalog.SPORTSURGE, page)), SportsurgeData.sources(html, page))
    }
}
