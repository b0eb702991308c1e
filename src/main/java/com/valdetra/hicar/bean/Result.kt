/*
 * Holds optional call, driving, day/night, voice and vehicle-control values. Every property
 * defaults to null, so a field that was never set stays null.
 */
package com.valdetra.hicar.bean

data class Result(

    var callState: Int? = null,
    var isCallAvailable: Boolean? = null,
    var drivingMode: Int? = null,
    var dayNightMode: String? = null,
    var voiceState: Int? = null,
    var VehicleControl: VehicleControl? = null,
    var VehicleControlCapability: VehicleControlCapability? = null,
    var VehicleControlCapabilityResp: VehicleControlCapabilityResp? = null,
    var VehicleControlResp: VehicleControlResp? = null,
)
