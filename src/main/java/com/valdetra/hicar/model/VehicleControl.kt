/*
 * Bundles optional volume, air-conditioner, sunroof and window parts, each defaulting to null.
 */
package com.valdetra.hicar.model

data class VehicleControl(
    var volume: Volume?=null,
  var airConditioner: AirConditioner?=null,
  var skyLight: SkyLight?=null,
  var vehicleWindow: VehicleWindow?=null
)
