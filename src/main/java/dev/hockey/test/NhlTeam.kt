/*
 * Holds one team's identity and optional standings figures, and derives a division ordinal, a
 * playoff-position label and a points-share score from them on each read.
 */
package dev.hockey.test

data class NhlTeam(
    val abbrev: String,
    val name: String,
    val aliases: Set<String>,
    val brand: TeamBrand?,
    val record: TeamRecord? = null,
    val recent: TeamRecord? = null,
    val gamesPlayed: Int = 0,
    val recentGames: Int = 0,
    val points: Int = 0,
    val recentPoints: Int = 0,
    val goalDifferential: Int = 0,
    val leagueRank: Int? = null,
    val powerRank: Int? = null,
    val season: Int? = null,
    val statsDate: String? = null,
    val division: String? = null,
    val divisionRank: Int? = null,
    val conference: String? = null,
    val wildcardRank: Int? = null
) {
    val divisionPosition: String? get() {
        val rank = divisionRank ?: return null
        val suffix = when {
            // Teens take "th": 11 gives 11th and 112 gives 112th, while 21 gives 21st.
            rank % 100 in 11..13 -> "th"
            rank % 10 == 1 -> "st"
            rank % 10 == 2 -> "nd"
            rank % 10 == 3 -> "rd"
            else -> "th"
        }
        return "$rank$suffix"
    }

    val playoffPosition: String? get() {
        // A division rank of 1 to 3 wins whatever the wildcard rank is.
        if (divisionRank != null && divisionRank in 1..3) return "Division spot"
        if (divisionRank != null && divisionRank > 3 && wildcardRank != null && wildcardRank in 1..2) return "Wild Card $wildcardRank"
        if (divisionRank != null && divisionRank > 3 && wildcardRank != null && wildcardRank > 2) return "Outside"
        // Any other mix, such as a missing wildcard rank or a division rank of zero, gives null.
        return null
    }

    // Share of available points, weighted 60/40 with recent form when recent games exist.
    val powerScore: Double? get() {
        if (gamesPlayed <= 0) return null
        val season = points.toDouble() / (gamesPlayed * 2)
        // Example: 50 points in 40 games gives 0.625, and 7 recent points in 5 games gives 0.7, so
        // the score is 0.625*0.6 + 0.7*0.4 = 0.655.
        return if (recentGames <= 0) season else season * 0.6 + recentPoints * 0.4 / (recentGames * 2.0)
    }
}
