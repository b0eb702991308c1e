package com.huawei.hicarsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The surface the phone projects onto. Touches and keys on it go to the phone through DMSDP.
 */
public class HiSightSurfaceView extends SurfaceView {
    public HiSightSurfaceView(Context context) {
        this(context, null);
    }

    public HiSightSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HiSightSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // keys reach a view only when it can take focus
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // every touch is consumed, so the moves and the up of a gesture follow its down
        DmsdpAdapter.getInstance().sendHiSightNotionEvent(event);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return DmsdpAdapter.getInstance().sendHiSightKeyEvent(event) == 0 || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return DmsdpAdapter.getInstance().sendHiSightKeyEvent(event) == 0 || super.onKeyUp(keyCode, event);
    }
}
