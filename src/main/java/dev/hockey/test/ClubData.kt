/*
 * Parses a club stats JSON payload into ClubStats and turns standings plus those stats into a
 * fixed list of seven display slides. parse rejects payloads whose season or gameType differ from
 * what it expects, keeps only players with games played, and picks the tied top scorers through
 * leaders. Goalie saves and shots are summed only when every goalie row is consistent. slides
 * accepts null team and club data and falls back to dashes and to loading or unavailable text.
 */
package dev.hockey.test

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale

object ClubData {
    /**
     * Missing and JSON-null fields both read as null.
     */
    private fun number(obj: JsonObject, key: String): Long? = obj.get(key)
        ?.takeIf { !it.isJsonNull }
        ?.asLong

    /**
     * A name may be a plain string or an object of localized text, where only its "default" entry
     * is used, so {"default":"Connor"} gives Connor.
     */
    private fun name(obj: JsonObject, key: String): String? {
        val value = obj.get(key) ?: return null
        if (value.isJsonNull) return null
        return if (value.isJsonObject) value.asJsonObject.get("default")?.asString else value.asString
    }

    fun parse(json: String, season: Int): ClubStats? {
        val root = JsonParser.parseString(json).asJsonObject
        // The payload must match the requested season and have gameType 2; otherwise there are no
        // stats at all.
        if (number(root, "season")?.toInt() != season || number(root, "gameType") != 2L) return null
        val skaters = root.getAsJsonArray("skaters")?.map { it.asJsonObject }.orEmpty()
        val goalies = root.getAsJsonArray("goalies")?.map { it.asJsonObject }.orEmpty()
        // Players with missing or zero gamesPlayed cannot be leaders.
        val gamePlayers = (skaters + goalies).filter { (number(it, "gamesPlayed") ?: 0) > 0L }
        // One goalie with missing counts, negative shots, or saves above shots makes both totals
        // null; the !! below depends on this check.
        val validGoalies = goalies.isNotEmpty() && goalies.all { g ->
            val shots = number(g, "shotsAgainst"); val saves = number(g, "saves")
            shots != null && saves != null && shots >= 0 && saves in 0..shots
        }
        val save = if (validGoalies) goalies.sumOf { number(it, "saves")!! } else null
        val shots = if (validGoalies) goalies.sumOf { number(it, "shotsAgainst")!! } else null
        return ClubStats(season, leaders(gamePlayers, "points"), leaders(gamePlayers, "goals"), save, shots)
    }

    private fun leaders(players: List<JsonObject>, key: String): List<ScoringLeader> {
        // Rows with a value outside 0..Int.MAX_VALUE or a blank name are skipped; values 10, 12,
        // 12 keep both 12s, deduplicated by name and sorted.
        val rows = players.mapNotNull { player ->
            val value = number(player, key)?.takeIf { it in 0..Int.MAX_VALUE }?.toInt() ?: return@mapNotNull null
            val first = name(player, "firstName"); val last = name(player, "lastName")
            ScoringLeader(listOfNotNull(first, last).joinToString(" ").takeIf { it.isNotBlank() } ?: return@mapNotNull null, value)
        }
        val top = rows.maxOfOrNull { it.value } ?: return emptyList()
        return rows.filter { it.value == top }.distinctBy { it.name }.sortedBy { it.name }
    }

    private fun slide(
        loading: Boolean,
        title: String,
        values: List<ScoringLeader>,
        unit: String
    ) = TeamStatSlide(
        title,
        values.firstOrNull()?.let { "${it.value} $unit" } ?: "—",
        values.firstOrNull()?.name?.let {
            // Three tied leaders read as "<first name> +2 tied".
            if (values.size > 1) "$it +${values.size - 1} tied" else it
        }?.takeIf { it.isNotEmpty() } ?: if (loading) "Loading NHL stats…" else "Not available"
    )

    /**
     * Slide order is fixed, and the save line turns 0.915 into ".915".
     */
    fun slides(team: NhlTeam?, club: ClubStats?, loading: Boolean): List<TeamStatSlide> = listOf(
        TeamStatSlide("POWER RANK", team?.powerRank?.let { "#$it" } ?: "—", ""),
        TeamStatSlide("NHL POSITION", team?.leagueRank?.let { "#$it" } ?: "—", "League standings"),
        TeamStatSlide("DIVISION POSITION", team?.takeIf { it.division != null }?.divisionPosition ?: "—", team?.division?.let { "in $it" } ?: "Not available"),
        TeamStatSlide("PLAYOFF POSITION", team?.playoffPosition ?: "—", team?.conference?.let { "Current standings · $it" } ?: "Current standings"),
        slide(loading, "POINTS LEADER", club?.points.orEmpty(), "PTS"),
        slide(loading, "GOALS LEADER", club?.goals.orEmpty(), "G"),
        TeamStatSlide(
            "TEAM SAVE %",
            club?.savePercentage?.let { String.format(Locale.ROOT, "%.3f", it).removePrefix("0") } ?: "—",
            when {
                club?.savePercentage != null -> "All goalies · ${club.shots} shots"
                loading -> "Loading NHL stats…"
                else -> "Not available"
            }
        )
    )
}
