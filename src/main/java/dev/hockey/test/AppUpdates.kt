/*
 * Fetches a release manifest on a background thread and keeps the newest release this device can
 * run. It then downloads that APK, verifies it, and keeps it ready for installing. Results from
 * the single worker thread are posted to the main looper, and each state change ends by calling
 * every observer. A generation counter is bumped by each check, download, cancel and close. Posted
 * work applies its result only if its token still matches, so stale results are dropped.
 */
package dev.hockey.test

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The defaults can be swapped; downloadApk receives the release, the target file, a function that
 * turns true once the attempt is stale, and a progress callback.
 */
class AppUpdates(
    context: Context,
    private val endpoint: String = "https://updates.example/latest.json",
    private val downloadApk: (
        AppUpdate,
        File,
        () -> Boolean,
        (Int) -> Unit,
    ) -> Unit = UpdateHttp::download,
    private val fetchManifest: (String) -> String = UpdateHttp::manifest,
) {
    private val context = context.applicationContext
    private val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * A linked set keeps listeners in the order they were added and ignores a listener added
     * twice.
     */
    private val listeners = linkedSetOf<() -> Unit>()

    // Only releases newer than this build (BuildConfig.VERSION_CODE) that can run on this device count.
    var available: AppUpdate? = runCatching {
        AppUpdate.parse(prefs.getString(KEY_MANIFEST, null) ?: error("No cached release"), endpoint)
            .takeIf { it.versionCode > BuildConfig.VERSION_CODE && it.minSdk <= Build.VERSION.SDK_INT }
    }.getOrNull()
        private set
    var message: String = ""
        private set
    var busy: Boolean = false
        private set
    var downloading: Boolean = false
        private set
    var percent: Int = 0
        private set
    var ready: File? = null
        private set

    /**
     * Read on the worker thread through the cancel lambda handed to downloadApk, so it is marked
     * volatile.
     */
    @Volatile private var generation = 0
    private var closed = false

    val configured: Boolean get() = endpoint.isNotBlank()

    /**
     * The listener is called at once so it can show the current state without waiting for a
     * change.
     */
    fun observe(listener: () -> Unit) {
        listeners.add(listener)
        listener()
    }

    fun removeObserver(listener: () -> Unit) {
        listeners.remove(listener)
    }

    private fun notifyChanged() {
        // Iterates over a copy so a listener may add or remove listeners while being notified.
        listeners.toList().forEach { it() }
    }

    fun check(manual: Boolean = true) {
        if (closed || busy) return
        if (!configured) {
            if (manual) {
                message = "Updates aren\u2019t configured in this build yet."
                notifyChanged()
            }
            return
        }
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_ATTEMPT, 0L)
        // Automatic checks run at most once per 86,400,000 ms. With last at 1,000 and now at
        // 3,601,000, the check is skipped; a clock set back below last lets it run.
        if (!manual && now >= last && now - last < DAY_MS) return
        // The attempt is stored before fetching, so a failed check also counts toward the daily
        // limit.
        prefs.edit().putLong(KEY_LAST_ATTEMPT, now).apply()
        busy = true
        message = "Checking for updates\u2026"
        notifyChanged()
        val token = ++generation
        worker.execute {
            val result = runCatching {
                val raw = fetchManifest(endpoint)
                AppUpdate.parse(raw, endpoint) to raw
            }
            handler.post {
                // A later call bumped generation, so this result is dropped.
                if (closed || token != generation) return@post
                busy = false
                result.fold(
                    onSuccess = { (candidate, raw) ->
                        val next = candidate.takeIf { it.versionCode > BuildConfig.VERSION_CODE && it.minSdk <= Build.VERSION.SDK_INT }
                        if (available != next) {
                            ready?.delete()
                            ready = null
                        }
                        available = next
                        prefs.edit().putString(KEY_MANIFEST, raw).apply()
                        message = when {
                            // Newer but unsupported: available is null, yet the message names the
                            // Android requirement rather than saying the app is current.
                            candidate.versionCode > BuildConfig.VERSION_CODE && candidate.minSdk > Build.VERSION.SDK_INT ->
                                "This release requires a newer Android version."
                            available != null -> "Version ${candidate.versionName} is available."
                            else -> "You\u2019re up to date."
                        }
                    },
                    onFailure = {
                        message = "Couldn\u2019t check for updates. Try again, or see Error logs."
                        ErrorLog.failure("Rinkside updates", "Checking for a release", it)
                    }
                )
                notifyChanged()
            }
        }
    }

    fun download() {
        val update = available ?: return
        if (closed || busy) return
        val token = ++generation
        val directory = File(context.filesDir, "updates").apply { mkdirs() }
        // A fresh random name per attempt keeps a superseded download from writing into the new
        // attempt's file.
        val partial = File(directory, "${UUID.randomUUID()}.partial.apk")
        busy = true
        downloading = true
        percent = 0
        message = "Downloading update\u2026"
        notifyChanged()
        worker.execute {
            val result = runCatching {
                // The cancel lambda turns true once cancelDownload, close or another call bumps
                // generation.
                downloadApk(update, partial, { token != generation }, { value ->
                    handler.post {
                        if (!closed && token == generation) {
                            percent = value
                            notifyChanged()
                        }
                    }
                })
                verifyApk(context, partial, update)
                // Catches a cancel that arrives during verification, after downloadApk has
                // returned.
                if (token != generation) throw IllegalStateException("Download cancelled")
                val verified = File(directory, "rinkside-${update.versionCode}-${UUID.randomUUID()}.apk")
                // This is Kotlin's standard check, not this class's check, and it throws
                // IllegalStateException when the rename fails.
                check(partial.renameTo(verified)) { "Could not save verified update" }
                verified
            }
            // After a successful rename the partial path no longer exists, so this only removes
            // leftovers from a failure or cancel.
            partial.delete()
            handler.post {
                if (closed || token != generation) {
                    // The verified copy belongs to a superseded attempt, so it is removed rather
                    // than left behind.
                    result.getOrNull()?.delete()
                    return@post
                }
                busy = false
                downloading = false
                result.fold(
                    onSuccess = {
                        ready?.takeIf { old -> old != it }?.delete()
                        ready = it
                        message = "Update verified. Ready to install."
                    },
                    onFailure = {
                        message = "Download failed. Try again, or see Error logs."
                        ErrorLog.failure("Rinkside updates", "Downloading and verifying APK", it)
                    }
                )
                notifyChanged()
            }
        }
    }

    /**
     * Bumping generation makes the running download see its cancel check turn true and discards
     * its eventual result; state is reset here without waiting for the worker.
     */
    fun cancelDownload() {
        if (!downloading) return
        generation += 1
        busy = false
        downloading = false
        message = "Download cancelled."
        notifyChanged()
    }

    fun installProblem(error: Throwable) {
        message = "Couldn\u2019t open the installer. See Error logs."
        ErrorLog.failure("Rinkside updates", "Opening Android installer", error)
        notifyChanged()
    }

    fun close() {
        closed = true
        generation += 1
        listeners.clear()
        // No later instance knows a verified file's name, so it goes with this one.
        ready?.delete()
        ready = null
        // Interrupts the running task and drops queued ones; closed stays true, so later calls
        // return early.
        worker.shutdownNow()
    }

    companion object {
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val KEY_LAST_ATTEMPT = "last_attempt"
        private const val KEY_MANIFEST = "manifest"

        /**
         * Turns each signer certificate into its string form, or returns an empty set when the
         * package carries no signing data.
         */
        private fun signers(info: PackageInfo): Set<String> {
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION") info.signatures
            } ?: return emptySet()
            return signatures.map { it.toCharsString() }.toSet()
        }

        /**
         * Throws IllegalStateException on the first mismatch. The APK must carry this app's
         * package name and exactly the manifest's version code, name and minSdk, be newer than the
         * installed build, and fit this device. For example, with the app installed at 41 and the
         * manifest at 42, an APK at 42 passes and one at 43 fails.
         */
        internal fun verifyApk(context: Context, file: File, update: AppUpdate) {
            val packageManager = context.packageManager
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            }
            val archive = packageManager.getPackageArchiveInfo(file.absolutePath, flags)
                ?: error("Downloaded file is not a valid APK")
            // The app's own installed package supplies the certificates the update must match.
            val installed = packageManager.getPackageInfo(context.packageName, flags)
            check(archive.packageName == context.packageName) { "APK package name differs from installed app" }
            val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archive.longVersionCode
            } else {
                @Suppress("DEPRECATION") archive.versionCode.toLong()
            }
            val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                installed.longVersionCode
            } else {
                @Suppress("DEPRECATION") installed.versionCode.toLong()
            }
            check(
                archiveCode == update.versionCode &&
                    archiveCode > installedCode
            ) {
                "APK version differs from release metadata or is not newer"
            }
            check(archive.versionName == update.versionName) { "APK version name differs from release metadata" }
            check(
                archive.applicationInfo!!.minSdkVersion == update.minSdk &&
                    update.minSdk <= Build.VERSION.SDK_INT
            ) { "APK Android requirements differ from release metadata" }
            val installedSigners = signers(installed)
            // Requiring a non-empty installed set stops two empty sets from comparing equal.
            check(installedSigners.isNotEmpty() && signers(archive) == installedSigners) {
                "APK signing certificate differs from installed app"
            }
        }
    }
}
