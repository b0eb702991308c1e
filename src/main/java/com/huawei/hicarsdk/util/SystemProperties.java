/*
 * Reads and writes Android system properties through reflection on the framework's
 * SystemProperties class, and falls back when that class or its methods can't be reached. The
 * class object and the get and set Method handles are cached in volatile static fields. Each is
 * filled lazily under a lock on this class with a second null check, so concurrent first calls
 * resolve it only once. A missing class, a missing method or an invocation error is logged. Get
 * then returns the caller's default value, and set does nothing.
 */
package com.huawei.hicarsdk.util;

import android.text.TextUtils;

import com.huawei.hicarsdk.hiview.HwLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemProperties {
    private static final String CLASS_NAME_SYS_PROP = "android.os.SystemProperties";

    private static final String TAG = "SystemProperties ";

    /**
     * Stays null if the class lookup fails, and the lookup is then tried again on every later get
     * or set call.
     */
    private static volatile Class<?> sSystemProperties;

    private static volatile Method sGet;

    private static volatile Method sSet;

    public static String get(String key, String defaultValue) {
        initClassSystemProperties();
        if (sSystemProperties == null) {
            return defaultValue;
        }
        // Double-checked lookup: the outer check skips the lock once the method is cached, and the
        // inner check stops a thread that waited on the lock from resolving it a second time.
        if (sGet == null) {
            synchronized (SystemProperties.class) {
                if (sGet == null) {
                    sGet = getMethodSecurity(sSystemProperties, "get", String.class, String.class);
                }
            }
        }
        if (sGet == null) {
            return defaultValue;
        }
        try {
            // The receiver argument is ignored by Method.invoke when the target method is static,
            // so passing the Class object here is harmless.
            Object result = sGet.invoke(sSystemProperties, key, defaultValue);
            // A null or non-String result falls through to the default value below.
            if (result instanceof String) {
                return (String) result;
            }
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            HwLog.error(TAG, "invoke \"get\" exception");
        }
        return defaultValue;
    }

    public static void set(String key, String value) {
        initClassSystemProperties();
        if (sSystemProperties == null) {
            return;
        }
        if (sSet == null) {
            synchronized (SystemProperties.class) {
                if (sSet == null) {
                    sSet = getMethodSecurity(sSystemProperties, "set", String.class, String.class);
                }
            }
        }
        if (sSet == null) {
            return;
        }
        try {
            sSet.invoke(sSystemProperties, key, value);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            HwLog.error(TAG, "invoke \"set\" exception");
        }
    }

    private static void initClassSystemProperties() {
        if (sSystemProperties != null) {
            return;
        }
        synchronized (SystemProperties.class) {
            if (sSystemProperties != null) {
                return;
            }
            try {
                sSystemProperties = Class.forName(CLASS_NAME_SYS_PROP);
            } catch (ClassNotFoundException e) {
                HwLog.error(TAG, "Class.forName \"" + CLASS_NAME_SYS_PROP + "\" exception!");
            }
        }
    }

    /**
     * Returns null instead of throwing when the class is null, the name is empty, or getMethod
     * fails; getMethod only finds public methods, including inherited ones.
     */
    private static Method getMethodSecurity(Class<?> clazz, String name, Class<?>... parameterTypes) {
        Method result = null;
        if (clazz == null) {
            HwLog.warn(TAG, "clazz is null!");
            return result;
        }
        if (TextUtils.isEmpty(name)) {
            HwLog.warn(TAG, "name is empty!");
            return result;
        }
        try {
            result = clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException | SecurityException ex) {
            HwLog.error(TAG, "getMethod \"" + name + "\" exception!");
        }
        return result;
    }
}
