package dev.hockey.test

import android.content.Context
import android.content.res.ColorStateList
import android.widget.LinearLayout
import android.widget.ProgressBar

/** A small indeterminate spinner, size dp square, shown beside a label while work is pending. */
class InlineLoader(context: Context, size: Int = 18) : ProgressBar(context) {
    init {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(TvUi.mint)
        layoutParams = LinearLayout.LayoutParams(TvUi.dp(context, size), TvUi.dp(context, size))
    }
}
