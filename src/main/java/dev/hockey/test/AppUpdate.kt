/*
 * Turns an update manifest JSON string into an AppUpdate and throws an IllegalArgumentException
 * from require when any check fails. parse caps the text length, checks the schema and package
 * name, and validates both the manifest URL and the APK URL through https. It then requires both
 * URLs to have the same host and checks each field's range on the built object.
 */
package dev.hockey.test

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.util.Locale

data class AppUpdate(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val size: Long,
    val minSdk: Int,
    val notes: String
) {
    companion object {
        const val MAX_APK_SIZE = 25L * 1024 * 1024
        /**
         * A port of -1 means the URI gives no port, so only an implicit port or 443 passes.
         */
        fun https(url: String): URI {
            val uri = URI(url)
            require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.rawFragment == null) { "Update URL must use HTTPS without credentials or a fragment" }
            require(uri.port == -1 || uri.port == 443) { "Update URL must use standard HTTPS" }
            return uri
        }
        fun parse(json: String, manifestUrl: String): AppUpdate {
            require(json.length <= 32_768) { "Update manifest is too large" }
            val o = JsonParser.parseString(json).asJsonObject
            require(o["schemaVersion"].asString == "1") { "Unsupported update manifest format" }
            require(o["packageName"].asString == "dev.hockey.test") { "Update is for another app" }
            val manifestUri = https(manifestUrl)
            val apkUri = https(o["apkUrl"].asString)
            // The host comparison ignores case.
            require(apkUri.host.equals(manifestUri.host, true)) { "APK must be hosted on the update server" }
            // minSdk must be in 26..1000 before toInt. Missing or null notes become an empty
            // string.
            return AppUpdate(o.integer("versionCode"), o["versionName"].asString, apkUri.toString(), o["sha256"].asString.lowercase(Locale.ROOT), o.integer("size"), o.integer("minSdk").also { require(it in 26..1000) }.toInt(), o["notes"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()).also {
                require(it.versionCode in 1..Int.MAX_VALUE) { "Invalid update version" }
                require(it.versionName.isNotBlank() && it.versionName.length <= 80) { "Invalid version name" }
                // Because sha256 was lowercased, uppercase hex digits in the manifest also pass.
                require(Regex("[a-f0-9]{64}").matches(it.sha256)) { "Invalid APK checksum" }
                require(it.size in 1..MAX_APK_SIZE) { "Invalid APK size" }
                require(it.notes.length <= 8_000) { "Release notes are too large" }
            }
        }
        /**
         * Each value is read as a string and then converted, so "42" and 42 both give 42. A
         * fraction like 4.5 throws NumberFormatException.
         */
        private fun JsonObject.integer(name: String) = this[name].asString.toLong()
    }
}
