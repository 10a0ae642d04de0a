/*
 * Stores the chosen FeedCatalog by its enum name in the "display" preferences. A missing or
 * unknown name falls back to ONHOCKEY, because valueOf's failure is caught.
 */
package dev.hockey.test

import android.content.Context

object FeedPreference {
    fun preferred(context: Context) = runCatching {
        FeedCatalog.valueOf(context.getSharedPreferences("display", Context.MODE_PRIVATE)
            .getString("feed_priority", FeedCatalog.ONHOCKEY.name)!!)
    }.getOrDefault(FeedCatalog.ONHOCKEY)

    fun save(context: Context, value: FeedCatalog) {
        context.getSharedPreferences("display", Context.MODE_PRIVATE)
            .edit().putString("feed_priority", value.name).apply()
    }
}
