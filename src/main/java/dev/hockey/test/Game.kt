/*
 * Holds one scheduled game, its playable sources and optional matchup and event details.
 */
package dev.hockey.test

data class Game(
    val league: String,
    val region: String,
    val title: String,
    val utcTime: String,
    val sources: List<Source>,
    val matchup: NhlMatchup? = null,
    val sportsurge: SportsurgeEvent? = null
)
