/*
 * Holds a value and a status for each of four window positions, plus shared fields. Every field is
 * a nullable String defaulting to null, so no value is parsed or checked here.
 */
package com.valdetra.hicar.model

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
