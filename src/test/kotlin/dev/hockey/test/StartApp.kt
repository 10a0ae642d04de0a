package dev.hockey.test

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches MainActivity under Robolectric with the stand-in up, prints
 * the texts on screen and saves a screenshot, then presses each label of -Dpress (comma-separated)
 * in order, with texts and a screenshot after each (waiting out a feed being tried). Run by its own command, not by the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartApp {
    @Test
    fun start() {
        VideoDecoder.register()
        // Native graphics set up their JNI constants on first use, racily when the app's workers
        // decode logos at once: use them here first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen(activity)
        screen.settle { activity.findViewById<View>(R.id.main_loading) == null }
        val out = File(System.getProperty("shots", "target/screens")).apply { mkdirs() }
        fun show(step: Int, label: String) {
            screen.settle(java.lang.Long.getLong("wait", 3))
            println("== $step ${label.ifEmpty { "start" }}\n" + screen.texts().joinToString("\n"))
            screen.roots().forEachIndexed { window, root ->
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File(out, "$step-$window.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        show(0, "")
        System.getProperty("press", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { index, label ->
            screen.press(label)
            // While a feed is being tried, wait for it to play or fail.
            screen.settle(60) { "Skip feed" !in screen.texts() }
            show(index + 1, label)
        }
    }
}
