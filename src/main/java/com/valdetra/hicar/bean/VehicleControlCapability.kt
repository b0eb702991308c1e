/*
 * Wraps one untyped value, null by default; readers must cast it.
 */
package com.valdetra.hicar.bean

data class VehicleControlCapability(
    var obj: Any? = null
)
