package com.huawei.managementsdk.callback;

import android.net.Uri;

/**
 * Provides dfx file related callback method in APK layer.
 */
public interface DfxFileCallbackMethods {
    /**
     * Obtains the file to upload.
     *
     * @param type file type: 0 hilog, 1 hievent
     * @return content URI of the file, or null
     */
    Uri getUploadFile(int type);
}
