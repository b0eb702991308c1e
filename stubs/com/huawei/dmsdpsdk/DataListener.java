/*
 * Stand-in for the DMSDP service's data listener (part of the DMSDP stand-in, see
 * hicar/CarAdapter): the phone's data on a data type reaches it.
 */
package com.huawei.dmsdpsdk;

public interface DataListener {
    void onDataReceive(DMSDPDevice device, int dataType, byte[] data);
}
