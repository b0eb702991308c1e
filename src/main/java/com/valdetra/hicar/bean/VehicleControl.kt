/*
 * Bundles the volume, air conditioner, skylight and window groups, each nullable.
 */
package com.valdetra.hicar.bean

data class VehicleControl(
    var volume: Volume? = null,
    var airConditioner: AirConditioner? = null,
    var skyLight: SkyLight? = null,
    var vehicleWindow: VehicleWindow? = null
)
