/*
 * Broadcast receiver that, for any intent it gets, writes three persistent system properties and
 * then starts HiCarService with that same intent, tagged with the extra classname set to
 * BootReceiver.
 */
package com.valdetra.hicar.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdetra.hicar.util.HiCarService;

import hicar.support.core.util.Logger;
import hicar.support.core.util.SystemUtils;

import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Logger.INSTANCE.log("------------------>>>  intent " + intent.getAction());
        SystemUtils.INSTANCE.setProperty("persist.sys.hicar.ap.interface", "wlan0");
        SystemUtils.INSTANCE.setProperty("persist.sys.hicar.apsta.coexist", "1");
        SystemUtils.INSTANCE.setProperty("persist.sys.hicar.reuse.ap", "true");
        // The received intent is reused, so its action and extras reach HiCarService, and setClass
        // turns it into an explicit service intent.
        intent.setClass(context, HiCarService.class);
        intent.putExtra("classname", "BootReceiver");
        context.startService(intent);
    }
}
