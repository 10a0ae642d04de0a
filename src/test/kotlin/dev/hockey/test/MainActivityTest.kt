/*
 * Drives MainActivity under Robolectric in a TV-sized landscape configuration, using Screen to
 * read the visible texts and press controls as a user would. Every test first runs start(), which
 * registers the video decoder, sets up the activity and waits until the loading view is gone, so
 * each test begins on the finished game list. Tests of the game screen call openGame first, which
 * presses the fixed matchup title and waits for the first manual feed row. Results are checked on
 * screen and through UiScale, FeedPreference and FeedCatalog.
 */
package dev.hockey.test

import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** MainActivity's screens and actions, run against the stubs/ stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MainActivityTest {
    private val game = "Pine Valley Lynx - Harbor City Herons"
    /**
     * JUnit 4 makes a new instance for each test method, so each test builds and sets up its own
     * activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var screen: Screen
    /**
     * Read through the controller on each use rather than stored in a field.
     */
    private val activity get() = controller.get()

    @Before
    fun start() {
        // Registered before setup, so that later playback has a decoder to render with.
        VideoDecoder.register()
        controller.setup()
        screen = Screen(activity)
        // Waits up to Screen's default of 40 seconds; the tests assume the game list has loaded.
        screen.settle { activity.findViewById<View>(R.id.main_loading) == null }
    }

    /**
     * Fails if the id is not on screen or the view is not a TextView.
     */
    private fun text(id: Int) = (screen.find(id) as TextView).text.toString()
    private fun openGame() {
        screen.press(game)
        screen.waitFor(R.id.first_manual_feed)
    }
    /**
     * Searches only the activity window's tree and not dialogs; any SurfaceView counts as playing.
     */
    private fun playing() = screen.views().any { it is SurfaceView }

    @Test
    fun startShowsTodaysGamesAndTheUpdateNotice() {
        val texts = screen.texts()
        assertTrue(texts.containsAll(listOf(game, "Silver Lake Comets - Desert Ridge Scorpions", "Grove Owls - Bay City Mariners", "0–3–1  ·  4–0–0")))
        assertFalse(texts.any { "Lakeside" in it })
        // Six logos, two for each of the three listed games.
        assertTrue(screen.views().count { it is TeamLogo } == 6)
        // The time must be on a 12-hour clock with AM or PM, followed by the version suffix.
        assertTrue(text(R.id.last_updated).matches(Regex("Last updated \\d+:\\d\\d [AP]M · v0.2.1")))
        assertEquals("Update 0.3.0 available", text(R.id.update_notice))
    }

    @Test
    fun refreshLoadsTheGamesAgain() {
        // Kept to compare by identity after the refresh.
        val before = screen.find(R.id.games_scroll)
        screen.press("Refresh")
        screen.settle { screen.find(R.id.main_loading) == null }
        assertTrue(game in screen.texts())
        // Identity comparison: a list view that is reused instead of rebuilt fails here.
        assertTrue(before !== screen.find(R.id.games_scroll))
    }

    @Test
    fun settingsApplySavesScaleAndFeedPriorityCancelKeepsThem() {
        val context = RuntimeEnvironment.getApplication()
        screen.press("Settings")
        (screen.find(R.id.scale_slider) as SeekBar).progress = 1
        // Progress 1 must read 55%, and progress 14 below must be saved as 120%.
        assertEquals("55%", text(R.id.scale_value))
        screen.press("Cancel")
        // Cancel leaves the stored value at 70, as it was before the dialog opened.
        assertEquals(70, UiScale.percent(context))
        screen.press("Settings")
        (screen.find(R.id.scale_slider) as SeekBar).progress = 12
        screen.press("Reset to 70%")
        assertEquals("70%", text(R.id.scale_value))
        (screen.find(R.id.scale_slider) as SeekBar).progress = 14
        // Pressed by the id's entry name; a single press switches the label to Sportsurge.
        screen.press("feed_priority")
        assertEquals("Feeds first: Sportsurge", text(R.id.feed_priority))
        screen.press("Apply")
        assertEquals(120, UiScale.percent(context))
        assertEquals(FeedCatalog.SPORTSURGE, FeedPreference.preferred(context))
    }

    @Test
    fun updatesDialogChecksAndOffersTheRelease() {
        screen.press("Updates")
        // Waits up to 20 seconds for the install button to be shown.
        screen.settle(20) { screen.find(R.id.update_install)?.isShown == true }
        assertEquals("Version 0.3.0 is available.", text(R.id.update_status))
        assertTrue(screen.texts().any { it.startsWith("Version 0.3.0  ·  ") })
    }

    @Test
    fun gameScreenShowsCountdownStatsAndOrderedFeeds() {
        openGame()
        val start = activity.findViewById<TextView>(R.id.game_start_time)!!.text.toString()
        // Accepts an empty start text as well as a countdown.
        assertTrue(start.isEmpty() || start.startsWith("Game starts in"))
        assertTrue(screen.find(R.id.away_team_stats) is TeamStatCarousel && screen.find(R.id.home_team_stats) is TeamStatCarousel)
        // Four clicks step the home carousel to the points-leader card.
        repeat(4) { screen.find(R.id.home_team_stats)!!.performClick() }
        assertTrue(screen.texts().containsAll(listOf("POINTS LEADER", "7 PTS", "Mika Stroud +1 tied")))
        assertEquals("Link 1  ·  Ridge Sports  ·  720p", text(R.id.first_manual_feed))
        // Because && binds before ||, the filter keeps texts that hold both the separator and
        // "Link", or any text with StreamFree, and keeps each one's name before the separator.
        assertEquals(listOf("Link 1", "Link 2", "Link 3", "StreamFree"), screen.texts().filter { "  ·  " in it && "Link" in it || "StreamFree" in it }.map { it.substringBefore("  ·") })
    }

    @Test
    fun checkForFeedsOrdersThemByThePreferredCatalog() {
        openGame()
        // The preference is saved after the screen is open, so the new order shows only once
        // "Check for feeds" reloads the list.
        FeedPreference.save(activity, FeedCatalog.SPORTSURGE)
        screen.press("Check for feeds")
        screen.waitFor(R.id.first_manual_feed)
        assertEquals("StreamFree  ·  Home feed  ·  HD", text(R.id.first_manual_feed))
    }

    @Test
    fun autoFindFeedLogsTheFailingHostAndPlaysTheNext() {
        openGame()
        screen.press("Auto find feed")
        // Waits up to 60 seconds while the first host fails and the next one is played.
        screen.settle(60) { playing() }
        assertTrue(playing())
        screen.press("Games")
        assertTrue(game in screen.texts())
        screen.press("Error logs")
        // The failing host and link are logged at the end of the entry.
        assertTrue(screen.texts().any { it.endsWith("  ·  OnHockey · Link 1") })
    }

    @Test
    fun pickAFeedPlaysItAndFeedsGoesBackToTheList() {
        openGame()
        screen.press("Link 3  ·  Valley Net  ·  540p")
        screen.settle(30) { playing() }
        assertTrue(playing())
        screen.press("Feeds")
        // Going back to Feeds removes the video surface.
        assertFalse(playing())
        assertNotNull(screen.find(R.id.first_manual_feed))
    }

    @Test
    fun skipFeedMovesOnWhileAFeedIsTried() {
        openGame()
        screen.press("first_manual_feed")
        // Trying the first row shows progress as "Source 1 of 4".
        assertTrue(screen.texts().any { it.startsWith("Source 1 of 4 · Link 1") })
        screen.press("Skip feed")
        assertTrue("Link 1: Skipped" in screen.texts())
        screen.settle(30) { playing() }
        assertTrue(playing())
    }
}
