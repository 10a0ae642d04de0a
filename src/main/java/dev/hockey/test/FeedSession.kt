/*
 * Tries a list of stream sources one at a time until one plays, reporting progress and failures to
 * a listener. For each source a worker thread resolves a playback URL, either through the override
 * or by a direct resolve, with a background browser capture as the fallback, and checks that it
 * points to an HLS or DASH manifest. The main thread then builds a muted ExoPlayer that renders
 * into an offscreen surface. The first decoded frame hands the player to the listener and unmutes
 * it. Errors, timeouts, skips and a stream that ends all move on to the next source, and
 * onExhausted follows the last one. A version counter stamps each attempt so that late callbacks
 * from an earlier attempt, or from a cancelled session, do nothing.
 */
package dev.hockey.test

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.webkit.CookieManager

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * When resolveOverride is given, it takes the place of both the resolve and the manifest check. If
 * it throws, the source fails as "Unavailable" with no browser fallback.
 */
internal class FeedSession(
    private val activity: Activity,
    private val listener: Listener,
    private val resolveOverride: ((Source) -> Playback)? = null
) {
    /**
     * onProgress receives a one-based index and the total count, for example 2 of 5.
     */
    interface Listener {
        fun onProgress(source: Source, index: Int, total: Int, stage: String)
        fun onPlaying(source: Source, player: ExoPlayer)
        fun onFailed(source: Source, reason: String)
        fun onExhausted()
    }

    /**
     * Worker results, browser start-up and deadlines are all posted here, so session state is
     * changed on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Two threads let a new attempt resolve while an earlier one may still be blocked for up to 23
     * seconds waiting on the browser.
     */
    private val worker = Executors.newFixedThreadPool(2)
    private val browser = BrowserResolver(activity)
    private var sources: List<Source> = emptyList()
    /**
     * Starts at -1 so the first advance moves it to 0.
     */
    private var index = -1
    /**
     * Each advance and cancel bumps this counter. Every posted or delayed callback carries the
     * value it started with and does nothing once the two differ.
     */
    @Volatile
    private var version = 0
    private var deadline: Runnable? = null
    /**
     * Holds the last progress text, which is stored with each logged failure.
     */
    private var stage = "Finding the stream"
    private var player: ExoPlayer? = null
    private var texture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var active = false
    /**
     * Becomes true once the current attempt has rendered a frame, and is reset on every advance
     * and cancel.
     */
    var watching = false
        private set

    fun start(candidates: List<Source>) {
        // Cancelling first makes any work still pending from an earlier list stale.
        cancel()
        sources = candidates
        index = -1
        active = true
        advance()
    }

    fun skip() {
        // Skipping works only while searching; once a source is playing it is ignored.
        if (active && !watching)
            fail(version, "Skipped")
    }

    private fun advance() {
        // The version is bumped before anything else, so callbacks from the previous source are
        // rejected from this point on.
        val id = ++version
        browser.cancel()
        releasePlayer()
        watching = false
        // With three sources the index goes 0, 1, 2; the next call reaches 3, which is not less
        // than 3, so the session ends as exhausted.
        if (++index >= sources.size) {
            active = false
            listener.onExhausted()
            return
        }
        val source = sources[index]
        progress(source, "Finding the stream")
        worker.execute {
            val resolved = runCatching {
                // The override result is used as is; the elvis fallback runs only when no override
                // is set.
                resolveOverride?.invoke(source) ?: runCatching {
                    validate(Hockey.resolve(source.url, source.referer))
                }.getOrElse {
                    // Fall back to capturing the stream from a background browser
                    val future = CompletableFuture<Playback>()
                    // The browser is started on the main thread. If the attempt has been
                    // superseded by then, the future is cancelled, so the wait below ends at once
                    // with an exception.
                    handler.post {
                        if (id == version && active) {
                            progress(source, "Opening the feed in the background")
                            browser.start(source.url, future, source.referer)
                        } else {
                            future.cancel(false)
                        }
                    }
                    Log.i("HockeyTest", "BROWSER_START ${runCatching { URI(source.url).host }.getOrNull()}")
                    // Waits at most 23 seconds. A timeout, a cancellation or a bad manifest
                    // throws, and the outer runCatching turns that into an "Unavailable" failure.
                    validate(future.get(23, TimeUnit.SECONDS)).also {
                        Log.i("HockeyTest", "BROWSER_CAPTURE ${runCatching { URI(it.url).host }.getOrNull()}")
                    }
                }
            }
            // Back on the main thread, a result from an attempt that has since been superseded or
            // cancelled is dropped.
            handler.post {
                if (id != version || !active) return@post
                resolved.fold(
                    { probe(id, source, it) },
                    { fail(id, "Unavailable", ErrorDetails.describe(it)) }
                )
            }
        }
    }

    private fun progress(source: Source, value: String) {
        stage = value
        listener.onProgress(source, index + 1, sources.size, stage)
    }

    /**
     * Fetches the manifest body. It accepts HLS when the body starts with #EXTM3U after leading
     * whitespace, or DASH when it contains <MPD anywhere; anything else throws
     * IllegalStateException.
     */
    private fun validate(playback: Playback): Playback {
        val body = Hockey.fetch(
            playback.url,
            playback.referer,
            playback.headers,
            playback.userAgent
        )
            .trimStart()
        check(body.startsWith("#EXTM3U") || "<MPD" in body) { "Not a media manifest" }
        return playback
    }

    private fun probe(id: Int, source: Source, playback: Playback) {
        progress(source, "Checking video playback")
        // Cookies are taken per request from the WebView cookie store instead of the fixed headers
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(playback.userAgent)
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(10_000)
            .setDefaultRequestProperties(playback.headers.filterKeys { !it.equals("Cookie", true) } + ("Referer" to playback.referer))
        val dataSource = DefaultDataSource.Factory(
            activity,
            ResolvingDataSource.Factory(http) {
                // The cookie is read again for each request URI, so segments on other hosts get
                // their own cookies. When the store has none, no Cookie header is added.
                val cookie = CookieManager.getInstance().getCookie(it.uri.toString())
                it.withRequestHeaders(
                    it.httpRequestHeaders + listOfNotNull(cookie?.let { value -> "Cookie" to value })
                )
            }
        )
        val exo = ExoPlayer.Builder(activity)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
            .build()
        player = exo
        // The offscreen texture makes the decoder produce real frames before any visible view is
        // involved, and the volume stays at zero while probing.
        texture = SurfaceTexture(false)
        surface = Surface(texture)
        exo.setVideoSurface(surface)
        exo.volume = 0f
        exo.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                // The watching check makes sure onPlaying fires only once per attempt.
                if (id != version || !active || watching) return
                watching = true
                clearDeadline()
                Log.i(
                    "HockeyTest",
                    "VERIFIED_FRAME ${source.name} ${exo.videoFormat?.width}x${exo.videoFormat?.height}"
                )
                listener.onPlaying(source, exo)
                exo.volume = 1f
                // Once the listener has the player, the probe surface is detached and freed.
                releaseProbeSurface()
            }

            override fun onPlayerError(error: PlaybackException) {
                if (id == version && active) {
                    fail(
                        id,
                        "Playback failed",
                        error.errorCodeName + "\n" + ErrorDetails.describe(error)
                    )
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (id != version || !active) return
                Log.i("HockeyTest", "PLAYER_STATE $state")
                // After playback has begun, a buffering state arms a 30-second deadline and a
                // ready state clears it.
                if (watching && state == Player.STATE_BUFFERING) armDeadline(id, 30_000)
                if (watching && state == Player.STATE_READY) clearDeadline()
                // An ended stream fails even after it has started playing, which moves on to the
                // next source.
                if (state == Player.STATE_ENDED) fail(id, "Feed ended")
            }
        })
        // The source gets 25 seconds to render its first frame.
        armDeadline(id, 25_000)
        exo.setMediaItem(MediaItem.fromUri(playback.url))
        exo.prepare()
        exo.playWhenReady = true
    }

    /**
     * Any earlier deadline is cleared first, so at most one is pending.
     */
    private fun armDeadline(id: Int, milliseconds: Long) {
        clearDeadline()
        deadline = Runnable {
            fail(
                id,
                "Playback timed out",
                if (watching) "Video buffered for 30 seconds without recovering."
                else "The native player did not decode a video frame within 25 seconds."
            )
        }
        handler.postDelayed(deadline!!, milliseconds)
    }

    private fun clearDeadline() {
        deadline?.let(handler::removeCallbacks)
        deadline = null
    }

    private fun fail(id: Int, reason: String, failureDetail: String = reason) {
        // Stale or inactive calls return early. Because fail advances, each attempt fails at most
        // once.
        if (id != version || !active) return
        val source = sources[index]
        // User skips are not written to the error log.
        if (reason != "Skipped") {
            val host = runCatching { URI(source.url).host }.getOrDefault("unknown")
            ErrorLog.add(
                "${source.catalog.label} · ${source.name}",
                stage,
                "$failureDetail\nHost: $host"
            )
        }
        Log.i("HockeyTest", "SOURCE_FAILED ${sources[index].name} $reason")
        listener.onFailed(sources[index], reason)
        advance()
    }

    /**
     * This runs from the first-frame callback and from releasePlayer. Nulling the fields makes a
     * second call do nothing.
     */
    internal fun releaseProbeSurface() {
        surface?.let {
            player?.clearVideoSurface(it)
            it.release()
        }
        surface = null
        texture?.release()
        texture = null
    }

    private fun releasePlayer() {
        clearDeadline()
        player?.release()
        player = null
        releaseProbeSurface()
    }

    fun cancel() {
        active = false
        // Pending posts and deadlines become stale; a worker still blocked on the browser keeps
        // waiting until its get returns.
        version++
        browser.cancel()
        releasePlayer()
        watching = false
    }

    fun destroy() {
        cancel()
        // shutdownNow interrupts a blocked wait. The failure it then posts is ignored because the
        // session is no longer active.
        worker.shutdownNow()
    }
}
