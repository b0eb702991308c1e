/*
 * Holds sunroof support, status and intent as nullable text fields.
 */
package com.valdetra.hicar.model

data class SkyLight(
    //天窗
    var support: String? = null,
    var status: String? = null,
    var intent:String?=null,
)
