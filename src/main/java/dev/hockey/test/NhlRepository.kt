/*
 * Loads NHL and ESPN JSON through a file cache and keeps parsed club stats and decoded logos in
 * memory maps. cached serves files younger than their ttl, else refetches and validates them,
 * falling back to stale copies. today builds the day's games and preloads logos for logo; club
 * fills the map peekClub reads.
 */
package dev.hockey.test

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalDate
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class NhlRepository(context: Context) {
    private val cache = File(context.cacheDir, "nhl").also(File::mkdirs)
    /**
     * Keyed by logo URL and filled only by loadLogo, so logo returns null until preloading
     * succeeds.
     */
    private val logos = ConcurrentHashMap<String, Bitmap>()
    private val clubData = ConcurrentHashMap<String, ClubStats>()
    fun logo(team: NhlTeam?) = team?.brand?.logo?.let(logos::get)

    fun peekClub(team: NhlTeam?) = team?.let { clubData["${it.abbrev}-${it.season}"] }

    fun club(team: NhlTeam): ClubStats? {
        // Without a season neither key nor URL can be built, so no lookup happens.
        val season = team.season ?: return null
        val key = "${team.abbrev}-$season"
        val body = cached(
            key = "club-$key",
            url = "https://api-web.nhle.com/v1/club-stats/${team.abbrev}/$season/2",
            ttl = 15 * 60_000L,
            field = "skaters"
        ) ?: return null
        // On a parse failure the earlier map entry, if any, stays in place.
        return runCatching { ClubData.parse(body, season) }
            .onFailure { ErrorLog.failure("NHL stats", "Reading ${team.abbrev} team stats", it) }
            .getOrNull()?.also { clubData[key] = it }
    }

    private fun cached(key: String, url: String, ttl: Long, field: String): String? {
        val file = File(cache, "$key.json")
        // A fresh file is returned unvalidated; with a 15 min ttl, a copy written 10 min ago is
        // reused and one written 20 min ago is refetched.
        if (file.exists() && System.currentTimeMillis() - file.lastModified() < ttl) return file.readText()
        return runCatching {
            val body = Hockey.fetch(
                url,
                if ("espn" in url) "https://www.espn.com/" else "https://www.nhl.com/",
                userAgent = "Rinkside/0.1"
            )
            // A body that is not a JSON object with the expected field fails here and never
            // overwrites the cached file.
            check(JsonParser.parseString(body).asJsonObject.has(field))
            file.writeText(body)
            body
        }.onFailure {
            ErrorLog.add(
                "NHL data",
                "Loading $key",
                ErrorDetails.describe(it) + if (file.exists()) "\nUsing previously cached data." else "\nNo cached data available."
            )
        }.getOrElse { file.takeIf(File::exists)?.readText() }
    }

    /**
     * Metadata and standings failures are logged and degrade to empty or null-input data; a
     * missing schedule throws.
     */
    fun today(games: List<Game>): List<Game> {
        val brands = runCatching {
            cached(
                "teams",
                "https://site.api.espn.com/apis/site/v2/sports/hockey/nhl/teams",
                7 * 24 * 60 * 60_000L,
                "sports"
            )?.let(NhlData::brands)
        }.onFailure { ErrorLog.failure("Team identity", "Reading team metadata", it) }.getOrNull().orEmpty()

        val standings = cached("standings", "https://api-web.nhle.com/v1/standings/now", 15 * 60_000L, "standings")
            .let { runCatching { NhlData.standings(it, brands) }.onFailure { e -> ErrorLog.failure("NHL standings", "Reading standings", e) }.getOrElse { NhlData.standings(null, brands) } }
        // Yesterday in the device's default zone; the date is part of both key and URL.
        val date = LocalDate.now().minusDays(1)
        val schedule = cached("schedule-$date", "https://api-web.nhle.com/v1/schedule/$date", 5 * 60_000L, "gameWeek")
            ?.let(NhlData::fixtures)
            ?: error("NHL schedule unavailable")
        val result = NhlData.todayGames(games, standings, schedule)

        // Four threads download logos for teams deduplicated by abbrev; invokeAll cancels tasks
        // still running after 8 seconds and shutdownNow interrupts what remains.
        val pool = Executors.newFixedThreadPool(4)
        try {
            pool.invokeAll(
                result.flatMap { listOf(it.matchup?.first, it.matchup?.second) }
                    .filterNotNull()
                    .distinctBy { it.abbrev }
                    .mapNotNull { team -> team.brand?.logo?.let { url -> Callable { runCatching { loadLogo(url) } } } },
                8, TimeUnit.SECONDS
            )
        } finally { pool.shutdownNow() }
        return result
    }

    private fun loadLogo(url: String) {
        if (logos.containsKey(url)) return
        val uri = URI(url)
        // Any other scheme, host or extension throws, which the preload task absorbs.
        require(uri.scheme == "https" && uri.host == "a.espncdn.com" && uri.path.endsWith(".png"))
        val file = File(cache, "logo-${url.hashCode()}.png")
        // Downloads only when the file is missing or over 30 days old; a failed download is
        // swallowed and an older file is still decoded below.
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() > 30L * 24 * 60 * 60_000) runCatching {
            val connection = uri.toURL().openConnection() as HttpURLConnection
            connection.connectTimeout = 5000; connection.readTimeout = 5000
            try {
                check(connection.responseCode == HttpURLConnection.HTTP_OK)
                // Stops reading once past the size limit; oversized images are rejected below.
                val bytes = connection.inputStream.use { input ->
                    ByteArrayOutputStream().also { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        // Size is checked before each read, so output can overshoot 2,000,000
                        // bytes by up to one buffer, which the check below rejects.
                        while (output.size() <= 2_000_000) {
                            val read = input.read(buffer); if (read < 0) break; output.write(buffer, 0, read)
                        }
                    }.toByteArray()
                }
                check(bytes.size <= 2_000_000 && BitmapFactory.decodeByteArray(bytes, 0, bytes.size) != null)
                file.writeBytes(bytes)
            } finally { connection.disconnect() }
        }
        // inSampleSize 2 halves both dimensions, e.g. 512x512 becomes 256x256; a failed decode
        // stores nothing.
        if (file.exists()) BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = 2 })?.let { logos[url] = it }
    }
}
