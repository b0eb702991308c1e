/*
 * Holds window data as nullable strings, with a value and a status for each of four window
 * positions, plus shared percent, type and intent fields.
 */
package com.valdetra.hicar.bean

/**
 * Every property defaults to null, so an instance can be built empty and filled in later.
 */
data class VehicleWindow(
    var leftFront: String? = null,
    var leftFrontStatus: String? = null,
    var rightFront: String? = null,
    var rightFrontStatus: String? = null,
    var leftBack: String? = null,
    var leftBackStatus: String? = null,
    var rightBack: String? = null,
    var rightBackStatus: String? = null,
    var isPercentSupport: String? = null,
    var windowType: String? = null,
    var intent: String? = null,
    var percent: String? = null
)
