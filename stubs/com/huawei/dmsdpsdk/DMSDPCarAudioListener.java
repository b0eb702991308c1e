/*
 * Stand-in for the DMSDP service's car audio listener (part of the DMSDP stand-in, see
 * hicar/CarAdapter): the phone asks it for the audio attributes of its streams.
 */
package com.huawei.dmsdpsdk;

import java.util.Map;

public interface DMSDPCarAudioListener {
    CustomizedAudioAttributes getCustomizedAudioAttributes(int[] streamTypes, int[] usages,
            int resultPolicy, Map<String, String> map);
}
