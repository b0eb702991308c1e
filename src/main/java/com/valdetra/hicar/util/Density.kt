package com.valdetra.hicar.util

import com.valdetra.hicar.app.App

/**
 * Convert Dp to Px
 * @param dp Value on dp to convert to px
 * @return value in px
 */
fun dp2px(dp: Float): Int {
    val scale = App.context.resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to nearest: 3dp at density 1.5 gives 4.5 + 0.5 = 5px.
    return (dp * scale + 0.5f).toInt()
}

/**
 * Convert Px to Dp
 * @param px Value on px to convert to dp
 * @return value in dp
 */
fun px2dp(px: Float): Int {
    val scale = App.context.resources.displayMetrics.density
    // toInt truncates toward zero, so negative inputs round toward zero, not to nearest.
    return (px / scale + 0.5f).toInt()
}
