/*
 * Stand-in for the HiView logging service (not rebuilt: the device's logging service). Reported
 * events are kept in memory until onDestroy; upload files are those a caller put there by type.
 */
package com.huawei.hiview;

import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HiView {
    public static final List<HiEvent> REPORTED = new CopyOnWriteArrayList<>();
    public static final Map<Integer, Uri> UPLOAD_FILES = new ConcurrentHashMap<>();

    private HiView() {
    }

    public static void report(HiEvent event) {
        REPORTED.add(event);
    }

    public static Uri getUploadFile(int type) {
        return UPLOAD_FILES.get(type);
    }

    public static void onDestroy() {
        REPORTED.clear();
    }
}
