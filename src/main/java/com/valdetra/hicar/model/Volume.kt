/*
 * Holds volume fields as nullable strings, and nothing here keeps currentVolume between minVolume
 * and maxVolume.
 */
package com.valdetra.hicar.model

data class Volume(
    var support: String? = null,
    var status: String? = null,
    var maxVolume: String? = null,
    var minVolume: String? = null,
    var currentVolume: String? = null,
    var intent: String? = null,
    var volume: String? = null
)
