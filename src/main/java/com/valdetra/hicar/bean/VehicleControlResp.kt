/*
 * Mutable data holder that groups a response code with optional feature sections, each of which
 * stays null until it is assigned.
 */
package com.valdetra.hicar.bean

data class VehicleControlResp(
    var respCode: String? = null,
    var volume: Volume? = null,
    var airConditioner: AirConditioner? = null,
    var skyLight: SkyLight? = null,
    var vehicleWindow: VehicleWindow? = null,
)
