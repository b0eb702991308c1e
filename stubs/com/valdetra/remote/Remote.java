// Stand-in for the head unit's MCU service client (the MCU itself is a device, not rebuilt).
// The client side is what the app calls: getAutoTools connects and, once it returned, posts
// ConnEvent("conn", true) on EventBus; observe reports the current values of the observed codes
// as Messages on EventBus; command is kept, and where the MCU answers (module 0 code 0, the
// foreground app id) the new state is reported. The far side (Remote.Mcu, for tests and the start) plays the MCU: it sets a
// value, reported at once when observed, and reads the commands sent.
package com.valdetra.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Remote {
    private static Remote sInstance;

    private final Map<Long, Message> mValues = new HashMap<>();
    private final Set<Long> mObserved = new HashSet<>();
    private final List<int[]> mCommands = new ArrayList<>();
    private boolean mConnected;

    public static synchronized Remote getAutoTools(Context context) {
        if (sInstance == null) {
            sInstance = new Remote();
        }
        sInstance.mConnected = true;
        // the connection is reported once made, as a bound service's is: after this call returns
        new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new ConnEvent("conn", true)));
        return sInstance;
    }

    private static long key(int module, int code) {
        return ((long) module << 32) | (code & 0xFFFFFFFFL);
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public void observe(int module, int... codes) {
        List<Message> current = new ArrayList<>();
        synchronized (this) {
            for (int code : codes) {
                mObserved.add(key(module, code));
                Message value = mValues.get(key(module, code));
                if (value != null) {
                    current.add(value);
                }
            }
        }
        for (Message msg : current) {
            EventBus.getDefault().post(msg);
        }
    }

    public void command(int module, int code, int value) {
        synchronized (this) {
            mCommands.add(new int[] {module, code, value});
        }
        if (module == 0 && code == 0) {
            Mcu.set(0, 0, new int[] {value}, null);
        }
    }

    /** The far side: plays the MCU for tests and the start. */
    public static final class Mcu {
        private Mcu() {
        }

        private static synchronized Remote remote() {
            if (sInstance == null) {
                sInstance = new Remote();
            }
            return sInstance;
        }

        /** Sets the MCU's value of module/code; reported at once when the app observes it. */
        public static void set(int module, int code, int[] ints, String[] strs) {
            Remote remote = remote();
            Message msg = new Message(module, code, ints, strs);
            boolean observed;
            synchronized (remote) {
                remote.mValues.put(key(module, code), msg);
                observed = remote.mObserved.contains(key(module, code));
            }
            if (observed) {
                EventBus.getDefault().post(msg);
            }
        }

        public static void set(int module, int code, int value) {
            set(module, code, new int[] {value}, null);
        }

        public static void set(int module, int code, String value) {
            set(module, code, null, new String[] {value});
        }

        /** The commands the app sent, each {module, code, value}, oldest first. */
        public static List<int[]> commands() {
            Remote remote = remote();
            synchronized (remote) {
                return new ArrayList<>(remote.mCommands);
            }
        }

        /** Forgets values, observations and commands: a fresh MCU, not yet connected. */
        public static void reset() {
            Remote remote = remote();
            synchronized (remote) {
                remote.mValues.clear();
                remote.mObserved.clear();
                remote.mCommands.clear();
                remote.mConnected = false;
            }
        }
    }
}
