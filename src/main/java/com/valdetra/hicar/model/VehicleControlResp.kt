/*
 * Carries the same four feature models as VehicleControlCapabilityResp, plus a respCode kept as a
 * nullable string.
 */
package com.valdetra.hicar.model

data class VehicleControlResp(
    var respCode: String? = null,
    var volume: Volume? = null,
    var airConditioner: AirConditioner? = null,
    var skyLight: SkyLight? = null,
    var vehicleWindow: VehicleWindow? = null
)
