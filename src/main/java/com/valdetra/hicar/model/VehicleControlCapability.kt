/*
 * Holds one untyped, nullable value, which stays null until a caller assigns it.
 */
package com.valdetra.hicar.model

data class VehicleControlCapability(
    var obj: Any? = null
)
