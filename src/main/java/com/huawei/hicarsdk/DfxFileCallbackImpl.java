/*
 * Returns the upload file URI for a given type by passing the type straight to
 * HiView.getUploadFile.
 */
package com.huawei.hicarsdk;

import android.net.Uri;

import com.huawei.hiview.HiView;
import com.huawei.managementsdk.callback.DfxFileCallbackMethods;

/**
 * DfxFileCallbackMethods的实现, 通过HiView获取上传文件
 */
public class DfxFileCallbackImpl implements DfxFileCallbackMethods {
    @Override
    public Uri getUploadFile(int type) {
        return HiView.getUploadFile(type);
    }
}
