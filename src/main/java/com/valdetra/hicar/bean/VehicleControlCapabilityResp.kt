/*
 * Carries the same four nullable groups as VehicleControl, each null by default.
 */
package com.valdetra.hicar.bean

data class VehicleControlCapabilityResp(
    var volume: Volume? = null,
    var airConditioner: AirConditioner? = null,
    var skyLight: SkyLight? = null,
    var vehicleWindow: VehicleWindow? = null
)
