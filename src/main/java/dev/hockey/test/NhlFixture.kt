/*
 * Carries one scheduled game's id, both team codes, start and venue.
 */
package dev.hockey.test

data class NhlFixture(
    val id: Long,
    val away: String,
    val home: String,
    val start: String,
    val venue: String
)
