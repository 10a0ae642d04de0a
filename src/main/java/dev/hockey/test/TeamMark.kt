/*
 * Draws a circular team badge with a faint tinted fill, a full-colour outline and the short code
 * centred inside, all taken from one TeamIdentity.
 */
package dev.hockey.test

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

class TeamMark(context: Context, private val identity: TeamIdentity) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The 2px inset keeps the 1.5px stroke from being clipped at the view edge.
        val radius = minOf(cx, cy) - 2f
        paint.style = Paint.Style.FILL
        // Alpha 28 out of 255 gives a faint wash of the team colour behind the text.
        paint.color = Color.argb(28, Color.red(identity.color), Color.green(identity.color), Color.blue(identity.color))
        canvas.drawCircle(cx, cy, radius, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        paint.color = identity.color
        canvas.drawCircle(cx, cy, radius, paint)
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        paint.textSize = width * 0.25f
        // Centres the text vertically, using the same ascent and descent trick as the logo
        // fallback.
        val baseline = cy - (paint.ascent() + paint.descent()) / 2f
        canvas.drawText(identity.short, cx, baseline, paint)
    }
}
