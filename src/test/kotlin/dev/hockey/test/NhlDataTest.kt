/*
 * Checks NhlData on inline JSON: brands read from the espn team list, standings joined with those
 * brands, fixtures read from a schedule, and the matching of feed Game titles to teams and
 * fixtures. The shared teams list is built once per test instance from the standings and the
 * brands together, so a team that has only a brand entry also appears in it. The last test runs
 * the whole chain through todayGames with a fixed instant and the UTC zone.
 */
package dev.hockey.test

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NhlDataTest {
    /**
     * TB has two 500-wide logos, one marked dark; BOS has one 100-wide dark logo; SEA has no
     * logos; the last team has no abbreviation.
     */
    private val espn = """{"sports":[{"leagues":[{"teams":[
        {"team":{"abbreviation":"TB","displayName":"Tampa Bay Lightning","location":"Tampa Bay","color":"002868","alternateColor":"ffffff","logos":[
            {"href":"https://a.espncdn.com/light.png","width":500,"rel":["full","default"]},
            {"href":"https://a.espncdn.com/dark.png","width":500,"rel":["full","dark"]}]}},
        {"team":{"abbreviation":"BOS","displayName":"Boston Bruins","location":"Boston","logos":[{"href":"https://a.espncdn.com/s.png","width":100,"rel":["dark"]}]}},
        {"team":{"abbreviation":"SEA","displayName":"Seattle Kraken","location":"Seattle"}},
        {"team":{"displayName":"No Code"}}]}]}]}"""

    /**
     * When recent is null, l10Wins becomes JSON null and l10GamesPlayed 0; losses are always 1 and
     * OT losses 0, so the record reads wins–1–0.
     */
    private fun row(code: String, name: String, wins: Int, points: Int, games: Int, recent: Int?, l10Points: Int = 0, diff: Int = 0) = """
        {"teamAbbrev":{"default":"$code"},"teamName":{"default":"$name"},"wins":$wins,"losses":1,"otLosses":0,
         "l10Wins":${recent ?: "null"},"l10Losses":0,"l10OtLosses":0,"gamesPlayed":$games,"l10GamesPlayed":${recent ?: 0},
         "points":$points,"l10Points":$l10Points,"goalDifferential":$diff,"leagueSequence":1,"seasonId":20262027,
         "divisionName":"Atlantic","divisionSequence":4,"conferenceName":"Eastern","wildcardSequence":1,"date":"2026-12-17"}"""

    /**
     * BOS and TB both have 10 points, with last-ten points of 6 and 8; MTL has no last-ten record;
     * the last row has no code.
     */
    private val standings = """{"standings":[${row("BOS", "Boston Bruins", 5, 10, 10, 5, 6)},
        ${row("TB", "Tampa Bay Lightning", 5, 10, 10, 5, 8)}, ${row("MTL", "Montréal Canadiens", 9, 18, 10, null)},
        {"teamName":{"default":"No code"}}]}"""

    /**
     * Brands are passed in so that brand-only teams are added to the standings.
     */
    private val teams = NhlData.standings(standings, NhlData.brands(espn))

    @Test
    fun brandsKeyByNormalizedCodeAndPreferTheDark500Logo() {
        val brands = NhlData.brands(espn)
        // TB is keyed as TBL, and the entry without an abbreviation is dropped.
        assertEquals(setOf("TBL", "BOS", "SEA"), brands.keys)
        assertEquals("https://a.espncdn.com/dark.png", brands.getValue("TBL").logo)
        assertEquals("002868", brands.getValue("TBL").primary)
        // The only BOS logo is 100 wide, so no logo is kept.
        assertNull(brands.getValue("BOS").logo)
    }

    @Test
    fun standingsRankByPowerScoreAndKeepUnrankedAndBrandOnlyTeams() {
        val byCode = teams.associateBy { it.abbrev }
        // The list follows the order of the standings rows, with the brand-only SEA last; this is
        // not power-rank order.
        assertEquals(listOf("BOS", "TBL", "MTL", "SEA"), teams.map { it.abbrev })
        // Equal season points: recent form decides. MTL lacks a last-ten record, so it is not ranked.
        assertEquals(1, byCode.getValue("TBL").powerRank)
        assertEquals(2, byCode.getValue("BOS").powerRank)
        assertNull(byCode.getValue("MTL").powerRank)
        assertNull(byCode.getValue("MTL").recent)
        assertEquals("5–1–0", byCode.getValue("BOS").record?.text)
        assertEquals(20262027, byCode.getValue("BOS").season)
        // wildcardSequence 1 gives "Wild Card 1" and divisionSequence 4 gives "4th".
        assertEquals("Wild Card 1", byCode.getValue("BOS").playoffPosition)
        assertEquals("4th", byCode.getValue("BOS").divisionPosition)
        // Aliases are the canonical full name, the lowercased code and the location.
        assertEquals(setOf("tampa bay lightning", "tbl", "tampa bay"), byCode.getValue("TBL").aliases)
        assertEquals(setOf("seattle kraken", "seattle", "sea"), byCode.getValue("SEA").aliases)
        // Accents are stripped, the double space collapses, punctuation is dropped and the text is
        // lowercased.
        assertEquals("montreal canadiens", NhlData.canonical("Montréal  Canadiens!"))
    }

    /**
     * Game 3 has no id, start time or home team and must be skipped.
     */
    private val schedule = """{"gameWeek":[{"games":[
        {"id":1,"startTimeUTC":"2026-12-17T23:00:00Z","venue":{"default":"Garden"},"awayTeam":{"abbrev":"TB"},"homeTeam":{"abbrev":"BOS"}},
        {"id":2,"startTimeUTC":"2026-12-18T23:00:00Z","awayTeam":{"abbrev":"BOS"},"homeTeam":{"abbrev":"MTL"}},
        {"id":3,"awayTeam":{"abbrev":"BOS"}}]}]}"""

    @Test
    fun fixturesNormalizeCodesAndSkipBrokenGames() {
        val fixtures = NhlData.fixtures(schedule)
        assertEquals(listOf(1L, 2L), fixtures.map { it.id })
        assertEquals(NhlFixture(1, "TBL", "BOS", "2026-12-17T23:00:00Z", "Garden"), fixtures[0])
    }

    /**
     * Each URL becomes a Source named after itself, in the ONHOCKEY catalog, with Hockey.LISTING
     * as its referer.
     */
    private fun game(title: String, time: String = "23:00", vararg urls: String) =
        Game("NHL", "USA", title, time, urls.map { Source(it, "", "", it, FeedCatalog.ONHOCKEY, Hockey.LISTING) })

    @Test
    fun matchFindsTeamsByAliasInEitherOrderAndTheFixtureByTime() {
        val fixtures = NhlData.fixtures(schedule)
        // "Tampa Bay" matches TBL through its location alias; fixture 1 is found because both
        // teams and the 23:00 time agree.
        val both = NhlData.match(game("Boston Bruins - Tampa Bay"), teams, fixtures)!!
        assertEquals(listOf("BOS", "TBL"), listOf(both.first?.abbrev, both.second?.abbrev))
        assertEquals(1L, both.fixture?.id)
        assertEquals("BOS", both.home?.abbrev)
        // The teams still match at 22:00, but no fixture does.
        assertNull(NhlData.match(game("Boston Bruins - Tampa Bay", "22:00"), teams, fixtures)!!.fixture)
        // A single matched team still gives a matchup, with second left null.
        val one = NhlData.match(game("Boston - Nowhere"), teams, fixtures)!!
        assertNull(one.second)
        assertNull(one.fixture)
        assertNull(NhlData.match(game("Nowhere - Elsewhere"), teams, fixtures))
        // " vs " is not taken as a separator, so no matchup is returned.
        assertNull(NhlData.match(game("Boston Bruins vs Tampa Bay"), teams, fixtures))
    }

    @Test
    fun todayGamesKeepTodaysFixturesWithTheSourcesOfEveryMatchingFeedGame() {
        val feeds = listOf(game("Tampa Bay - Boston", "23:00", "https://a/1", "https://a/2"), game("Boston Bruins - Tampa Bay Lightning", "23:00", "https://a/2", "https://b/3"))
        // Noon UTC on fixture 1's day, so fixture 2, one day later, is left out.
        val today = NhlData.todayGames(feeds, teams, NhlData.fixtures(schedule), Instant.parse("2026-12-17T12:00:00Z"), ZoneOffset.UTC)
        assertEquals(1, today.size)
        // The title is built from full team names, away before home.
        assertEquals("Tampa Bay Lightning - Boston Bruins", today[0].title)
        assertEquals("NHL", today[0].league)
        assertEquals("23:00", today[0].utcTime)
        // Sources from both feed games are merged in order, and the shared URL appears once.
        assertEquals(listOf("https://a/1", "https://a/2", "https://b/3"), today[0].sources.map { it.url })
        assertEquals(1L, today[0].matchup?.fixture?.id)
    }
}
