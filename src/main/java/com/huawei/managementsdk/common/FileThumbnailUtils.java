/*
 * Turns an image or video file into JPEG bytes whose longer side is at most 400 pixels. Both
 * public entry points get a Bitmap from the platform decoders. They shrink it uniformly when its
 * longer side exceeds the limit, then hand it to getByteFromBitmap for encoding at the top quality
 * setting. An empty path, an undecodable file, or a null or recycled bitmap yields an empty array
 * rather than null, so callers should test the length.
 */
package com.huawei.managementsdk.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

/**
 * file thumbnail utils
 */
public class FileThumbnailUtils {
    private static final String TAG = "FileThumbnailUtils ";

    /**
     * Quality argument for JPEG compression, on the 0 to 100 scale.
     */
    private static final int BITMAP_COMPASS_RATE = 100;

    /**
     * Upper bound in pixels for the longer side of every thumbnail returned.
     */
    private static final int THUMBNAIL_MAX_LEN = 400;

    private FileThumbnailUtils() {
    }

    /**
     * Get thumbnail from image
     *
     * @param filePath The file path to get thumbnail.
     * @return the byte thumbnail of image
     */
    public static byte[] getImageThumbnail(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return new byte[] {};
        }
        // decodeFile returns null when the file can't be decoded, and scaleBitmapCenterCrop turns
        // that into an empty array.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, new BitmapFactory.Options());
        return scaleBitmapCenterCrop(bitmap);
    }

    /**
     * Scales the whole bitmap by one factor, so the aspect ratio is kept and nothing is cut away.
     */
    private static byte[] scaleBitmapCenterCrop(Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) {
            return new byte[] {};
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        if (Math.max(width, height) > THUMBNAIL_MAX_LEN) {
            // Example: a 1600x1200 image gives scale 400/1600 = 0.25 and a 400x300 result; an
            // image whose longer side is 400 or less is encoded unchanged.
            float scale = (float) THUMBNAIL_MAX_LEN / Math.max(width, height);
            LogUtils.i(TAG, "scaleBitmapCenterCrop scale: " + scale);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // The matrix is applied to the full source rectangle, and the true flag requests
            // filtered scaling.
            Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
            return getByteFromBitmap(resizeBmp);
        } else {
            LogUtils.i(TAG, "scaleBitmapCenterCrop no need to scale");
            return getByteFromBitmap(bmp);
        }
    }

    /**
     * Get thumbnail from video
     *
     * @param filePath The file path to get thumbnail.
     * @param kind The kind of thumbnail
     * @return the byte thumbnail of video, return empty byte if fail
     */
    public static byte[] getVideoThumbnail(String filePath, int kind) {
        if (TextUtils.isEmpty(filePath)) {
            return new byte[] {};
        }
        // kind is passed straight to the platform, which uses it to choose the thumbnail size;
        // null comes back if no frame can be extracted.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
        if (bitmap == null || bitmap.isRecycled()) {
            LogUtils.w(TAG, "bitmap is null");
            return new byte[] {};
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Same uniform shrink as for images: a 1920x1080 frame gets scale 400/1920, about 0.208,
        // giving roughly 400x225.
        if (Math.max(width, height) > THUMBNAIL_MAX_LEN) {
            float scale = (float) THUMBNAIL_MAX_LEN / Math.max(width, height);
            LogUtils.i(TAG, "getVideoThumbnail scale: " + scale);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            return getByteFromBitmap(resizeBmp);
        } else {
            LogUtils.i(TAG, "getVideoThumbnail no need to scale");
            return getByteFromBitmap(bitmap);
        }
    }

    private static byte[] getByteFromBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            LogUtils.w(TAG, "bitmap is null");
            return new byte[] {};
        }
        LogUtils.i(TAG, "getByteFromBitmap");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // JPEG keeps no alpha channel, so transparent areas are lost; the stream is in memory and
        // needs no closing.
        bitmap.compress(Bitmap.CompressFormat.JPEG, BITMAP_COMPASS_RATE, outputStream);
        return outputStream.toByteArray();
    }
}
