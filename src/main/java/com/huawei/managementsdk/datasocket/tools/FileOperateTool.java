package com.huawei.managementsdk.datasocket.tools;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Management SDK FileOperateTool: reads the dfx upload files.
 */
public class FileOperateTool {
    private static final String MASK = "***";

    /**
     * The kind of log a data socket carries.
     */
    public enum LogType {
        HILOG, HIEVENT
    }

    private FileOperateTool() {
    }

    /**
     * Masks what lies before the last path segment, so a logged URI or path names only its file.
     * For example, "content://provider/user/10/log.zip" gives "content://***log.zip".
     *
     * @param info URI or path text
     * @return the text to log
     */
    public static String filterSensitiveInfos(String info) {
        if (info == null) {
            return "";
        }
        int scheme = info.indexOf("://");
        int start = scheme < 0 ? 0 : scheme + 3;
        int last = info.lastIndexOf('/');
        if (last < start) {
            return info;
        }
        return info.substring(0, start) + MASK + info.substring(last + 1);
    }

    /**
     * Opens the file behind a content URI.
     *
     * @param uri the file's URI
     * @param context context whose resolver opens it
     * @return the stream, or null without a URI or context
     * @throws FileNotFoundException when the provider has no such file
     */
    public static InputStream getInputStream(Uri uri, Context context) throws FileNotFoundException {
        if (uri == null || context == null) {
            return null;
        }
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Closes the stream, ignoring null and close errors.
     *
     * @param in the stream
     */
    public static void closeInputStreamQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            // nothing left to do with a stream that fails to close
        }
    }
}
