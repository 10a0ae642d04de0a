package dev.hockey.test

import java.time.Instant
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test

class GameClockTest {
    private val now = Instant.parse("2026-12-17T18:00:00Z")

    @Test
    fun countdownRoundsUpToWholeMinutesAndLeavesOutZeroParts() {
        assertEquals("Game starts in 1 hour 30 minutes", GameClock.countdown("2026-12-17T19:30:00Z", now))
        assertEquals("Game starts in 1 hour", GameClock.countdown("2026-12-17T19:00:00Z", now))
        assertEquals("Game starts in 2 hours 1 minute", GameClock.countdown("2026-12-17T20:00:01Z", now))
        assertEquals("Game starts in 1 minute", GameClock.countdown("2026-12-17T18:00:00.5Z", now))
        assertEquals("", GameClock.countdown("2026-12-17T18:00:00Z", now))
        assertEquals("", GameClock.countdown("2026-12-17T17:00:00Z", now))
        assertEquals("", GameClock.countdown("tonight", now))
        assertEquals("", GameClock.countdown(null, now))
    }

    @Test
    fun footerShowsTheUpdateTimeOrADash() {
        assertEquals("Last updated 7:05 PM · v0.2.1", GameClock.footer(LocalTime.of(19, 5), "0.2.1"))
        assertEquals("Last updated — · v0.2.1", GameClock.footer(null, "0.2.1"))
    }
}
