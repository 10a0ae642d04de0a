package dev.hockey.test

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorLogTest {
    /** A new process: the singleton forgets its state and loads the saved notices again. */
    private fun restart() {
        ErrorLog::class.java.getDeclaredField("preferences").apply { isAccessible = true }.set(ErrorLog, null)
        ErrorLog::class.java.getDeclaredField("history").apply { isAccessible = true }.set(ErrorLog, RecentErrors())
        ErrorLog.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun noticesAreCleanedKeptNewestFirstAndSurviveARestart() {
        restart()
        ErrorLog.clear()
        ErrorLog.failure("Feeds", "Opening", ExecutionException(IllegalStateException("token=abc at https://h.tv/p?key=1", RuntimeException("inner"))))
        ErrorLog.failure("Feeds", "Skipped", RuntimeException(CancellationException("stop")))
        ErrorLog.add("NHL data", "Loading", "Cookie: a=b; c=d")
        restart()
        val notices = ErrorLog.snapshot()
        assertEquals(listOf("Loading", "Opening"), notices.map { it.operation })
        assertEquals("Cookie: [removed]", notices[0].detail)
        assertEquals("IllegalStateException: token=[removed] at https://h.tv/…\nCaused by: RuntimeException: inner", notices[1].detail)
    }

    @Test
    fun recentErrorsKeepTheNewestUpToTheLimit() {
        val errors = RecentErrors(limit = 2, initial = listOf(ErrorNotice(1, "a", "old", ""), ErrorNotice(3, "a", "newer", ""), ErrorNotice(2, "a", "mid", "")))
        assertEquals(listOf("newer", "mid"), errors.snapshot().map { it.operation })
        errors.add("b", "latest", "x".repeat(2000), time = 4)
        assertEquals(listOf("latest", "newer"), errors.snapshot().map { it.operation })
        assertEquals(1800, errors.snapshot()[0].detail.length)
    }
}
