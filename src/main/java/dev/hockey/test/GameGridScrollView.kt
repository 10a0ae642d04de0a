/*
 * Keeps a vertical ScrollView aligned to whole rows of a LinearLayout grid whose children are row
 * LinearLayouts. onLayout measures the row pitch, works out how many full rows fit and their pixel
 * height, then pads the grid bottom so the last page can still start on a row top. Focus moves,
 * touch release, flings and wheel scrolls all jump straight to a row top, and dispatchDraw clips
 * drawing to the full-row height.
 */
package dev.hockey.test

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.abs

/** ScrollView that stops on whole game rows and crops the game area to complete rows. */
class GameGridScrollView(context: Context) : ScrollView(context) {
    private var visibleRows = 1
    private var completeHeight = 0

    init {
        isSmoothScrollingEnabled = false
        isVerticalFadingEdgeEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
    }

    private fun grid() = getChildAt(0) as? LinearLayout

    private fun rows() =
        grid()?.run {
            (0 until childCount)
                .mapNotNull { getChildAt(it) as? LinearLayout }
                .filter { it.childCount > 0 }
        } ?: emptyList()

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val grid = grid() ?: return
        val rows = rows()
        val first = rows.firstOrNull() ?: run { completeHeight = 0 ; return }
        // Pitch is the distance between the tops of the first two non-empty rows; with a single
        // row it falls back to that row's height.
        val pitch = rows.getOrNull(1)?.top?.minus(first.top) ?: first.height
        if (pitch <= 0 || first.height <= 0) return

        val viewport = height - paddingTop - paddingBottom
        // Gap between rows; the last visible row needs no gap below it.
        val rowGap = pitch - first.height
        // Example: viewport 1000, row height 180, pitch 200 gives rowGap 20, visibleRows
        // (1000+20)/200 = 5, completeHeight 5*200-20 = 980.
        visibleRows = ((viewport + rowGap) / pitch).coerceAtLeast(1)
        completeHeight = (visibleRows * pitch - rowGap).coerceAtMost(viewport)

        val lastRow = grid.getChildAt(grid.childCount - 1)
        // When the grid's last child is empty or not a row, its height is already below the rows
        // and is taken off the padding.
        val trailingGap = if (lastRow == rows.last()) 0 else lastRow.height
        val bottom = (viewport - completeHeight - trailingGap).coerceAtLeast(0)
        if (grid.paddingBottom != bottom) {
            grid.setPadding(grid.paddingLeft, grid.paddingTop, grid.paddingRight, bottom)
        }

        findFocus()?.let { scrollTo(0, targetFor(it, rows)) }
    }

    private fun targetFor(focus: View?, rows: List<LinearLayout> = rows()): Int {
        var row = focus
        // Climbs from the focused view to the grid's direct child so that the row can be looked up
        // by index.
        while (row != null && row.parent != grid()) row = row.parent as? View
        val index = rows.indexOf(row)
        if (index < 0) return scrollY

        val firstVisible = rows.indexOfLast { it.top <= scrollY }.coerceAtLeast(0)
        // Example: firstVisible 2 and visibleRows 5 with focus on row 8 gives first 4; the clamp
        // keeps a page from starting past rows.size - visibleRows.
        val first = when {
            index < firstVisible -> index
            index >= firstVisible + visibleRows -> index - visibleRows + 1
            else -> firstVisible
        }.coerceIn(0, (rows.size - visibleRows).coerceAtLeast(0))
        return rows[first].top
    }

    override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect): Int =
        findFocus()?.let { targetFor(it) - scrollY } ?: super.computeScrollDeltaToGetChildRectOnScreen(rect)

    override fun dispatchDraw(canvas: Canvas) {
        val save = canvas.save()
        if (completeHeight > 0) canvas.clipRect(scrollX, scrollY + paddingTop, scrollX + width, scrollY + paddingTop + completeHeight)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }

    private fun snap() {
        val rows = rows()
        if (rows.isEmpty()) return
        val positions = 0..(rows.size - visibleRows).coerceAtLeast(0)
        scrollTo(0, positions.minBy { abs(rows[it].top - scrollY) }.let { rows[it].top })
    }

    override fun fling(velocityY: Int) {
        val rows = rows()
        if (rows.isEmpty()) return
        val positions = 0..(rows.size - visibleRows).coerceAtLeast(0)
        val current = positions.minBy { abs(rows[it].top - scrollY) }
        // Ignores speed and moves one row per call; positive velocity moves down.
        scrollTo(0, rows[(current + if (velocityY > 0) 1 else -1).coerceIn(positions)].top)
    }

    /**
     * Touch scrolls can stop between rows, so release or cancel snaps to the nearest row top.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean =
        super.onTouchEvent(event).also { if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) snap() }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_SCROLL) {
            val v = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
            if (v != 0f) {
                // A positive VSCROLL value moves up one row, and a negative value moves down one
                // row.
                fling(if (v < 0) 1 else -1)
                return true
            }
        }
        return super.onGenericMotionEvent(event)
    }
}
