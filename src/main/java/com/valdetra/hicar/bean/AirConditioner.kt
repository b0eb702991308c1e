/*
 * Air-conditioner values, temperatures included, held as nullable strings that all default to
 * null.
 */
package com.valdetra.hicar.bean

data class AirConditioner(
    var support: String? = null,
    var maxTemperature: String? = null,
    var minTemperature: String? = null,
    var currentTemperature: String? = null,
    var status: String? = null,
    var intent: String? = null,
    var temperature: String? = null
)
