/*
 * Stores a UI scale percentage in the "display" preferences and applies it by building a context
 * whose density dpi is scaled by that percentage. Reads and writes both clamp to 50–120, so
 * out-of-range values never reach the configuration.
 */
package dev.hockey.test

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

import kotlin.math.roundToInt

object UiScale {
    const val MIN = 50
    const val MAX = 120
    const val DEFAULT = 70
    const val STEP = 5

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("display", Context.MODE_PRIVATE)

    fun percent(context: Context) = prefs(context).getInt("ui_scale_percent", DEFAULT).coerceIn(MIN, MAX)

    fun save(context: Context, percent: Int) {
        prefs(context).edit().putInt("ui_scale_percent", percent.coerceIn(MIN, MAX)).apply()
    }

    fun context(base: Context): Context {
        val configuration = Configuration(base.resources.configuration)
        // For example, 320 dpi at 70% gives 224; the minimum of 1 keeps the density from reaching
        // zero.
        configuration.densityDpi = (configuration.densityDpi * percent(base) / 100f).roundToInt().coerceAtLeast(1)
        return base.createConfigurationContext(configuration)
    }
}
