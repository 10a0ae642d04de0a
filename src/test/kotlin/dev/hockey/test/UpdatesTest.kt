/*
 * Tests AppUpdate.parse on manifest JSON and UpdateHttp.copyVerified on in-memory data. json
 * builds a valid manifest and then applies the given changes in order, and fails compares the
 * exception message from parse. copy runs copyVerified from a 200,000-byte pattern into a temp
 * file and returns the error message or null; the expected SHA-256 of the pattern is computed
 * here.
 */
package dev.hockey.test

import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatesTest {
    private val manifest = "https://updates.example/latest.json"
    private fun json(vararg changes: Pair<String, String>): String {
        // Values are raw JSON text: strings carry their own quotes, and size is given as a string.
        val fields = linkedMapOf("schemaVersion" to "\"1\"", "packageName" to "\"dev.hockey.test\"", "versionCode" to "4",
            "versionName" to "\"0.3.0\"", "apkUrl" to "\"https://UPDATES.example/app.apk\"", "sha256" to "\"${"AB".repeat(32)}\"",
            "size" to "\"1024\"", "minSdk" to "26", "notes" to "\"Fixes\"")
        // An empty value removes the field; any other value replaces or adds it.
        changes.forEach { (key, value) -> if (value.isEmpty()) fields.remove(key) else fields[key] = value }
        return fields.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }
    }

    private fun fails(text: String, vararg changes: Pair<String, String>) =
        assertEquals(text, runCatching { AppUpdate.parse(json(*changes), manifest) }.exceptionOrNull()?.message)

    @Test
    fun parseAcceptsAWellFormedReleaseOnTheManifestServer() {
        val update = AppUpdate.parse(json("notes" to ""), manifest)
        // The missing notes become empty, the checksum is lowercased, the upper-case host is
        // accepted and the size string is parsed to 1024.
        assertEquals(AppUpdate(4, "0.3.0", "https://UPDATES.example/app.apk", "ab".repeat(32), 1024, 26, ""), update)
    }

    @Test
    fun parseRejectsOtherAppsHostsAndBadFields() {
        fails("Update is for another app", "packageName" to "\"other.app\"")
        // Another host is rejected even over HTTPS.
        fails("APK must be hosted on the update server", "apkUrl" to "\"https://cdn.example/app.apk\"")
        fails("Update URL must use HTTPS without credentials or a fragment", "apkUrl" to "\"http://updates.example/app.apk\"")
        // Port 8443 is rejected even on the update host.
        fails("Update URL must use standard HTTPS", "apkUrl" to "\"https://updates.example:8443/app.apk\"")
        fails("Invalid APK checksum", "sha256" to "\"abc\"")
        // One byte over MAX_APK_SIZE.
        fails("Invalid APK size", "size" to "${AppUpdate.MAX_APK_SIZE + 1}")
        fails("Invalid update version", "versionCode" to "0")
        fails("Unsupported update manifest format", "schemaVersion" to "\"2\"")
        // A quoted fractional versionCode must fail, with no message pinned.
        assertTrue(runCatching { AppUpdate.parse(json("versionCode" to "\"1.5\""), manifest) }.isFailure)
    }

    /**
     * Bytes repeat the values 0 to 250.
     */
    private val bytes = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Lowercase hex, in the same form parse produces.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun copy(update: AppUpdate, data: ByteArray = bytes, cancelled: () -> Boolean = { false }, progress: (Int) -> Unit = {}) =
        runCatching { UpdateHttp.copyVerified(ByteArrayInputStream(data), update, target, cancelled, progress) }.exceptionOrNull()?.message
    /**
     * One file, which each copy call in a test overwrites.
     */
    private val target = File.createTempFile("update", ".apk").apply { deleteOnExit() }
    private val update = AppUpdate(4, "0.3.0", "https://u/a.apk", sha, bytes.size.toLong(), 26, "")

    @Test
    fun copyVerifiedWritesTheWholeCheckedFileAndReportsProgress() {
        val seen = mutableListOf<Int>()
        assertEquals(null, copy(update, progress = { seen += it }))
        assertArrayEquals(bytes, target.readBytes())
        assertEquals(100, seen.last())
        // Progress reaches 100 and never reports the same value twice.
        assertEquals(seen.distinct(), seen)
    }

    @Test
    fun copyVerifiedFailsOnWrongChecksumSizeOrCancel() {
        assertEquals("APK checksum verification failed", copy(update.copy(sha256 = "0".repeat(64))))
        // Declaring fewer bytes than the stream holds is reported as too large.
        assertEquals("APK exceeds expected size", copy(update.copy(size = 1000)))
        // Declaring one byte more than is delivered is reported as incomplete.
        assertEquals("APK download was incomplete", copy(update.copy(size = bytes.size + 1L)))
        assertEquals("Download cancelled", copy(update, cancelled = { true }))
    }
}
