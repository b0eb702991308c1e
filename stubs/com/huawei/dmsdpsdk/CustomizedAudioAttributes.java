/*
 * Stand-in for the DMSDP service's audio attributes answer (part of the DMSDP stand-in, see
 * hicar/CarAdapter): what the car answers when the phone asks how to play a stream.
 */
package com.huawei.dmsdpsdk;

import android.media.AudioAttributes;

import java.util.Map;

public class CustomizedAudioAttributes {
    private final AudioAttributes mAudioAttributes;
    private final int mStreamType;
    private final int mFocusGain;
    private final Map<String, String> mExtraInfo;

    public CustomizedAudioAttributes(AudioAttributes audioAttributes, int focusGain,
            Map<String, String> extraInfo) {
        mAudioAttributes = audioAttributes;
        mStreamType = audioAttributes == null ? -1 : audioAttributes.getVolumeControlStream();
        mFocusGain = focusGain;
        mExtraInfo = extraInfo;
    }

    public CustomizedAudioAttributes(int streamType, int focusGain, Map<String, String> extraInfo) {
        mAudioAttributes = null;
        mStreamType = streamType;
        mFocusGain = focusGain;
        mExtraInfo = extraInfo;
    }

    public AudioAttributes getAudioAttributes() {
        return mAudioAttributes;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public int getFocusGain() {
        return mFocusGain;
    }

    public Map<String, String> getExtraInfo() {
        return mExtraInfo;
    }

    @Override
    public String toString() {
        return "CustomizedAudioAttributes{streamType=" + mStreamType + ", focusGain=" + mFocusGain
                + ", audioAttributes=" + mAudioAttributes + '}';
    }
}
