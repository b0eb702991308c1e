/*
 * Background service that, when started with the boolean extra hicarStart set to true, schedules a
 * start of HiCarService 50 ms later. onCreate builds a HandlerThread and a Handler on its looper,
 * onStartCommand decides whether to call restartService, and restartService posts the start
 * request on that handler. onDestroy quits the looper, ending the thread. The Android lifecycle
 * runs onCreate before onStartCommand, so the handler exists by the time restartService is
 * reached.
 */
package com.valdetra.hicar.component;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.valdetra.hicar.util.HiCarService;

import hicar.support.core.util.Logger;

import kotlin.jvm.internal.Intrinsics;

public final class AliveService extends Service {
    public Looper looper;
    public Handler handler;

    public final void restartService() {
        Logger.INSTANCE.log("onReStartService start");
        // When onCreate got no looper, handler stays null and the restart is skipped without
        // logging a failure.
        Handler handler = this.handler;
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    Logger.INSTANCE.log("onReStartService postDelayed start");
                    Intent intent = new Intent(AliveService.this.getBaseContext(), HiCarService.class);
                    // Tags the request so HiCarService receives the name of the component that
                    // started it.
                    intent.putExtra("classname", "AliveService");
                    AliveService.this.getBaseContext().startService(intent);
                }
            }, 50L);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so clients can only start this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.INSTANCE.log("AliveService onCreate");
        HandlerThread thread = new HandlerThread(HiCarService.class.getSimpleName());
        // The thread must be started first, since getLooper waits for the thread to prepare its
        // looper and returns null for a thread that is not alive.
        thread.start();
        Looper looper = thread.getLooper();
        this.looper = looper;
        if (looper != null) {
            this.handler = new Handler(looper);
        }
    }

    @Override
    public void onDestroy() {
        if (this.looper != null) {
            this.looper.quit();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Boolean hicarStart;
        // hicarStart stays null when the service is started with no intent; a missing extra reads
        // as false.
        if (intent != null) {
            hicarStart = Boolean.valueOf(intent.getBooleanExtra("hicarStart", false));
        } else {
            hicarStart = null;
        }
        Logger.INSTANCE.log("AliveService onStartCommand hicarStart:" + hicarStart);
        if (Intrinsics.areEqual(hicarStart, Boolean.TRUE)) {
            restartService();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
