// Stand-in for the head unit's MCU service client: one report of the MCU (module, code and its
// values), posted on EventBus to the app's subscribers.
package com.valdetra.remote;

import java.util.Arrays;

public class Message {
    public final int module;
    public final int code;
    public final int[] ints;
    public final String[] strs;

    public Message(int module, int code, int[] ints, String[] strs) {
        this.module = module;
        this.code = code;
        this.ints = ints;
        this.strs = strs;
    }

    @Override
    public String toString() {
        return "Message(" + module + ", " + code + ", " + Arrays.toString(ints) + ", " + Arrays.toString(strs) + ")";
    }
}
