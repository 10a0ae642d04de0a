package dev.hockey.test

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives the app as a user would under Robolectric: what is on screen, and OK on a control. */
class Screen(private val activity: Activity) {
    /** Runs the main looper, with its clock, until done or the timeout, while workers go on for real. */
    fun settle(seconds: Long = 40, done: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun roots(): List<View> = listOf(activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts(): List<String> = roots().flatMap(::views).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }

    fun find(id: Int): View? = roots().asReversed().firstNotNullOfOrNull { it.findViewById<View>(id) }

    private fun name(view: View) = runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    /** OK on the focusable view that shows the label, or whose id has that name; the newest window first. */
    fun press(label: String) {
        val view = roots().asReversed().flatMap(::views).firstOrNull { view ->
            view.isShown && view.isFocusable && view.isClickable && (name(view) == label ||
                views(view).any { (it as? TextView)?.text?.toString() == label })
        } ?: error("Nothing to press for \"$label\" among ${texts()}")
        view.requestFocus()
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitFor(id: Int, seconds: Long = 40) = settle(seconds) { find(id)?.isShown == true }
}
