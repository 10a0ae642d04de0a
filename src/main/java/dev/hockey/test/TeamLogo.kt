/*
 * Draws a team logo bitmap scaled to fit and centred in the view. With no bitmap, it draws the
 * team's abbreviation as centred text instead, or a code derived from the fallback name.
 */
package dev.hockey.test

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

class TeamLogo(
    context: Context,
    private val team: NhlTeam?,
    private val bitmap: Bitmap?,
    private val fallback: String
) : View(context) {
    /**
     * Bitmap filtering smooths the logo when it is drawn at a scaled size.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * The logo is decorative, so accessibility services skip this view.
     */
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onDraw(canvas: Canvas) {
        val logo = bitmap
        if (logo != null) {
            // The smaller axis ratio keeps the aspect ratio and fits the logo inside the view. A
            // 200×100 view with a 100×100 logo gives scale 1, left 50 and top 0.
            val scale = min(width / logo.width.toFloat(), height / logo.height.toFloat())
            val scaledWidth = logo.width * scale
            val scaledHeight = logo.height * scale
            val left = (width - scaledWidth) / 2f
            val top = (height - scaledHeight) / 2f
            canvas.drawBitmap(
                logo,
                null,
                RectF(left, top, left + scaledWidth, top + scaledHeight),
                paint
            )
            return
        }
        paint.color = TvUi.muted
        paint.textAlign = Paint.Align.CENTER
        // Text size follows the view width, at 27% of it.
        paint.textSize = width * 0.27f
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // The team's own abbreviation wins over the fallback name; only the short code of the
        // derived identity is used.
        val label = team?.abbrev ?: TeamIdentity.forName(fallback).short
        // Ascent is negative and descent positive, so subtracting their average centres the glyph
        // box on the vertical midpoint.
        val baseline = height / 2f - (paint.ascent() + paint.descent()) / 2f
        canvas.drawText(label, width / 2f, baseline, paint)
    }
}
