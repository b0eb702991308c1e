/*
 * Stand-in for the DMSDP service's camera custom definition (part of the DMSDP stand-in, see
 * hicar/CarAdapter). The car sends its text form as device property 2015; nothing sets fields.
 */
package com.huawei.dmsdpsdk.camera;

public class CameraCustomDefine {
}
