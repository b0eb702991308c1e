/*
 * Holds air-conditioner values as nullable strings, so temperatures and status arrive as text and
 * any may be absent.
 */
package com.valdetra.hicar.model

data class AirConditioner(
    //support,maxTemperature,minTemperature,currentTemperature,status,intent,temperature
    var support: String? = null,
    var maxTemperature: String? = null,
    var minTemperature: String? = null,
    var currentTemperature: String? = null,

    var status: String? = null,
    var intent:String?=null,
    var  temperature:String?=null
)
