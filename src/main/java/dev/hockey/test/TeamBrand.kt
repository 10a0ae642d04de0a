package dev.hockey.test

/**
 * ESPN's team identity: logo is a URL, primary and secondary are six-digit RGB hex without '#'.
 */
data class TeamBrand(
    val abbrev: String,
    val name: String,
    val location: String,
    val logo: String?,
    val primary: String?,
    val secondary: String?
)
