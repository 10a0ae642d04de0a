/*
 * Parses Gson JSON feeds into team branding, standings and weekly fixtures, then links free-form
 * game titles to those teams. The map from brands() feeds standings(), which also adds teams known
 * only from branding and assigns power ranks. The lists from standings() and fixtures() feed
 * match() and todayGames(). Teams are keyed by the three-letter code from abbrev(), and names are
 * compared only after canonical() has run on both sides.
 */
package dev.hockey.test

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object NhlData {
    /**
     * Decomposes accents with NFD, strips the combining marks, lowercases, turns each run of
     * characters outside a-z0-9 into one space, then trims; for example "Montréal" becomes
     * "montreal" and "St. Louis" becomes "st louis".
     */
    fun canonical(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    /**
     * Two-letter and long codes map to the three-letter form; any other value is only uppercased,
     * so "tor" gives "TOR".
     */
    fun abbrev(value: String): String = when (value.uppercase()) {
        "LA" -> "LAK"
        "NJ" -> "NJD"
        "SJ" -> "SJS"
        "TB" -> "TBL"
        "UTAH" -> "UTA"
        else -> value.uppercase()
    }

    /**
     * A value that is a JSON object yields its "default" member; an absent or JSON-null key gives
     * null.
     */
    private fun JsonObject.string(key: String): String? =
        get(key)?.takeUnless { it.isJsonNull }?.let {
            if (it.isJsonObject) it.asJsonObject["default"]?.asString else it.asString
        }

    /**
     * asInt throws on a non-numeric value; callers wrap their parsing in runCatching, so such an
     * entry is dropped.
     */
    private fun JsonObject.number(key: String): Int? =
        get(key)?.takeUnless { it.isJsonNull }?.asInt

    /**
     * A missing step on the sports[0].leagues[0].teams path throws to the caller, while a team
     * lacking abbreviation or displayName is skipped; on a duplicate code associateBy keeps the
     * last team.
     */
    fun brands(json: String): Map<String, TeamBrand> =
        JsonParser.parseString(json)
            .asJsonObject["sports"]
            .asJsonArray[0]
            .asJsonObject["leagues"]
            .asJsonArray[0]
            .asJsonObject["teams"]
            .asJsonArray
            .mapNotNull { element ->
                runCatching {
                    val team = element.asJsonObject["team"].asJsonObject
                    val logos = (team["logos"]?.asJsonArray ?: JsonArray()).map { it.asJsonObject }
                    // Prefers a 500-wide logo tagged "dark", then any 500-wide logo, else leaves
                    // the logo null.
                    val logo = logos.firstOrNull {
                        it.getAsJsonArray("rel")?.any { rel -> rel.asString == "dark" } == true &&
                            it.number("width") == 500
                    } ?: logos.firstOrNull { it.number("width") == 500 }
                    TeamBrand(
                        abbrev = team.string("abbreviation")!!.let(::abbrev),
                        name = team.string("displayName")!!,
                        location = team.string("location").orEmpty(),
                        logo = logo?.string("href"),
                        primary = team.string("color"),
                        secondary = team.string("alternateColor")
                    )
                }.getOrNull()
            }
            .associateBy { it.abbrev }

    /**
     * A null json yields no standings teams, so the result is built from branding alone.
     */
    fun standings(json: String?, brands: Map<String, TeamBrand>): List<NhlTeam> {
        val teams = json?.let { JsonParser.parseString(it).asJsonObject["standings"].asJsonArray }
            ?.mapNotNull { element ->
                runCatching {
                    val item = element.asJsonObject
                    // The !! here and on teamName throw inside runCatching, which drops standings
                    // entries missing either field.
                    val abbrevValue = item.string("teamAbbrev")!!.let(::abbrev)
                    // setOfNotNull discards absent names. Aliases are stored canonicalized,
                    // because match() compares canonicalized title parts against them.
                    val aliases = setOfNotNull(
                        item.string("teamName"),
                        abbrevValue,
                        item.string("placeName"),
                        item.string("teamCommonName"),
                        brands[abbrevValue]?.name,
                        brands[abbrevValue]?.location
                    ) + extraAliases(abbrevValue)
                    NhlTeam(
                        abbrev = abbrevValue,
                        name = item.string("teamName")!!,
                        aliases = aliases.map(::canonical).toSet(),
                        brand = brands[abbrevValue],
                        record = run {
                            // A record is built only when all three counts are present; a partial
                            // record stays null and keeps the team out of the power ranking.
                            val wins = item.number("wins")
                            val losses = item.number("losses")
                            val otLosses = item.number("otLosses")
                            if (wins != null && losses != null && otLosses != null) {
                                TeamRecord(wins, losses, otLosses)
                            } else {
                                null
                            }
                        },
                        recent = run {
                            val wins = item.number("l10Wins")
                            val losses = item.number("l10Losses")
                            val otLosses = item.number("l10OtLosses")
                            if (wins != null && losses != null && otLosses != null) {
                                TeamRecord(wins, losses, otLosses)
                            } else {
                                null
                            }
                        },
                        gamesPlayed = item.number("gamesPlayed") ?: 0,
                        recentGames = item.number("l10GamesPlayed") ?: 0,
                        points = item.number("points") ?: 0,
                        recentPoints = item.number("l10Points") ?: 0,
                        goalDifferential = item.number("goalDifferential") ?: 0,
                        leagueRank = item.number("leagueSequence")?.takeIf { it > 0 },
                        season = item.number("seasonId"),
                        statsDate = item.string("date"),
                        division = item.string("divisionName")?.takeIf { it.isNotBlank() },
                        divisionRank = item.number("divisionSequence")?.takeIf { it in 1..8 },
                        conference = item.string("conferenceName")?.takeIf { it.isNotBlank() },
                        wildcardRank = item.number("wildcardSequence")?.takeIf { it >= 0 }
                    )
                }.getOrNull()
            }
            .orEmpty()
        // Teams known only from branding data, without a standings entry
        val fallbackTeams = brands.values
            .filter { brand -> teams.none { it.abbrev == brand.abbrev } }
            .map { brand ->
                val aliases = setOf(brand.name, brand.location, brand.abbrev) +
                    extraAliases(brand.abbrev)
                // Only code, name, aliases and brand are passed, so the remaining fields keep
                // NhlTeam's defaults.
                NhlTeam(
                    brand.abbrev,
                    brand.name,
                    aliases.map(::canonical).toSet(),
                    brand
                )
            }
        // Standings teams come first, then teams from branding alone.
        val combined = teams + fallbackTeams
        // Only teams with a power score, a record and a recent record are ranked. Ties break on
        // goal differential per game, then league rank with a missing rank placed last, then code.
        val sorted = combined
            .filter { it.powerScore != null && it.record != null && it.recent != null }
            .sortedWith(
                compareByDescending<NhlTeam> { it.powerScore }
                    .thenByDescending {
                        // The division is done in Double, so zero games played gives NaN or
                        // Infinity instead of throwing.
                        it.goalDifferential.toDouble() / it.gamesPlayed
                    }
                    .thenBy { it.leagueRank ?: Int.MAX_VALUE }
                    .thenBy { it.abbrev }
            )
        // Ranks start at 1, so the third team in sorted order gets rank 3.
        val ranks = sorted.mapIndexed { index, team -> team.abbrev to index + 1 }.toMap()
        // Order is unchanged, and teams left out of the sort get a null powerRank.
        return combined.map { it.copy(powerRank = ranks[it.abbrev]) }
    }

    /**
     * Adds alternate names for a few codes so that more title spellings resolve to a team.
     */
    private fun extraAliases(code: String): Set<String> = when (code) {
        "LAK" -> setOf("LA Kings", "Los Angeles")
        "NYI" -> setOf("NY Islanders", "New York Islanders")
        "NYR" -> setOf("NY Rangers", "New York Rangers")
        "UTA" -> setOf("Utah", "Utah Mammoth", "Utah Hockey Club")
        else -> emptySet()
    }

    /**
     * A missing gameWeek or games array throws; a game missing its id, a team code or its start
     * time is dropped.
     */
    fun fixtures(json: String): List<NhlFixture> =
        JsonParser.parseString(json).asJsonObject["gameWeek"]
            .asJsonArray
            .flatMap { day ->
                day.asJsonObject["games"].asJsonArray.mapNotNull { element ->
                    runCatching {
                        val game = element.asJsonObject
                        val away = game["awayTeam"].asJsonObject
                        val home = game["homeTeam"].asJsonObject
                        NhlFixture(
                            id = game["id"].asLong,
                            away = away.string("abbrev")!!.let(::abbrev),
                            home = home.string("abbrev")!!.let(::abbrev),
                            start = game.string("startTimeUTC")!!,
                            venue = game.string("venue").orEmpty()
                        )
                    }.getOrNull()
                }
            }

    fun match(game: Game, teams: List<NhlTeam>, fixtures: List<NhlFixture>): NhlMatchup? {
        // Splits at the first " - " only, so "A - B - C" gives away "A" and home "B - C".
        val titleParts = game.title.split(" - ", limit = 2)
        if (titleParts.size != 2) {
            return null
        }
        // singleOrNull gives null when no team or more than one team has the alias, so an
        // ambiguous name matches nothing.
        val away = teams.singleOrNull { it.aliases.contains(canonical(titleParts[0])) }
        val home = teams.singleOrNull { it.aliases.contains(canonical(titleParts[1])) }
        // A matchup is still returned when only one side resolves, but its fixture is then null.
        if (away == null && home == null) {
            return null
        }
        val fixture = if (away != null && home != null) {
            // The fixture must have both codes in either home/away order, and its start formatted
            // as UTC HH:mm must equal game.utcTime. An unparseable start counts as no match, and
            // several matches give null.
            fixtures.singleOrNull { fixture ->
                setOf(fixture.away, fixture.home) == setOf(away.abbrev, home.abbrev) &&
                    runCatching {
                        DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC).format(
                            Instant.parse(fixture.start)
                        ) == game.utcTime
                    }.getOrDefault(false)
            }
        } else {
            null
        }
        return NhlMatchup(away, home, fixture)
    }

    fun todayGames(
        feeds: List<Game>,
        teams: List<NhlTeam>,
        fixtures: List<NhlFixture>,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault()
    ): List<Game> {
        // Fixture dates are converted with the same zone, so "today" follows that zone and not
        // UTC.
        val today = now.atZone(zone).toLocalDate()
        // Each feed game is paired with the id of its matched fixture, or with null when it has
        // none.
        val withIds = feeds.map { game ->
            game to match(game, teams, fixtures)?.fixture?.id
        }
        // Fixtures are sorted by the raw start string. Here Instant.parse is not caught, so one
        // malformed start throws from this method.
        return fixtures
            .filter { Instant.parse(it.start).atZone(zone).toLocalDate() == today }
            .sortedBy { it.start }
            .map { fixture ->
                val away = teams.firstOrNull { it.abbrev == fixture.away }
                val home = teams.firstOrNull { it.abbrev == fixture.home }
                // Builds one game per fixture of the day, naming teams by their name or else by
                // the fixture code. Its sources come from every feed game matched to that fixture,
                // with duplicate urls removed and the first kept, and feed games matched to no
                // fixture today are left out.
                Game(
                    league = "NHL",
                    region = "",
                    title = "${away?.name ?: fixture.away} - ${home?.name ?: fixture.home}",
                    utcTime = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC)
                        .format(Instant.parse(fixture.start)),
                    sources = withIds.filter { it.second == fixture.id }
                        .flatMap { it.first.sources }
                        .distinctBy { it.url },
                    matchup = NhlMatchup(away, home, fixture)
                )
            }
    }
}
