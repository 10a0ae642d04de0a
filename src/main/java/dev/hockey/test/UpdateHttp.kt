/*
 * Fetches an update manifest and downloads an APK through connections from open, which passes the
 * URL to AppUpdate.https, refuses redirects and requires HTTP 200. manifest returns at most 32768
 * bytes as UTF-8 text. download compares Content-Length with the release size and then streams
 * into copyVerified. copyVerified hashes the data with SHA-256 as it writes and stops on
 * cancellation, oversize data or a three-minute limit. Each failure is raised through error, and
 * every connection is closed in a finally block.
 */
package dev.hockey.test

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object UpdateHttp {
    fun manifest(url: String): String {
        val connection = open(url)
        return try {
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
                // Reads at most one byte past the limit so an oversized manifest is detected.
                while (output.size() <= 32768) {
                    // Each read is capped so the total never passes 32769. Once 32768 bytes are
                    // held, one more byte ends the loop with size 32769 and sets off the size
                    // error.
                    val count = input.read(buffer, 0, minOf(buffer.size, 32769 - output.size()))
                    if (count == -1) break
                    output.write(buffer, 0, count)
                }
                if (output.size() > 32768) error("Update manifest is too large")
                output.toByteArray().toString(Charsets.UTF_8)
            }
        } finally { connection.disconnect() }
    }

    private fun open(url: String): HttpURLConnection {
        AppUpdate.https(url)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        // With redirects off, a 3xx response fails the HTTP_OK check.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("User-Agent", "Rinkside-Updater/1")
        connection.setRequestProperty("Cache-Control", "no-cache")
        // Reading responseCode sends the request; on failure the connection is closed here because
        // the caller never receives it.
        try { if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Update server returned HTTP ${connection.responseCode}") }
        catch (error: Exception) { connection.disconnect(); throw error }
        return connection
    }

    fun download(
        update: AppUpdate,
        target: File,
        cancelled: () -> Boolean,
        progress: (Int) -> Unit,
    ) {
        val connection = open(update.apkUrl)
        try {
            val length = connection.contentLengthLong
            // A length of -1 means the server sent none, so only the size checks during the copy
            // apply.
            if (length != -1L && length != update.size) error("APK length differs from release metadata")
            connection.inputStream.use { input -> copyVerified(input, update, target, cancelled, progress) }
        } finally { connection.disconnect() }
    }

    internal fun copyVerified(
        input: InputStream, update: AppUpdate, target: File,
        cancelled: () -> Boolean, progress: (Int) -> Unit,
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        val started = System.nanoTime()
        target.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024); var total = 0L; var lastPercent = -1
            while (true) {
                if (cancelled()) error("Download cancelled")
                // The 180-second limit is checked only between reads, so one stalled read is
                // bounded by the 15-second read timeout instead.
                if (System.nanoTime() - started >= 180_000_000_000L) error("Update download timed out")
                val count = input.read(buffer)
                if (count == -1) break
                total += count
                // Fails before the extra bytes are hashed or written.
                if (total > update.size) error("APK exceeds expected size")
                digest.update(buffer, 0, count)
                output.write(buffer, 0, count)
                // For example, 65536 bytes of a 2,000,000-byte APK gives 3%; progress is called
                // only when the whole percent changes.
                val percent = (total * 100 / update.size).toInt()
                if (percent != lastPercent) { lastPercent = percent; progress(percent) }
            }
            if (total != update.size) error("APK download was incomplete")
        }
        // The digest is compared as lowercase hex, so update.sha256 matches only in that form.
        if (digest.digest().joinToString("") { "%02x".format(it) } != update.sha256) error("APK checksum verification failed")
    }
}
