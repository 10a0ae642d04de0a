/*
 * Shows the notices returned by ErrorLog.snapshot() as a scrollable list of cards in a centred
 * dialog. render() rebuilds that list each time the dialog is shown, and again after Refresh or
 * Clear logs. Choosing a card opens a second dialog with the notice's full text. That second
 * dialog is held in detailDialog so that only one is open at a time, and it is closed whenever
 * this dialog is dismissed.
 */
package dev.hockey.test

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ErrorLogsDialog(private val activity: Activity) : Dialog(activity) {
    /**
     * Column that render() empties and refills with one card per notice; it sits inside the scroll
     * view.
     */
    private val entries = TvUi.column(activity)
    /**
     * Header label that each render() rewrites with the notice count.
     */
    private val count = TvUi.text(activity, "", 12f, TvUi.muted)
    /**
     * Close goes through the overridden dismiss(), so an open detail dialog closes with it; it
     * also takes focus when the list has no cards.
     */
    private val close = TvUi.button(activity, "Close") { dismiss() }.apply { id = R.id.logs_close }
    /**
     * At most one detail dialog is tracked; showDetails replaces it and dismiss() clears it.
     */
    private var detailDialog: Dialog? = null
    /**
     * The pattern follows the device's 24-hour setting at construction time, e.g. "Mar 5,
     * 14:03:09" or "Mar 5, 2:03:09 PM".
     */
    private val timeFormat = SimpleDateFormat(
        if (DateFormat.is24HourFormat(activity)) "MMM d, HH:mm:ss" else "MMM d, h:mm:ss a",
        Locale.getDefault()
    )

    init {
        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(TvUi.column(activity).apply {
            setPadding(TvUi.dp(activity, 24), TvUi.dp(activity, 22), TvUi.dp(activity, 24), TvUi.dp(activity, 22))
            background = TvUi.shape(TvUi.panel, TvUi.dp(activity, 16))
            // Width 0 with weight 1 lets the title take the spare width and pushes Close to the
            // right edge.
            addView(TvUi.row(activity).apply {
                addView(
                    TvUi.text(activity, "Error logs", 24f, TvUi.ice, true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(close)
            })
            addView(TvUi.space(activity, 12))
            addView(TvUi.row(activity).apply {
                addView(
                    count,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(TvUi.button(activity, "Refresh") { render() }.apply {
                    id = R.id.logs_refresh
                })
                addView(TvUi.space(activity, 1), LinearLayout.LayoutParams(TvUi.dp(activity, 8), 1))
                // Clearing and then re-rendering makes the list show the empty placeholder
                // straight away.
                addView(TvUi.button(activity, "Clear logs") {
                    ErrorLog.clear()
                    render()
                }.apply {
                    id = R.id.logs_clear
                })
            })
            addView(TvUi.space(activity, 12))
            val scroll = ScrollView(activity).apply {
                // The larger right padding leaves room for the scrollbar drawn outside the
                // content.
                setPadding(TvUi.dp(activity, 3), TvUi.dp(activity, 3), TvUi.dp(activity, 16), TvUi.dp(activity, 3))
                scrollBarStyle = View.SCROLLBARS_OUTSIDE_INSET
                addView(entries)
            }
            // Height 0 with weight 1 gives the scroll view only the height left under the header
            // rows, so the header stays visible.
            addView(
                scroll,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
        })
        // A transparent window background lets the rounded panel shape show instead of the default
        // dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setOnShowListener {
            // Size is set on show: the width is the smaller of 780 dp and the screen width minus
            // 40 dp, e.g. 780 dp on a 960 dp screen but 560 dp on a 600 dp screen; the height is
            // worked out the same way.
            window?.setLayout(
                minOf(TvUi.dp(activity, 780), activity.resources.displayMetrics.widthPixels - TvUi.dp(activity, 40)),
                minOf(TvUi.dp(activity, 560), activity.resources.displayMetrics.heightPixels - TvUi.dp(activity, 40))
            )
            window?.setGravity(Gravity.CENTER)
            window?.setDimAmount(0.70f)
            // Rendering on every show makes a reopened dialog reflect new log entries. Focus then
            // goes to the first card, or to Close when no card carries first_error_notice.
            render()
            (entries.findViewById<View>(R.id.first_error_notice) ?: close).requestFocus()
        }
    }

    private fun render() {
        // One snapshot feeds both the count and the cards, so the two always agree.
        val notices = ErrorLog.snapshot()
        count.text = "${notices.size} recent notices"
        entries.removeAllViews()
        // With no notices the placeholder is shown, and the loop below adds nothing.
        if (notices.isEmpty()) {
            entries.addView(
                TvUi.text(activity, "No errors recorded yet.", 16f, TvUi.muted).apply {
                    id = R.id.logs_empty
                }
            )
        }
        // Each notice becomes a full-width card followed by a 10 dp spacer.
        notices.forEachIndexed { index, notice ->
            entries.addView(TvUi.column(activity).apply {
                setPadding(TvUi.dp(activity, 16), TvUi.dp(activity, 14), TvUi.dp(activity, 16), TvUi.dp(activity, 14))
                addView(TvUi.text(activity, "${timeFormat.format(Date(notice.time))}  ·  ${notice.source}", 12f, TvUi.amber))
                addView(TvUi.space(activity, 7))
                addView(TvUi.text(activity, notice.operation, 16f, TvUi.ice, true))
                addView(TvUi.space(activity, 7))
                addView(TvUi.text(activity, notice.detail, 13f, TvUi.muted).apply {
                    // The detail is cut to four lines here; showDetails shows it in full.
                    maxLines = 4
                    ellipsize = TextUtils.TruncateAt.END
                })
                addView(TvUi.space(activity, 7))
                addView(TvUi.text(activity, "OK: details", 11f, TvUi.mint))
                // A spoken summary lets the whole card be announced as one item.
                contentDescription = "${notice.source}. ${notice.operation}. ${notice.detail}. Press OK for details."
                // Only the first card gets this id, which the show listener looks up to place the
                // initial focus.
                if (index == 0) id = R.id.first_error_notice
                // The card is handed to TvUi.focusCard with showDetails(notice) as its callback.
                TvUi.focusCard(this) { showDetails(notice) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            entries.addView(TvUi.space(activity, 10))
        }
    }

    private fun showDetails(notice: ErrorNotice) {
        // Any earlier detail dialog is closed before the reference is replaced, so none is left
        // open untracked.
        detailDialog?.dismiss()
        detailDialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The scroller is made focusable so the show listener can give it focus.
            val scroller = ScrollView(activity).apply { isFocusable = true }
            TvUi.focusOutline(scroller)
            setContentView(TvUi.column(activity).apply {
                setPadding(TvUi.dp(activity, 24), TvUi.dp(activity, 22), TvUi.dp(activity, 24), TvUi.dp(activity, 22))
                background = TvUi.shape(TvUi.panel, TvUi.dp(activity, 16))
                // This dismiss() belongs to the detail dialog, so the list dialog stays open
                // behind it.
                addView(TvUi.button(activity, "Back to logs") { dismiss() }.apply {
                    id = R.id.logs_detail_back
                })
                addView(TvUi.space(activity, 16))
                scroller.addView(TvUi.text(
                    activity,
                    "${timeFormat.format(Date(notice.time))}\n${notice.source}\n${notice.operation}\n\n${notice.detail}",
                    15f,
                    TvUi.ice
                ).apply {
                    id = R.id.logs_detail_text
                    setPadding(TvUi.dp(activity, 8), TvUi.dp(activity, 8), TvUi.dp(activity, 8), TvUi.dp(activity, 8))
                })
                // Height 0 with weight 1 fills the space below the Back button.
                addView(
                    scroller,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                )
            })
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setOnShowListener {
                // The size is capped at 720 × 470 dp, or at the screen size minus 48 dp, whichever
                // is smaller.
                window?.setLayout(
                    minOf(TvUi.dp(activity, 720), activity.resources.displayMetrics.widthPixels - TvUi.dp(activity, 48)),
                    minOf(TvUi.dp(activity, 470), activity.resources.displayMetrics.heightPixels - TvUi.dp(activity, 48))
                )
                window?.setGravity(Gravity.CENTER)
                // Focus starts on the text scroller rather than on the Back button.
                scroller.requestFocus()
            }
            // The detail dialog is shown as soon as it is built.
            show()
        }
    }

    /**
     * Closing the detail dialog first stops it outliving the list on every dismiss path, including
     * the Close button.
     */
    override fun dismiss() {
        detailDialog?.dismiss()
        detailDialog = null
        super.dismiss()
    }
}
