/*
 * Parses Sportsurge listing HTML into hockey events, pairs each game with at most one of those
 * events by start time and team names, and parses an event page into outside stream sources. The
 * output of events feeds attach, while sources runs on a fetched event page and uses its URL both
 * as the base for relative links and as the referer. Any row that fails a check is dropped, and
 * for duplicate URLs the first row is kept.
 */
package dev.hockey.test

import java.net.URI
import java.time.Instant
import org.jsoup.Jsoup

internal object SportsurgeData {

    const val HOME = "https://v2.sportsurge.net/"
    const val NHL = "https://v2.sportsurge.net/watch-hockey-streams/"

    fun events(html: String): List<SportsurgeEvent> {
        val doc = Jsoup.parse(html, HOME)
        return doc.select("a.match-row")
            .mapNotNull { row ->
                val category = row.selectFirst(".match-row-category, .match-row-mobile-category")?.text()
                // A missing category element makes the comparison null, which is not true, so that
                // row is skipped like any non-Hockey category.
                if (category?.equals("Hockey", ignoreCase = true) != true) return@mapNotNull null
                runCatching {
                    val teams = row.select(".match-row-team-name").map { it.text() }
                    // A failed require, a missing timestamp or a bad number throws inside
                    // runCatching, so the row becomes null and is dropped.
                    require(teams.size == 2)
                    val url = Hockey.normalize(row.attr("href"), HOME)
                    // Only links on the same host whose path begins with /watch- are kept.
                    require(URI(url).host == "v2.sportsurge.net" && URI(url).path.startsWith("/watch-"))
                    // Start is read as epoch seconds, and count falls back to 0 when the pill text
                    // is not a whole number.
                    SportsurgeEvent(
                        title = teams.joinToString(" - "),
                        start = Instant.ofEpochSecond(row.selectFirst("[data-timestamp]")!!.attr("data-timestamp").toLong()),
                        url = url,
                        count = row.selectFirst(".watch-pill")?.ownText()?.trim()?.toIntOrNull() ?: 0,
                    )
                }.getOrNull()
            }
            .distinctBy(SportsurgeEvent::url)
    }

    fun attach(games: List<Game>, events: List<SportsurgeEvent>): List<Game> =
        games.map { game ->
            val fixture = game.matchup?.fixture
            val teams = listOfNotNull(game.matchup?.first, game.matchup?.second)
            // A match needs an exact start instant and title halves matching both teams in either
            // order, so "A - B" matches a game listed as B versus A.
            val found = events.filter { event ->
                fixture != null &&
                    event.start == Instant.parse(fixture.start) &&
                    teams.size == 2 &&
                    event.title.split(" - ").let { name ->
                        name.size == 2 && (
                            matches(teams[0], name[0]) && matches(teams[1], name[1]) ||
                                matches(teams[0], name[1]) && matches(teams[1], name[0])
                            )
                    }
            }
            // singleOrNull leaves sportsurge null when no event or more than one event matches.
            game.copy(sportsurge = found.singleOrNull())
        }

    /**
     * The title half matches if its canonical form equals that of the team name or any alias.
     */
    private fun matches(team: NhlTeam, name: String) =
        (team.aliases + team.name).any { NhlData.canonical(it) == NhlData.canonical(name) }

    fun sources(html: String, eventUrl: String): List<Source> =
        Jsoup.parse(html, eventUrl)
            .select(".stream-item[data-href]")
            .mapNotNull { row ->
                runCatching {
                    val url = Hockey.normalize(row.attr("data-href"), eventUrl)
                    val name = row.selectFirst(".stream-row-site-name")?.text().orEmpty()
                    // Rows with a blank site name or a link back to the Sportsurge host are
                    // rejected.
                    require(name.isNotBlank())
                    require(URI(url).host != "v2.sportsurge.net")
                    val specs = row.select(".stream-row-spec").map { it.text() }
                    // Quality joins the fourth spec, then the first, with " · ", skipping
                    // whichever is absent.
                    Source(
                        name = name,
                        provider = row.selectFirst(".stream-row-channel")?.text().orEmpty(),
                        quality = listOfNotNull(specs.getOrNull(3), specs.getOrNull(0)).joinToString(" · "),
                        url = url,
                        catalog = FeedCatalog.SPORTSURGE,
                        referer = eventUrl,
                    )
                }.getOrNull()
            }
            .distinctBy(Source::url)
}
