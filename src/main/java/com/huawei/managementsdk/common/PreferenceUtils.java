package com.huawei.managementsdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Share Preference Utils
 */
public class PreferenceUtils {
    /**
     * Both methods read and write this single private preference file.
     */
    private static final String PREFERENCE_NAME = "remote_device_prof";

    private static final String TAG = ":PrefUtils_Manage";

    private PreferenceUtils() {
    }

    /**
     * Put boolean to prefers.
     *
     * @param context context
     * @param key key of bool to put
     * @param value value of bool to put
     */
    public static void putBoolean(Context context, String key, boolean value) {
        if (!isValidParam(context, key)) {
            LogUtils.w(TAG, "put fail");
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously and blocks the caller until the value is stored.
        editor.commit();
    }

    /**
     * Get boolean value from prefers.
     *
     * @param context context
     * @param key key of bool to get
     * @param defValue the boolean returned if key_value not found from prefers
     * @return value from key
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // An invalid context or key returns the caller's default instead of throwing.
        if (!isValidParam(context, key)) {
            return defValue;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    /**
     * The key is checked before the context, so when both are bad only the key warning is logged.
     */
    private static boolean isValidParam(Context context, String key) {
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
