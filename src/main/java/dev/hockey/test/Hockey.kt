package dev.hockey.test

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.jsoup.Jsoup

/** Reads the OnHockey listing and turns feed pages into playable media URLs. */
object Hockey {
    const val LISTING = "https://onhockey.tv/"
    private val mediaUrl = Regex("""https?:(?:\\?/){2}[^\s"'<>]+?\.(?:m3u8|mpd)(?:\?[^\s"'<>]*)?""", RegexOption.IGNORE_CASE)

    fun fetch(
        url: String,
        referer: String,
        headers: Map<String, String> = emptyMap(),
        userAgent: String = Playback(url, referer).userAgent
    ): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 10_000
        headers.forEach(connection::setRequestProperty)
        connection.setRequestProperty("Referer", referer)
        connection.setRequestProperty("User-Agent", userAgent)
        try {
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} from ${URI(url).host}")
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally { connection.disconnect() }
    }

    /** Resolves a link against the page it was found on, so relative and protocol-relative links become absolute. */
    fun normalize(href: String, base: String): String = URI(base).resolve(href.trim()).toString()

    /** True for a direct HLS playlist or DASH manifest, judged by the path alone. */
    fun media(url: String): Boolean = runCatching {
        URI(url).path.lowercase().let { it.endsWith(".m3u8") || it.endsWith(".mpd") }
    }.getOrDefault(false)

    /**
     * A media URL is played as it is. A page is searched for a media URL in its text, then its
     * first iframe is followed, up to three pages deep.
     */
    fun resolve(url: String, referer: String, depth: Int = 3): Playback {
        if (media(url)) return Playback(url, referer)
        val html = fetch(url, referer)
        mediaUrl.find(html)?.let { return Playback(normalize(it.value.replace("\\/", "/"), url), url) }
        val frame = Jsoup.parse(html, url).selectFirst("iframe[src]")?.absUrl("src")
        check(depth > 1 && !frame.isNullOrBlank()) { "No stream found on ${URI(url).host}" }
        return resolve(frame, url, depth - 1)
    }

    /** Today's listing: one row per game, with its time in UTC and its feed links. */
    fun games(html: String, base: String = LISTING): List<Game> =
        Jsoup.parse(html, base).select("tr.game").mapNotNull { row ->
            runCatching {
                Game(
                    league = row.selectFirst(".league")!!.text(),
                    region = row.selectFirst(".region")?.text().orEmpty(),
                    title = row.selectFirst(".match")!!.text(),
                    utcTime = row.selectFirst(".time")!!.text(),
                    sources = row.select("a.feed[href]").map { link ->
                        Source(
                            name = link.text(),
                            provider = link.attr("data-provider"),
                            quality = link.attr("data-quality"),
                            url = normalize(link.attr("href"), base),
                            catalog = FeedCatalog.ONHOCKEY,
                            referer = base
                        )
                    }
                )
            }.getOrNull()
        }

    fun listing(): List<Game> = games(fetch(LISTING, LISTING))
}
