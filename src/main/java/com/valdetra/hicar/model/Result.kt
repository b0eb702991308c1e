/*
 * Collects call, driving-mode, day-night, voice, navigation-focus and vehicle-control values in
 * one record; each field defaults to null, so an unset value stays distinct from zero or false.
 */
package com.valdetra.hicar.model

data class Result(
    var callState:Int?=null,
    var isCallAvailable:Boolean?=null,
    var drivingMode:Int?=null,
    var dayNightMode:String?=null,
    var voiceState:Int?=null,
    var VehicleControl: VehicleControl?=null,
    var VehicleControlCapability: VehicleControlCapability?=null,
    var VehicleControlCapabilityResp:VehicleControlCapabilityResp?=null,
    var VehicleControlResp: VehicleControlResp?=null,
    var navFocus:String?=null,
    var isUserDisconnect:Int?=null

)
