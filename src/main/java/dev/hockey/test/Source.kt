package dev.hockey.test

/**
 * One feed link for a game: where it was listed (catalog), the page or media url, and the referer
 * that page expects.
 */
data class Source(
    val name: String,
    val provider: String,
    val quality: String,
    val url: String,
    val catalog: FeedCatalog,
    val referer: String
)
