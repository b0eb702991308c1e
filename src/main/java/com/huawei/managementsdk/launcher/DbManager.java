/*
 * Stores, lists, updates and removes per-device app records in the table defined by
 * DatabaseHelper, encrypting each app name, package name and icon with AES under a key taken from
 * a session key string. A caller takes the shared instance from getInstance, then calls init with
 * a Context and initSessionKey before any data call. Without init the data methods return false or
 * an empty list, and without a key the encryption helpers fail. The same key and input always give
 * the same ciphertext in ECB mode, so records are found by comparing the stored encrypted package
 * name with a freshly encrypted one. release closes the database and drops the instance, so both
 * setup calls must be repeated afterwards.
 */
package com.huawei.managementsdk.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 应用数据库管理器类
 */
class DbManager {
    private static final String SQL_CONDITION = " =?";

    /**
     * Expands to "SELECT  * FROM appinfo WHERE deviceId =?"; the device id is bound as an
     * argument, not concatenated into the text.
     */
    private static final String SELECT_QUERY =
            "SELECT  * FROM " + DatabaseHelper.TABLE_NAME + " WHERE " + DatabaseHelper.COLUMNS_DEVICE_ID + SQL_CONDITION;

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Expands to "deviceId =? and appPackage =?", taking the device id and the encrypted package
     * name, in that order, as bind arguments; used by the existence check, update and delete.
     */
    private static final String DEVICE_AND_PKG = DatabaseHelper.COLUMNS_DEVICE_ID + SQL_CONDITION + " and "
            + DatabaseHelper.COLUMNS_APP_PKG + SQL_CONDITION;

    /**
     * Only used to count matches in checkDataIsExist, so the type column is not needed here.
     */
    private static final String[] QUERY_COLUMNS = new String[] {
            DatabaseHelper.KEY_ID, DatabaseHelper.COLUMNS_DEVICE_ID, DatabaseHelper.COLUMNS_APP_NAME,
            DatabaseHelper.COLUMNS_APP_PKG, DatabaseHelper.COLUMNS_APP_ICON
    };

    private static final String TAG = "DbManager: ";

    private static final String EMPTY_STRING = "";

    /**
     * SQLiteDatabase.insert returns -1 when a row could not be inserted.
     */
    private static final int ERROR_OCCURRED = -1;

    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    /**
     * Created lazily under the class lock in getInstance and cleared by release.
     */
    private static DbManager sInstance = null;

    private Context mContext;

    private DatabaseHelper mDatabaseHelper;

    /**
     * Raw AES key bytes set by initSessionKey; null until then, and isSessionKeyInvalid reports
     * exactly that null state.
     */
    private byte[] mSessionKey;

    private DbManager() {}

    /**
     * 获取单例对象
     *
     * @return 返回DbManager
     */
    public static synchronized DbManager getInstance() {
        // Synchronized, so concurrent first calls still create only one instance.
        if (sInstance == null) {
            sInstance = new DbManager();
        }
        return sInstance;
    }

    /**
     * 初始化数据模块
     *
     * @param context 应用上下文
     */
    protected void init(Context context) {
        if (context == null) {
            LogUtils.w(TAG, "context is null");
            return;
        }
        LogUtils.i(TAG, "init");
        mContext = context;
        // An existing helper is kept on repeated init, so calling init twice does not open a
        // second helper; only mContext is replaced.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper(mContext);
        }
    }

    /**
     * 释放DbManager类静态内存
     */
    protected static void release() {
        LogUtils.i(TAG, "release resources");
        if (sInstance != null) {
            // destroy closes the helper's open database and drops the context before the instance
            // reference is cleared.
            sInstance.destroy();
            sInstance = null;
        }
    }

    private void destroy() {
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
        }
        mContext = null;
    }

    /**
     * 初始化session key
     *
     * @param sessionKey 初始session key
     */
    protected void initSessionKey(String sessionKey) {
        if (TextUtils.isEmpty(sessionKey)) {
            LogUtils.w(TAG, "initSessionKey deviceId is empty");
            return;
        }
        try {
            // Takes the first SESSION_KEY_LENGTH characters as UTF-8 bytes. A shorter string
            // throws StringIndexOutOfBoundsException and leaves mSessionKey at its previous value,
            // null on a fresh instance. AES accepts only 16, 24 or 32-byte keys, so characters
            // that encode to several bytes change the key length and make Cipher.init reject it
            // later.
            mSessionKey = sessionKey.substring(0, ManagementConstant.SESSION_KEY_LENGTH).getBytes(UTF_8);
        } catch (StringIndexOutOfBoundsException e) {
            LogUtils.w(TAG, "initSessionKey failed");
        }
    }

    /**
     * 判断是invalid session key，通过校验session key是否是null
     *
     * @return 是否异常
     */
    protected boolean isSessionKeyInvalid() {
        return mSessionKey == null;
    }

    /**
     * 插入app信息数据，如果数据库中存在，则不插入
     *
     * @param deviceId 设备ID
     * @param dataList 数据列表
     * @return 是否插入成功
     */
    protected synchronized boolean insertAppInfoData(String deviceId, List<AppInfoBean> dataList) {
        if (mDatabaseHelper == null) {
            LogUtils.w(TAG, "mDatabaseHelper or mMsgCryptTool is null");
            return false;
        }
        if (TextUtils.isEmpty(deviceId) || CommonUtils.isListEmpty(dataList)) {
            LogUtils.w(TAG, "insert data list or deviceId is null");
            return false;
        }
        // getWritableDatabase may create or upgrade the database on first use through
        // DatabaseHelper.
        SQLiteDatabase writableDatabase = mDatabaseHelper.getWritableDatabase();
        if (writableDatabase == null || !writableDatabase.isOpen()) {
            LogUtils.w(TAG, "get writableDatabase is null");
            return false;
        }
        // insertTotal starts at the list size and drops by one for each item already stored, so
        // the method returns true when every item that was not a duplicate got a new row. For
        // example, with 3 items and 1 already present, 2 successful inserts give 2 == 2 and true.
        int insertCount = 0;
        int insertTotal = dataList.size();
        writableDatabase.beginTransaction();
        try {
            for (AppInfoBean appInfoBean : dataList) {
                // The package name is encrypted once and reused both for the duplicate lookup and
                // the stored value, since lookups only match the encrypted form.
                String appPkgName = encryptToString(appInfoBean.getPkgName());
                // checkDataIsExist returns false for an empty encrypted name, so an item whose
                // name failed to encrypt is not treated as a duplicate and goes on to the insert.
                if (checkDataIsExist(deviceId, appPkgName)) {
                    insertTotal--;
                    continue;
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put(DatabaseHelper.COLUMNS_DEVICE_ID, deviceId);
                contentValues.put(DatabaseHelper.COLUMNS_APP_NAME, encryptToString(appInfoBean.getName()));
                contentValues.put(DatabaseHelper.COLUMNS_APP_PKG, appPkgName);
                // encrypt throws IllegalArgumentException when the key is missing or rejected. The
                // catch below then skips setTransactionSuccessful, so endTransaction rolls back
                // every row this call inserted, and the current item leaves insertCount below
                // insertTotal, returning false.
                contentValues.put(DatabaseHelper.COLUMNS_APP_ICON, encrypt(appInfoBean.getIcon()));
                contentValues.put(DatabaseHelper.COLUMNS_APP_TYPE, appInfoBean.getType());
                long insertResult = writableDatabase.insert(DatabaseHelper.TABLE_NAME, null, contentValues);
                if (insertResult != ERROR_OCCURRED) {
                    insertCount++;
                }
            }
            writableDatabase.setTransactionSuccessful();
        } catch (SQLException | IllegalArgumentException exception) {
            LogUtils.e(TAG, "insert data appInfoBean failed");
        } finally {
            writableDatabase.endTransaction();
            writableDatabase.close();
            SQLiteDatabase readableDatabase = mDatabaseHelper.getReadableDatabase();
            if (readableDatabase != null) {
                readableDatabase.close();
            }
        }
        return insertCount == insertTotal;
    }

    /**
     * 获取所有App信息
     *
     * @param deviceId 设备Id
     * @return 获取所有App信息
     */
    protected synchronized List<AppInfoBean> getAllAppInfo(String deviceId) {
        // 创建接收app信息list
        List<AppInfoBean> appInfoBeans = new ArrayList<>(5);
        if (mDatabaseHelper == null || TextUtils.isEmpty(deviceId)) {
            LogUtils.w(TAG, "getAllAppInfo mDatabaseHelper or deviceId is null");
            return appInfoBeans;
        }
        // 获取数据库连接
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
        if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
            LogUtils.w(TAG, "get writableDatabase is null");
            return appInfoBeans;
        }
        // The read runs inside a transaction that is marked successful only if every row was read.
        sqLiteDatabase.beginTransaction();
        // 查询input包名的data
        try (Cursor cursor = sqLiteDatabase.rawQuery(SELECT_QUERY, new String[] {deviceId})) {
            // 数据处理
            if (cursor.moveToFirst()) {
                do {
                    AppInfoBean appInfo = new AppInfoBean();
                    // Columns are looked up by name, so the column order of SELECT * does not
                    // matter. A name or package that fails to decode or decrypt becomes an empty
                    // string in the bean.
                    appInfo.setName(decryptToString(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMNS_APP_NAME))));
                    appInfo.setPkgName(decryptToString(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMNS_APP_PKG))));
                    // A failing icon decrypt throws out of the loop before this row is added; the
                    // catch below then returns only the rows read before it.
                    appInfo.setIcon(decrypt(cursor.getBlob(cursor.getColumnIndex(DatabaseHelper.COLUMNS_APP_ICON))));
                    appInfo.setType(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMNS_APP_TYPE)));
                    appInfoBeans.add(appInfo);
                } while (cursor.moveToNext());
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (SQLException | IllegalArgumentException exception) {
            LogUtils.e(TAG, "getAllAppInfoBeans failed");
        } finally {
            sqLiteDatabase.endTransaction();
            sqLiteDatabase.close();
        }
        return appInfoBeans;
    }

    /**
     * 更新手机应用信息
     *
     * @param deviceId 设备Id
     * @param dataList 应用信息列表
     * @return 更新是否成功
     */
    protected boolean updateAppInfo(String deviceId, List<AppInfoBean> dataList) {
        if (mDatabaseHelper == null) {
            LogUtils.w(TAG, "databaseHelper or msgCryptTool is null");
            return false;
        }
        if (TextUtils.isEmpty(deviceId) || CommonUtils.isListEmpty(dataList)) {
            LogUtils.w(TAG, "updateAppInfo data list or deviceId is null");
            return false;
        }
        // 获取数据库连接
        SQLiteDatabase writableDatabase = mDatabaseHelper.getWritableDatabase();
        if (writableDatabase == null || !writableDatabase.isOpen()) {
            LogUtils.w(TAG, "writableDatabase is null");
            return false;
        }
        int updateCount = 0;
        writableDatabase.beginTransaction();
        try {
            for (AppInfoBean appInfoBean : dataList) {
                String appPkgName = encryptToString(appInfoBean.getPkgName());
                // An empty result means encryption failed. Such an item is skipped but still
                // counts in dataList.size(), so the method then returns false.
                if (TextUtils.isEmpty(appPkgName)) {
                    continue;
                }
                // 填充update参数
                ContentValues contentValues = new ContentValues();
                contentValues.put(DatabaseHelper.COLUMNS_DEVICE_ID, deviceId);
                contentValues.put(DatabaseHelper.COLUMNS_APP_NAME, encryptToString(appInfoBean.getName()));
                contentValues.put(DatabaseHelper.COLUMNS_APP_PKG, appPkgName);
                contentValues.put(DatabaseHelper.COLUMNS_APP_ICON, encrypt(appInfoBean.getIcon()));
                contentValues.put(DatabaseHelper.COLUMNS_APP_TYPE, appInfoBean.getType());
                // Matches rows by device id and encrypted package name. An item with no stored row
                // updates nothing and makes the result false, while the other items' updates are
                // still committed.
                int result = writableDatabase.update(DatabaseHelper.TABLE_NAME, contentValues, DEVICE_AND_PKG,
                        new String[] {deviceId, appPkgName});
                if (result > 0) {
                    updateCount++;
                }
            }
            writableDatabase.setTransactionSuccessful();
        } catch (SQLException | IllegalArgumentException exception) {
            LogUtils.e(TAG, "updateAppInfo failed");
        } finally {
            writableDatabase.endTransaction();
            writableDatabase.close();
            SQLiteDatabase readableDatabase = mDatabaseHelper.getReadableDatabase();
            if (readableDatabase != null) {
                readableDatabase.close();
            }
        }
        return updateCount == dataList.size();
    }

    /**
     * 删除手机应用信息
     *
     * @param deviceId 设备Id
     * @param dataList 应用信息列表
     * @return 删除结果
     */
    protected boolean deleteAppInfo(String deviceId, List<AppInfoBean> dataList) {
        if (mDatabaseHelper == null) {
            LogUtils.w(TAG, "mDatabaseHelper or mMsgCryptTool is null");
            return false;
        }
        if (TextUtils.isEmpty(deviceId) || CommonUtils.isListEmpty(dataList)) {
            LogUtils.w(TAG, "updateAppInfo data list or deviceId is null");
            return false;
        }
        // 获取数据库连接
        SQLiteDatabase writableDatabase = mDatabaseHelper.getWritableDatabase();
        if (writableDatabase == null || !writableDatabase.isOpen()) {
            LogUtils.w(TAG, "writableDatabase is null");
            return false;
        }
        int deleteCount = 0;
        writableDatabase.beginTransaction();
        try {
            for (AppInfoBean appInfoBean : dataList) {
                // Each item counts only if at least one row was removed, so the result is true
                // only when every listed package was present. Rows removed for the other items
                // stay deleted unless an exception aborts the transaction.
                int result = writableDatabase.delete(DatabaseHelper.TABLE_NAME, DEVICE_AND_PKG,
                        new String[] {deviceId, encryptToString(appInfoBean.getPkgName())});
                if (result > 0) {
                    deleteCount++;
                }
            }
            writableDatabase.setTransactionSuccessful();
        } catch (SQLException | IllegalArgumentException exception) {
            LogUtils.e(TAG, "deleteAppInfo failed");
        } finally {
            writableDatabase.endTransaction();
            writableDatabase.close();
        }
        return deleteCount == dataList.size();
    }

    /**
     * 校验数据是否已经存在
     *
     * @param deviceId 设备Id
     * @param appPkgName app 包名
     * @return true 数据存在，false不存在
     */
    private boolean checkDataIsExist(String deviceId, String appPkgName) {
        if (mDatabaseHelper == null || TextUtils.isEmpty(appPkgName)) {
            LogUtils.w(TAG, "checkDataIsExist mDatabaseHelper or appPkgName is null");
            return false;
        }
        // 获取数据库连接
        SQLiteDatabase readSqLiteDatabase = mDatabaseHelper.getReadableDatabase();
        if (readSqLiteDatabase == null || !readSqLiteDatabase.isOpen()) {
            LogUtils.w(TAG, "readableDatabase is null");
            return false;
        }
        readSqLiteDatabase.beginTransaction();
        // 查询input包名的data
        try (Cursor cursor = readSqLiteDatabase.query(DatabaseHelper.TABLE_NAME, QUERY_COLUMNS, DEVICE_AND_PKG,
                new String[] {deviceId, appPkgName}, null, null, null, null)
        ) {
            // The transaction is marked successful before the count is read, so the early return
            // still lets the finally block end it as successful. Any match for the device and
            // encrypted package counts as existing.
            readSqLiteDatabase.setTransactionSuccessful();
            int count = cursor.getCount();
            return count > 0;
        } catch (SQLException | IllegalArgumentException exception) {
            // 捕获并打印数据库查询异常
            LogUtils.e(TAG, "checkDataIsExist failed");
        } finally {
            readSqLiteDatabase.endTransaction();
        }
        return false;
    }

    /**
     * Builds a new cipher per call with the current mSessionKey; with the same key the same input
     * always yields the same bytes, which the package-name lookups depend on. A null key makes
     * SecretKeySpec throw IllegalArgumentException, and every checked crypto failure is rethrown
     * as that same type, so callers deal with one exception.
     */
    private byte[] encrypt(byte[] info) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mSessionKey, "AES"));
            return cipher.doFinal(info);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            LogUtils.e(TAG, "encrypt failed");
            // as a missing key does, so no record is stored with made-up bytes
            throw new IllegalArgumentException("encrypt failed", e);
        }
    }

    /**
     * Base64 without line breaks gives a single-line string, so equal ciphertexts give equal text
     * for the SQL equality match. Any encryption failure returns an empty string instead of
     * throwing.
     */
    private String encryptToString(String info) {
        try {
            byte[] encryptInfo = encrypt(info.getBytes(UTF_8));
            return Base64.encodeToString(encryptInfo, Base64.NO_WRAP);
        } catch (IllegalArgumentException illegalArgumentException) {
            LogUtils.e(TAG, "encryptToString failed");
            return EMPTY_STRING;
        }
    }

    /**
     * Mirrors encrypt under the current key; checked crypto failures come out as
     * IllegalArgumentException, which getAllAppInfo catches for icons.
     */
    private byte[] decrypt(byte[] info) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mSessionKey, "AES"));
            return cipher.doFinal(info);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            LogUtils.e(TAG, "decrypt failed");
            // as a missing key does, so no made-up bytes are returned as a record
            throw new IllegalArgumentException("decrypt failed", e);
        }
    }

    /**
     * Reverses encryptToString: Base64 decode, then decrypt, then UTF-8. Malformed Base64 also
     * throws IllegalArgumentException, so bad text and bad ciphertext both yield an empty string.
     */
    private String decryptToString(String info) {
        try {
            byte[] decodeInfo = Base64.decode(info, Base64.NO_WRAP);
            byte[] decryptInfo = decrypt(decodeInfo);
            return new String(decryptInfo, UTF_8);
        } catch (IllegalArgumentException illegalArgumentException) {
            LogUtils.e(TAG, "decryptToString failed");
            return EMPTY_STRING;
        }
    }
}
