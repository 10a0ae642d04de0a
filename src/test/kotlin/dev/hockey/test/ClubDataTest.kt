package dev.hockey.test

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ClubDataTest {
    private fun payload(goalies: String, season: Int = 20262027, type: Int = 2) = """{"season":$season,"gameType":$type,"skaters":[
        {"firstName":{"default":"Ann"},"lastName":{"default":"Lee"},"gamesPlayed":3,"goals":4,"points":7},
        {"firstName":"Bo","lastName":"Kim","gamesPlayed":3,"goals":2,"points":7},
        {"firstName":"Cy","lastName":"Ray","gamesPlayed":0,"goals":9,"points":9}],"goalies":$goalies}"""

    @Test
    fun parseKeepsTiedLeadersAmongPlayersWhoAppearedAndTotalsValidGoalies() {
        val club = ClubData.parse(payload("""[{"firstName":"Di","lastName":"Orr","gamesPlayed":3,"shotsAgainst":100,"saves":91},
            {"firstName":"Ed","lastName":"Poe","gamesPlayed":1,"shotsAgainst":20,"saves":19}]"""), 20262027)!!
        assertEquals(listOf(ScoringLeader("Ann Lee", 7), ScoringLeader("Bo Kim", 7)), club.points)
        assertEquals(listOf(ScoringLeader("Ann Lee", 4)), club.goals)
        assertEquals(0.916, club.savePercentage!!, 0.001)
        val slides = ClubData.slides(null, club, false)
        assertEquals("7 PTS", slides[4].value)
        assertEquals("Ann Lee +1 tied", slides[4].detail)
        assertEquals(".917", slides[6].value)
        assertEquals("All goalies · 120 shots", slides[6].detail)
    }

    @Test
    fun parseRejectsOtherSeasonsAndGameTypesAndDropsTotalsForABadGoalieRow() {
        assertNull(ClubData.parse(payload("[]", season = 20252026), 20262027))
        assertNull(ClubData.parse(payload("[]", type = 3), 20262027))
        val club = ClubData.parse(payload("""[{"gamesPlayed":1,"shotsAgainst":10,"saves":11}]"""), 20262027)!!
        assertNull(club.saves)
        assertNull(club.savePercentage)
        assertEquals("Not available", ClubData.slides(null, club, false)[6].detail)
        assertEquals("Loading NHL stats…", ClubData.slides(null, null, true)[4].detail)
    }
}
