package dev.hockey.test

import org.junit.Assert.assertEquals
import org.junit.Test

class FeedPolicyTest {
    private fun source(url: String, catalog: FeedCatalog = FeedCatalog.ONHOCKEY) = Source(url, "", "", url, catalog, "")

    @Test
    fun orderedPutsThePreferredCatalogFirstThenRanksHostsAndDropsDuplicates() {
        val sources = listOf(
            source("https://other.tv/a"), source("https://asiria.is/b"), source("https://played.tv/c"),
            source("https://wikisport.info/d"), source("https://cdn.tv/e.m3u8?t=1"), source("https://sport.tv/f", FeedCatalog.SPORTSURGE),
            source("https://other.tv/a"), source("not a url"),
        )
        assertEquals(
            listOf("https://cdn.tv/e.m3u8?t=1", "https://played.tv/c", "https://wikisport.info/d", "https://asiria.is/b", "https://other.tv/a", "not a url", "https://sport.tv/f"),
            FeedPolicy.ordered(sources, setOf("played.tv")).map { it.url }
        )
        assertEquals("https://sport.tv/f", FeedPolicy.ordered(sources, preferred = FeedCatalog.SPORTSURGE).first().url)
    }

    @Test
    fun nhlKeepsOnlyNhlGamesWhateverTheCaseAndSpaces() {
        val games = listOf(" nhl ", "KHL", "NHL").map { Game(it, "", it, "00:00", emptyList()) }
        assertEquals(listOf(" nhl ", "NHL"), FeedPolicy.nhl(games).map { it.league })
    }
}
