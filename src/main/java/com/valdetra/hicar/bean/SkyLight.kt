/*
 * Groups the support, status and intent strings, each null unless set.
 */
package com.valdetra.hicar.bean

data class SkyLight(
    var support: String? = null,
    var status: String? = null,
    var intent: String? = null
)
