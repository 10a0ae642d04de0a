/*
 * Holds a win, loss and overtime-loss count and formats it as one string.
 */
package dev.hockey.test

data class TeamRecord(val wins: Int, val losses: Int, val otLosses: Int) {
    /**
     * Uses en dashes, so (10, 5, 2) reads "10–5–2".
     */
    val text: String get() = "$wins–$losses–$otLosses"
}
