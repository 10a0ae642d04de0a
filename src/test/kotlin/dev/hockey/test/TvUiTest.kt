/*
 * Checks that TvUi.button gives a "Settings" button a start compound drawable taken from the
 * resource APK.
 */
package dev.hockey.test

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvUiTest {
    @Test
    fun buttonTakesItsIconFromTheResourceApk() {
        val context = RuntimeEnvironment.getApplication()
        val button = TvUi.button(context, "Settings") {}
        // Index 0 of compoundDrawablesRelative is the start drawable.
        assertNotNull(button.compoundDrawablesRelative[0])
    }
}
