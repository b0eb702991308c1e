/*
 * Answers file-upload requests from the management SDK by passing the requested file type straight
 * to HiView and returning the Uri it gives back.
 */
package com.huawei.hicarsdk.hiview;

import android.net.Uri;

import com.huawei.hiview.HiView;
import com.huawei.managementsdk.callback.DfxFileCallbackMethods;

public class DfxFileCallbackImpl implements DfxFileCallbackMethods {
    @Override
    public Uri getUploadFile(int fileType) {
        return HiView.getUploadFile(fileType);
    }
}
