package dev.hockey.test

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's own code against the stubs/ stand-in, which the README's test command starts. */
@RunWith(RobolectricTestRunner::class)
class StandInTest {
    @Test
    fun todayMatchesTheListingWithRecordsRanksAndLogos() {
        val repository = NhlRepository(RuntimeEnvironment.getApplication())
        val games = repository.today(FeedPolicy.nhl(Hockey.listing()))
        println(ErrorLog.snapshot())
        assertEquals(3, games.size)
        val team = games[0].matchup!!.second!!
        assertNotNull(team.record)
        assertNotNull(team.powerRank)
        assertNotNull(repository.logo(team))
    }
}
