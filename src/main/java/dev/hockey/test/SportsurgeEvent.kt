/*
 * One hockey listing row: joined team names, start, page URL, pill count.
 */
package dev.hockey.test

import java.time.Instant

data class SportsurgeEvent(
    val title: String,
    val start: Instant,
    val url: String,
    val count: Int,
)
