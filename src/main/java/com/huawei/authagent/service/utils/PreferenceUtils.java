/*
 * Stores and reads boolean flags in one app-private SharedPreferences file, and each access first
 * passes isValidParam. An empty key or a null context turns a write into a logged no-op and a read
 * into the caller's default.
 */
package com.huawei.authagent.service.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PreferenceUtils {
    private static final String TAG = ":PrefUtils_AUTH";

    private static final String PREFERENCE_NAME = "remote_device_prof";

    private PreferenceUtils() {
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (!isValidParam(context, key)) {
            LogUtils.w(TAG, "put fail");
            return;
        }
        SharedPreferences.Editor editor = context.
                getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread, and its success flag is not checked,
        // so a failed write goes unreported.
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (!isValidParam(context, key)) {
            return defValue;
        }
        SharedPreferences preferences = context.
                getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defValue);
    }

    private static boolean isValidParam(Context context, String key) {
        // An empty or null key is rejected before the context is checked, so only the first
        // failing reason is logged.
        if (TextUtils.isEmpty(key)) {
            LogUtils.w(TAG, "key is empty");
            return false;
        }
        if (context == null) {
            LogUtils.w(TAG, "context is null");
            return false;
        }
        return true;
    }
}
