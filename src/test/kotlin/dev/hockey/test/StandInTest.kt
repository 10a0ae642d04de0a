/*
 * Runs the app's own data classes under Robolectric against the stubs/ server that the README's
 * test command starts. It covers NhlRepository's list for today, SportsurgeData's listing and
 * event pages, Hockey.resolve on each listing source, and AppUpdates.check, and asserts the counts
 * and values that server serves.
 */
package dev.hockey.test

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's own code against the stubs/ stand-in, which the README's test command starts. */
@RunWith(RobolectricTestRunner::class)
class StandInTest {
    @Test
    fun todayMatchesTheListingWithRecordsRanksAndLogos() {
        val repository = NhlRepository(RuntimeEnvironment.getApplication())
        val games = repository.today(FeedPolicy.nhl(Hockey.listing()))
        assertEquals(3, games.size)
        // The second team of the first game, which must be present.
        val home = games[0].matchup!!.second!!
        assertEquals("Harbor City Herons", home.name)
        assertEquals("4–0–0", home.record?.text)
        assertEquals(1, home.leagueRank)
        assertNotNull(home.powerRank)
        assertNotNull(repository.logo(home))
        assertEquals(3, games[0].sources.size)
        // Compares exact classes, so a subclass of ClubStats would fail.
        assertEquals(ClubStats::class, repository.club(home)?.let { it::class })
    }

    @Test
    fun sportsurgeListsTodaysEventsAndTheirSources() {
        // Listing fetched with SportsurgeData.HOME as the referer.
        val events = SportsurgeData.events(Hockey.fetch(SportsurgeData.NHL, SportsurgeData.HOME))
        assertEquals(3, events.size)
        val sources = SportsurgeData.sources(Hockey.fetch(events[0].url, SportsurgeData.HOME), events[0].url)
        assertEquals(listOf("streamfree.live"), sources.map { java.net.URI(it.url).host })
    }

    @Test
    fun resolveTurnsEachWorkingPageIntoAPlaylistAndFailsOnTheFailingHost() {
        val sources = Hockey.listing().first().sources
        // The first source is the failing host, which is checked separately below.
        for (source in sources.drop(1)) {
            val playback = Hockey.resolve(source.url, source.referer)
            // Each resolved playback is fetched with its own referer, headers and user agent, and
            // must be an HLS playlist.
            assertTrue(Hockey.fetch(playback.url, playback.referer, playback.headers, playback.userAgent).startsWith("#EXTM3U"))
        }
        assertTrue(runCatching { Hockey.resolve(sources[0].url, sources[0].referer) }.isFailure)
    }

    @Test
    fun updateCheckReportsTheServedRelease() {
        val updates = AppUpdates(RuntimeEnvironment.getApplication(), BuildConfig.UPDATE_MANIFEST_URL)
        // check runs in the background, so the loop idles the main looper until busy clears or 20
        // seconds pass.
        updates.check()
        val deadline = System.currentTimeMillis() + 20_000
        while (updates.busy && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals("0.3.0", updates.available?.versionName)
        assertEquals("Version 0.3.0 is available.", updates.message)
    }
}
