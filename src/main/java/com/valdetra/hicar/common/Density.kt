/*
 * Converts between dp and pixels using the app's display density, rounding positive results half
 * up: at density 2.0, 10dp gives 20px.
 */
package com.valdetra.hicar.common

import com.valdetra.hicar.app.App

fun dp2px(dp: Float): Int {
    val density = App.context.resources.displayMetrics.density
    return (dp * density + 0.5f).toInt()
}

fun px2dp(px: Float): Int {
    val density = App.context.resources.displayMetrics.density
    return (px / density + 0.5f).toInt()
}
