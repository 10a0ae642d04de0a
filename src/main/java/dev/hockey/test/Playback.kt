/*
 * Groups a URL with a referer, extra header map and user-agent string.
 */
package dev.hockey.test

data class Playback(
    val url: String,
    val referer: String,
    val headers: Map<String, String> = emptyMap(),
    val userAgent: String = "HockeyNativeTest/0.1"
)
