/*
 * Keeps recent error notices in memory and mirrors them as a JSON array in private
 * SharedPreferences. initialize runs once, loads the stored entries and merges any added before
 * it. add, snapshot, clear and initialize are synchronized on the object. failure ignores
 * cancellation and interruption and otherwise records the described error.
 */
package dev.hockey.test

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.util.concurrent.CancellationException

object ErrorLog {
    private const val PREFS = "recent_errors"
    private const val KEY = "entries"
    private var preferences: SharedPreferences? = null
    private val gson = Gson()
    private var history = RecentErrors()

    @Synchronized
    fun initialize(context: Context) {
        if (preferences != null) return
        preferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Unreadable stored JSON yields an empty history rather than an error.
        val saved = runCatching {
            gson.fromJson(
                preferences!!.getString(KEY, "[]"),
                Array<ErrorNotice>::class.java
            ).toList()
        }.getOrDefault(emptyList())
        // Entries added before this call join the stored ones and are saved with them.
        val early = history.snapshot()
        history = RecentErrors(initial = saved + early)
        // Writes only when notices were added before initialization.
        if (early.isNotEmpty()) save()
    }

    @Synchronized
    fun add(source: String, operation: String, detail: String) {
        history.add(source, operation, detail)
        save()
    }

    private fun save() {
        // Before initialize there is no preferences object, so notices stay in memory only.
        preferences?.edit()?.putString(KEY, gson.toJson(history.snapshot()))?.apply()
    }

    fun failure(source: String, operation: String, error: Throwable) {
        var cause: Throwable? = error
        repeat(5) {
            // The error and up to four of its causes are checked.
            if (cause is CancellationException || cause is InterruptedException) return
            cause = cause?.cause
        }
        add(source, operation, ErrorDetails.describe(error))
    }

    @Synchronized
    fun snapshot(): List<ErrorNotice> = history.snapshot()

    @Synchronized
    fun clear() {
        history.clear()
        preferences?.edit()?.remove(KEY)?.apply()
    }
}
