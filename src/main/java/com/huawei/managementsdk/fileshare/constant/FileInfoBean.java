/*
 * Describes one shared file: its name, size in bytes, type code, thumbnail bytes and md5, plus a
 * local path and a decoded Bitmap for use on this device. The fastjson annotations map the getters
 * to the keys fileName, fileSize, fileType and thumbnail, and keep the path out of serialization.
 * generateFromFile builds an instance from a File by probing its canonical path. A video or an
 * image gets its type code and a thumbnail; any other file keeps the invalid type.
 */
package com.huawei.managementsdk.fileshare.constant;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.managementsdk.common.FileThumbnailUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.MediaFileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 文件基本信息类，含文件大小、类型（图片或视频）、文件缩略图byte[]、文件名
 *
 */
public class FileInfoBean {
    private String mFileName;
    private long mFileSize;
    /**
     * The path is also excluded on its getter and setter, so a local path is never written into
     * the outgoing JSON.
     */
    @JSONField(serialize = false)
    private String mFilePath;
    /**
     * Holds -1 for invalid, 0 for image or 1 for video, matching the SEND_FILE_*_TYPE constants.
     */
    private int mFileType;
    private byte[] mThumbnailByte;
    /**
     * Not set anywhere in this class; callers store a decoded thumbnail here.
     */
    private Bitmap mThumbnailBitmap;
    private String mMd5;

    private FileInfoBean() {
    }

    /**
     * Used by generateFromFile so the bean carries a type code before the file has been probed.
     */
    private FileInfoBean(int fileType) {
        mFileType = fileType;
    }

    /**
     * 文件路径不进行序列化成json发送
     *
     * @return 返回文件路径
     */
    @JSONField(serialize = false)
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * 文件路径不进行序列化成json发送
     *
     * @param filePath 保存文件绝对路径
     */
    @JSONField(serialize = false)
    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    /**
     * 返回文件大小，字节为单位
     *
     * @return 文件大小(字节)
     */
    @JSONField(name = "fileSize")
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * 设置文件大小(字节)
     *
     * @param fileSize 文件大小(字节)
     */
    @JSONField(name = "fileSize")
    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    /**
     * 0:IMAGE图片，1:视频VIDEO
     *
     * @return 文件类型，0为图片，1为视频
     */
    @JSONField(name = "fileType")
    public int getFileType() {
        return mFileType;
    }

    /**
     * @param fileType 0:IMAGE图片，1:视频VIDEO
     */
    @JSONField(name = "fileType")
    public void setFileType(int fileType) {
        mFileType = fileType;
    }

    /**
     * 原始的byte[]格式发送
     *
     * @return 返回缩略图byte[]
     */
    @JSONField(name = "thumbnail")
    public byte[] getThumbnail() {
        return mThumbnailByte;
    }

    /**
     * 原始的byte[]格式发送
     *
     * @param thumbnail 缩略图byte[]
     */
    @JSONField(name = "thumbnail")
    public void setThumbnail(byte[] thumbnail) {
        mThumbnailByte = thumbnail;
    }

    /**
     * 文件名称
     *
     * @return 文件名称
     */
    @JSONField(name = "fileName")
    public String getFileName() {
        return mFileName;
    }

    /**
     * 文件名称
     *
     * @param fileName 文件名称
     */
    @JSONField(name = "fileName")
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * 可用于存放接收到后当前的bitmap图片
     *
     * @return bitmap
     */
    public Bitmap getThumbnailBitmap() {
        return mThumbnailBitmap;
    }

    /**
     * 可用于存放接收到后当前的bitmap图片
     *
     * @param thumbnailBitmap 缩略图bitmap
     */
    public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
        mThumbnailBitmap = thumbnailBitmap;
    }

    /**
     * md5值
     *
     * @return 返回md5值
     */
    public String getMd5() {
        return mMd5;
    }

    /**
     * md5值
     *
     * @param md5 文件md5值
     */
    public void setMd5(String md5) {
        mMd5 = md5;
    }

    /**
     * 根据文件生成文件信息
     *
     * @param imageFile 图片文件
     * @return 文件信息
     */
    public static FileInfoBean generateFromFile(File imageFile) {
        // A null file gives a null result, so callers must check for null before using it.
        if (imageFile == null) {
            return null;
        }
        // Starting with the invalid type means a bean returned after an IOException still reports
        // -1.
        FileInfoBean fileInfoBean = new FileInfoBean(FileShareConstant.SEND_FILE_INVALID_TYPE);
        try {
            // The canonical path is resolved first and can throw. If it does, every other field
            // stays unset: size 0, name and path null, type -1.
            String imagePath = imageFile.getCanonicalPath();
            // File.length returns 0 for a file that does not exist, so a missing file still
            // produces a bean with size 0.
            fileInfoBean.setFileSize(imageFile.length());
            fileInfoBean.setFileName(imageFile.getName());
            fileInfoBean.setFilePath(imagePath);
            int fileType;
            // The video check runs before the image check. A path that neither check accepts ends
            // with type -1 and a null thumbnail.
            if (MediaFileUtils.isVideoFileType(imagePath)) {
                fileType = FileShareConstant.SEND_FILE_VIDEO_TYPE;
                fileInfoBean.setThumbnail(FileThumbnailUtils.getVideoThumbnail(imagePath, MediaStore.Video.Thumbnails.MINI_KIND));
            } else if (MediaFileUtils.isImageFileType(imagePath)) {
                fileType = FileShareConstant.SEND_FILE_PIC_TYPE;
                fileInfoBean.setThumbnail(FileThumbnailUtils.getImageThumbnail(imagePath));
            } else {
                fileType = FileShareConstant.SEND_FILE_INVALID_TYPE;
            }
            // The type is written only after the thumbnail call has returned.
            fileInfoBean.setFileType(fileType);
        } catch (IOException e) {
            LogUtils.e("FileInfoBean", "generateFromFile io exception");
        }
        // The bean is returned even after an IOException; a type of -1 together with a null path
        // marks that outcome.
        return fileInfoBean;
    }

    @Override
    public String toString() {
        // Leaves out the path and md5, and reports only the thumbnail's length, 0 when it is null,
        // instead of its bytes.
        return "FileInfoBean{" +
                "mFileSize=" + mFileSize +
                ", mFileType=" + mFileType +
                ", mFileName='" + mFileName + '\'' +
                ", thumbnailByte len =" + (mThumbnailByte == null ? 0 : mThumbnailByte.length) +
                '}';
    }
}
