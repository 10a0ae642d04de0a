/*
 * Pairs two optional teams with a fixture; home is whichever team's abbrev equals the fixture's
 * home code, and statsDate is the lesser present date string.
 */
package dev.hockey.test

data class NhlMatchup(val first: NhlTeam?, val second: NhlTeam?, val fixture: NhlFixture?) {
    val home: NhlTeam? get() = listOfNotNull(first, second).firstOrNull { it.abbrev == fixture?.home }
    val statsDate: String? get() = listOfNotNull(first?.statsDate, second?.statsDate).minOrNull()
}
