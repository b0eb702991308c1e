/*
 * Carries volume data as nullable strings, including maximum, minimum and current levels, and any
 * field may be left null.
 */
package com.valdetra.hicar.bean

data class Volume(
    var support: String? = null,
    var status: String? = null,
    var maxVolume: String? = null,
    var minVolume: String? = null,
    var currentVolume: String? = null,
    var intent: String? = null,
    var volume: String? = null
)
