/*
 * Holds season leaders and goalie totals; savePercentage needs both totals and shots above zero.
 */
package dev.hockey.test

data class ClubStats(val season: Int, val points: List<ScoringLeader>, val goals: List<ScoringLeader>, val saves: Long?, val shots: Long?) {
    val savePercentage: Double? get() = if (saves != null && shots != null && shots > 0) saves.toDouble() / shots else null
}
