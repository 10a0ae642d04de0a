/*
 * Keeps only NHL games, trimming the league name and ignoring case. It also orders feed sources
 * for playback by catalog preference and by a rank for each host.
 */
package dev.hockey.test

import java.net.URI

object FeedPolicy {
    fun nhl(games: List<Game>) = games.filter { it.league.trim().equals("NHL", true) }

    /**
     * Duplicates with the same catalog and url are dropped, keeping the first. The preferred
     * catalog adds 0 and any other adds 10, and each host rank is at most 4, so every preferred
     * source sorts ahead. The sort is stable, so sources of equal rank keep their input order.
     */
    fun ordered(
        sources: List<Source>,
        successfulHosts: Set<String> = emptySet(),
        preferred: FeedCatalog = FeedCatalog.ONHOCKEY
    ) = sources.distinctBy { it.catalog to it.url }
        .sortedWith(compareBy<Source> {
            // A url that fails to parse gets an empty host, so it ranks 4 unless Hockey.media
            // accepts it.
            val host = runCatching { URI(it.url).host }.getOrNull().orEmpty()
            // Preferred catalog first, then ranked by how likely the host is to play
            (if (it.catalog == preferred) 0 else 10) + when {
                Hockey.media(it.url) -> 0
                host in successfulHosts -> 1
                host == "wikisport.info" || host == "shd247.world" -> 2
                host == "asiria.is" -> 3
                else -> 4
            }
        })
}
