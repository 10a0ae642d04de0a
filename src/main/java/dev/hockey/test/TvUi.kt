/*
 * Builds the app's TV-style views in code from one dark palette: text, rows, columns, spacers,
 * tinted icons, focusable buttons and focusable cards. Sizes are given in dp and turned into
 * pixels through the density of whichever context is passed in. Focus drives the look: button and
 * focusCard rebuild their backgrounds, strokes and tints in focus-change listeners, and
 * outlineControls walks a view tree to give each focusable view an outline that shows only while
 * it is focused.
 */
package dev.hockey.test

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils

object TvUi {
    /**
     * Shared palette; line is also the default stroke colour for shape and the unfocused stroke of
     * buttons and cards.
     */
    val ink = Color.rgb(10,19,29); val panel = Color.rgb(19,34,47); val ice = Color.rgb(235,244,245)
    val muted = Color.rgb(144,164,178); val mint = Color.rgb(128,220,199); val line = Color.rgb(41,61,76)
    val amber = Color.rgb(232,188,129)

    /**
     * Truncates toward zero, so at density 1.5 a value of 7 gives 10 pixels rather than 10.5.
     */
    fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * The extension above compiles to a method taking (Context, Int) as well, so this overload
     * needs its own JVM name to avoid a signature clash.
     */
    @JvmName("dpFor") fun dp(context: Context, value: Int) = context.dp(value)
    /**
     * The stroke width is in raw pixels, so callers convert it with dp first.
     */
    fun shape(color:Int, radius:Float=14f, stroke:Int=line, width:Int=1)=GradientDrawable().apply{setColor(color);cornerRadius=radius;setStroke(width,stroke)}
    /**
     * The Int radius is used as pixels as it stands, not converted from dp.
     */
    fun shape(color: Int, radius: Int) = shape(color, radius.toFloat())
    /**
     * Bold is shown with the medium sans-serif family. Labels start unfocusable, so only views
     * made focusable later, as button does, can take focus.
     */
    fun text(context: Context, value: String, size: Float=16f, color:Int=ice, bold:Boolean=false)=TextView(context).apply{text=value;textSize=size;setTextColor(color);typeface=Typeface.create(if(bold)"sans-serif-medium"else"sans-serif",Typeface.NORMAL);includeFontPadding=false;isFocusable=false}
    fun column(context:Context)=LinearLayout(context).apply{orientation=LinearLayout.VERTICAL}
    fun row(context:Context)=LinearLayout(context).apply{orientation=LinearLayout.HORIZONTAL;gravity=Gravity.CENTER_VERTICAL}
    fun space(context:Context,height:Int)=View(context).apply{layoutParams=LinearLayout.LayoutParams(1,context.dp(height))}

    fun drawable(context: Context, resource: Int, color: Int, size: Int = 16): Drawable {
        // mutate gives this drawable its own state, so setTint does not recolour other uses of the
        // same resource; a missing drawable makes !! throw.
        val drawable = context.getDrawable(resource)!!.mutate()
        drawable.setTint(color)
        val pixels = context.dp(size)
        // Drawables with no intrinsic height report 0 or -1, which the coercion raises to 1 to
        // avoid dividing by zero.
        val ratio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.coerceAtLeast(1)
        // Fits the longer side to the box: at density 2 and size 16 (32 px), a 320×512 image gets
        // ratio 0.625 and bounds 20×32, while a 512×256 image gets 32×16.
        drawable.setBounds(0, 0, if (ratio < 1f) (pixels * ratio).toInt() else pixels, if (ratio > 1f) (pixels / ratio).toInt() else pixels)
        return drawable
    }

    fun icon(context: Context, resource: Int, color: Int = mint, size: Int = 20): ImageView =
        ImageView(context).apply {
            setImageDrawable(drawable(context, resource, color, size))
            // The icon is decorative, so screen readers skip it.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            layoutParams = LinearLayout.LayoutParams(context.dp(size), context.dp(size))
        }

    /**
     * The glyph copies the label's current text colour, so set that colour first; a relative start
     * or end slot flips sides in right-to-left layouts.
     */
    fun iconLabel(label: TextView, resource: Int, end: Boolean = false, size: Int = 14): TextView {
        val glyph = drawable(label.context, resource, label.currentTextColor, size)
        label.compoundDrawablePadding = label.context.dp(8)
        label.setCompoundDrawablesRelative(if (end) null else glyph, null, if (end) glyph else null, null)
        return label
    }

    fun focusOutline(view: View) {
        view.foreground = StateListDrawable().apply {
            // The outline is transparent inside with a 3 dp stroke in ice, drawn over the view's
            // own background.
            addState(intArrayOf(android.R.attr.state_focused), shape(Color.TRANSPARENT, view.context.dp(8).toFloat(), ice, view.context.dp(3)))
            // The empty state set matches every state, so it must come after the focused entry,
            // because the first matching entry wins.
            addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
        }
    }

    fun outlineControls(view: View) {
        if (view.isFocusable) focusOutline(view)
        if (view is ViewGroup) for (index in 0 until view.childCount) outlineControls(view.getChildAt(index))
    }

    fun button(context: Context, title: String, primary:Boolean=false, action:()->Unit)=text(context,title,15f,if(primary)mint else ice,true).apply{
        gravity=Gravity.CENTER
        // Icons are picked by the exact title text; any other title gets a button with no icon.
        when (title) {
            "Auto find feed" -> iconLabel(this, R.drawable.fa_play, size = 16)
            "Apply" -> iconLabel(this, R.drawable.fa_check, size = 16)
            "Feeds", "Games" -> iconLabel(this, R.drawable.fa_arrow_left, size = 16)
            "Skip feed" -> iconLabel(this, R.drawable.fa_forward_step, size = 16)
            "Check for feeds" -> iconLabel(this, R.drawable.fa_rotate_right, size = 16)
            "Cancel" -> iconLabel(this, R.drawable.fa_xmark, size = 16)
            "Settings" -> iconLabel(this, R.drawable.fa_gear, size = 16)
            "Refresh", "Reset to 70%" -> iconLabel(this, R.drawable.fa_rotate_right, size = 16)
        }
        setPadding(context.dp(22),context.dp(13),context.dp(22),context.dp(13)); isFocusable=true; isClickable=true
        isFocusableInTouchMode=true; background=shape(panel,context.dp(10).toFloat(),if(primary)mint else line,context.dp(1))
        setOnClickListener{action()}
        // While focused, the button fills with mint under a 3 dp ice stroke and ink text; the icon
        // is retinted with the text colour so it stays visible on each background.
        setOnFocusChangeListener { _, focused ->
            background=shape(if(focused)mint else panel,context.dp(10).toFloat(),if(focused)ice else if(primary)mint else line,context.dp(if(focused)3 else 1))
            val color = if(focused)ink else if(primary)mint else ice
            setTextColor(color); compoundDrawablesRelative.filterNotNull().forEach { it.setTint(color) }; alpha=1f
        }
    }

    fun teamColor(team: NhlTeam?): Int {
        // If the team, its brand or the hex value is missing or invalid, parsing fails and mint is
        // used.
        val primary = runCatching { Color.parseColor("#${team?.brand?.primary}") }.getOrDefault(mint)
        val secondary = runCatching { Color.parseColor("#${team?.brand?.secondary}") }.getOrDefault(mint)
        // Near-black primaries would vanish on the dark panels, so use the secondary colour instead.
        return if (ColorUtils.calculateLuminance(primary) < 0.025) secondary else primary
    }

    /**
     * Mixes 45% ice into the colour, which lightens dark team colours so they can be read on the
     * panels.
     */
    fun readable(color: Int): Int = ColorUtils.blendARGB(color, ice, 0.45f)

    fun focusCard(view: View, accent: Int = mint, action: () -> Unit) = view.run {
        isFocusable = true; isClickable = true
        background = cardBackground(accent, context, false); setOnClickListener { action() }
        setOnFocusChangeListener { _, focused ->
            background = cardBackground(accent, context, focused); animate().alpha(if (focused) 1f else 0.96f).setDuration(150).start()
        }
    }

    /**
     * A diagonal gradient runs from a tint of the accent at the top left (9%, or 32% while
     * focused) to plain panel at the bottom right.
     */
    private fun cardBackground(accent: Int, context: Context, focused: Boolean) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(ColorUtils.blendARGB(panel, accent, if (focused) 0.32f else 0.09f), panel),
    ).apply {
        cornerRadius = context.dp(16).toFloat(); setStroke(context.dp(if (focused) 3 else 1), if (focused) ice else line)
    }
}
