/*
 * Groups four optional feature models (Volume, AirConditioner, SkyLight and VehicleWindow), and
 * each stays null unless set.
 */
package com.valdetra.hicar.model

data class VehicleControlCapabilityResp(
    var volume: Volume? = null,
    var airConditioner: AirConditioner? = null,
    var skyLight: SkyLight? = null,
    var vehicleWindow: VehicleWindow? = null
)
