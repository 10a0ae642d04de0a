/*
 * A focusable card that cycles through team stat slides, one at a time. Slides advance on OK or
 * click, and every six seconds by a main-thread timer that runs only while the view is attached,
 * its window is visible and it lacks focus. Focus changes restyle the border and re-evaluate the
 * timer. update() swaps in fresh slides once club stats arrive and hides the loader.
 */
package dev.hockey.test

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout

class TeamStatCarousel(
    context: Context,
    private val team: NhlTeam?,
    club: ClubStats?
) : LinearLayout(context) {
    /**
     * A null club means the stats are still loading, which the third argument signals to slide
     * building.
     */
    private var pages = ClubData.slides(team, club, club == null)
    private var index = 0
    private val handler = Handler(Looper.getMainLooper())
    private val accent = TvUi.readable(TvUi.teamColor(team))
    private val label = TvUi.text(context, "", 10f, accent, true)
    private val value = TvUi.text(context, "", 38f, TvUi.ice, true)
    private val detail = TvUi.text(context, "", 12f, TvUi.muted)
    private val indicator = TvUi.text(context, "", 10f, TvUi.muted)
    /**
     * The spinner shows only while stats are pending for a known team; INVISIBLE keeps its space
     * in the row.
     */
    private val loader = InlineLoader(context, 12).apply {
        visibility = if (club == null && team != null) VISIBLE else INVISIBLE
        contentDescription = "Loading team stats"
    }
    private val tick = object : Runnable {
        override fun run() {
            // Returns without rescheduling, so the cycle stops until schedule() is called again by
            // focus, attach or visibility events.
            if (!isAttachedToWindow || windowVisibility != VISIBLE || hasFocus()) return
            move(1)
            schedule()
        }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(TvUi.dp(context, 12), TvUi.dp(context, 12), TvUi.dp(context, 12), TvUi.dp(context, 10))
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        label.maxLines = 1
        label.ellipsize = TextUtils.TruncateAt.END
        value.maxLines = 1
        // Long values shrink in 1sp steps from 38 down to 24sp to stay on one line.
        value.setAutoSizeTextTypeUniformWithConfiguration(24, 38, 1, TypedValue.COMPLEX_UNIT_SP)
        detail.maxLines = 2
        detail.ellipsize = TextUtils.TruncateAt.END
        addView(TvUi.row(context).apply {
            addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(loader)
        })
        addView(TvUi.space(context, 6))
        addView(value, LayoutParams(LayoutParams.MATCH_PARENT, TvUi.dp(context, 48)))
        addView(detail, LayoutParams(LayoutParams.MATCH_PARENT, TvUi.dp(context, 34)))
        addView(TvUi.space(context, 7))
        addView(indicator)
        setOnClickListener { move(1) }
        render()
        style(false)
    }

    fun update(club: ClubStats?) {
        // Passes false because data has now arrived, even if it is null; the current index is
        // kept.
        pages = ClubData.slides(team, club, false)
        loader.visibility = INVISIBLE
        render()
    }

    private fun move(delta: Int) {
        // Adding the size before the modulo keeps the result non-negative for negative deltas.
        // With 5 slides, index 4 and delta 1, it wraps to 0.
        index = (index + delta + pages.size) % pages.size
        render()
        // The value fades from 40% to full opacity over 180ms on every change.
        value.alpha = .4f
        value.animate().alpha(1f).setDuration(180).start()
    }

    private fun render() {
        val slide = pages[index]
        label.text = slide.label
        value.text = slide.value
        detail.text = slide.detail
        // The text announces the slide position and the OK-to-advance hint.
        indicator.text = "${index + 1} / ${pages.size}  ·  OK: next stat"
        contentDescription = "${team?.name ?: "Team"}: ${slide.label}, ${slide.value}, ${slide.detail}. " +
            "Stat ${index + 1} of ${pages.size}. Press Enter or OK for the next stat. " +
            "Arrow keys move between controls."
    }

    private fun style(focused: Boolean) {
        // A focused card gets a 3dp accent border, and an unfocused one a 1dp line border.
        background = TvUi.shape(Color.rgb(13, 27, 39), TvUi.dp(context, 10).toFloat(), if (focused) accent else TvUi.line, TvUi.dp(context, if (focused) 3 else 1))
        label.setTextColor(accent)
        value.setTextColor(TvUi.ice)
        detail.setTextColor(TvUi.muted)
        indicator.setTextColor(TvUi.muted)
    }

    private fun schedule() {
        // Clearing first ensures at most one tick is ever pending.
        handler.removeCallbacks(tick)
        if (isAttachedToWindow && windowVisibility == VISIBLE && !hasFocus()) handler.postDelayed(tick, 6_000)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        style(gainFocus)
        schedule()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        schedule()
    }

    override fun onDetachedFromWindow() {
        // Removes the pending tick so it never fires after the view leaves the window.
        handler.removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        schedule()
    }
}
