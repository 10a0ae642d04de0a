/*
 * Maps a free-form team name to a short code and colour by scanning a fixed table for the first
 * entry whose key occurs anywhere in the name. If no key matches, it builds a code from the name
 * itself and uses the muted UI colour.
 */
package dev.hockey.test

import android.graphics.Color

data class TeamIdentity(val short: String, val color: Int) {
    companion object {
        fun forName(name: String): TeamIdentity {
            // The match is a case-insensitive substring test, and list order decides ties: "New
            // York Rangers" contains "Rangers" and yields NYR.
            val match = teams.firstOrNull { name.contains(it.first, ignoreCase = true) }
            // The table stores hex without the leading '#', so it is prepended before parsing.
            // With no match, "Quebec Nordiques" becomes "QUE", while an empty name gives an empty
            // code.
            return match?.let { TeamIdentity(it.second, Color.parseColor("#${it.third}")) }
                ?: TeamIdentity(name.take(3).uppercase(), TvUi.muted)
        }

        /**
         * Each triple holds the substring to look for, the short code and the RRGGBB colour.
         */
        private val teams = listOf(
            Triple("Pittsburgh", "PIT", "D8B651"),
            Triple("Colorado", "COL", "965169"),
            Triple("Boston", "BOS", "D6A943"),
            Triple("Anaheim", "ANA", "CD7951"),
            Triple("Winnipeg", "WPG", "648CA8"),
            Triple("Toronto", "TOR", "517CBD"),
            Triple("Montreal", "MTL", "C65C6E"),
            Triple("Ottawa", "OTT", "C97474"),
            Triple("Edmonton", "EDM", "E38C57"),
            Triple("Calgary", "CGY", "CA6364"),
            Triple("Vancouver", "VAN", "6AA58D"),
            Triple("Seattle", "SEA", "73BCC4"),
            Triple("Vegas", "VGK", "BBA775"),
            Triple("San Jose", "SJS", "58A6A6"),
            Triple("Los Angeles", "LAK", "A6ABB7"),
            Triple("Utah", "UTA", "86B4D5"),
            Triple("Minnesota", "MIN", "76A48E"),
            Triple("Dallas", "DAL", "66AB87"),
            Triple("Nashville", "NSH", "D7B95D"),
            Triple("St. Louis", "STL", "7095CA"),
            Triple("Chicago", "CHI", "CF7775"),
            Triple("Detroit", "DET", "D46E78"),
            Triple("Columbus", "CBJ", "8B91B2"),
            Triple("Buffalo", "BUF", "6F92CD"),
            Triple("New Jersey", "NJD", "CA6E75"),
            Triple("Philadelphia", "PHI", "D58C66"),
            Triple("Washington", "WSH", "C77985"),
            Triple("Carolina", "CAR", "CF757C"),
            Triple("Tampa", "TBL", "7796CC"),
            Triple("Florida", "FLA", "C19A79"),
            Triple("Rangers", "NYR", "7193CC"),
            Triple("Islanders", "NYI", "D18E63")
        )
    }
}
