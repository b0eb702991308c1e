/*
 * Stand-in for the DMSDP service's static HiSight entry (part of the DMSDP stand-in, see
 * hicar/CarAdapter): touch and key events on the car's projection surface go to the phone. They
 * are kept in order, copied, and read on the phone side through hicar.Phone.hiSightEvents().
 */
package com.huawei.dmsdpsdk;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DMSDPAdapter {
    private static final List<Object> HI_SIGHT_EVENTS = new CopyOnWriteArrayList<>();

    private DMSDPAdapter() {
    }

    public static int sendHiSightMotionEvent(MotionEvent motionEvent) {
        if (motionEvent == null) {
            return -1;
        }
        // the caller's event is recycled after dispatch: keep a copy
        HI_SIGHT_EVENTS.add(MotionEvent.obtain(motionEvent));
        return 0;
    }

    public static int sendHiSightKeyEvent(KeyEvent keyEvent) {
        if (keyEvent == null) {
            return -1;
        }
        HI_SIGHT_EVENTS.add(new KeyEvent(keyEvent));
        return 0;
    }

    /** Phone side: the motion and key events the car sent, oldest first (a live list). */
    public static List<Object> getHiSightEvents() {
        return HI_SIGHT_EVENTS;
    }
}
