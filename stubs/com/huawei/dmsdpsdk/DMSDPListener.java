/*
 * Stand-in for the DMSDP service's device listener (part of the DMSDP stand-in, see
 * hicar/CarAdapter): device events (101 connect, 102 disconnect, 106/107 advertising ...) and
 * service events (202..205 set by the phone, 207 playing) reach it.
 */
package com.huawei.dmsdpsdk;

import java.util.Map;

public interface DMSDPListener {
    void onDeviceChange(DMSDPDevice device, int type, Map<String, Object> map);

    void onDeviceServiceChange(DMSDPDeviceService service, int type, Map<String, Object> map);
}
