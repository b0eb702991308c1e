// Stand-in for the head unit's GPIO native call (a device, not rebuilt): keeps the state of each
// line; the far side (lineState, writes) reads it.
package com.valdetra.jni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolsJni {
    private static final Map<Integer, Integer> LINES = new HashMap<>();
    private static final List<int[]> WRITES = new ArrayList<>();

    public static synchronized void cmd_251_Normal_Io_Set(int io, int value) {
        LINES.put(io, value);
        WRITES.add(new int[] {io, value});
    }

    /** Far side: the line's current state, 0 when never set. */
    public static synchronized int lineState(int io) {
        Integer value = LINES.get(io);
        return value == null ? 0 : value;
    }

    /** Far side: every write, each {io, value}, oldest first; clear() forgets them. */
    public static synchronized List<int[]> writes() {
        return new ArrayList<>(WRITES);
    }

    public static synchronized void clear() {
        LINES.clear();
        WRITES.clear();
    }
}
