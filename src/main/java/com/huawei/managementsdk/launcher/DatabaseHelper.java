/*
 * Defines and opens the SQLite database that holds one table of per-device app records (name,
 * package, icon bytes, type), built from the string constants below. The framework calls onCreate
 * on first open to create the table. It calls onUpgrade when the stored version is lower than
 * DATABASE_VERSION, which drops the table and rebuilds it, so stored rows do not survive a schema
 * change.
 */
package com.huawei.managementsdk.launcher;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.managementsdk.common.LogUtils;

/**
 * 应用信息数据库帮助类
 */
class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "appinfo";

    /**
     * 主键
     */
    public static final String KEY_ID = "_id";

    /**
     * 设备号
     */
    public static final String COLUMNS_DEVICE_ID = "deviceId";

    /**
     * 应用名字
     */
    public static final String COLUMNS_APP_NAME = "appName";

    /**
     * 应用包名
     */
    public static final String COLUMNS_APP_PKG = "appPackage";

    /**
     * 应用图标
     */
    public static final String COLUMNS_APP_ICON = "appIcon";

    /**
     * 应用类型
     */
    public static final String COLUMNS_APP_TYPE = "appType";

    private static final String TAG = "DatabaseHelper: ";

    // 数据库名字
    private static final String DATABASE_NAME = "HiCarSDK.db";

    // 版本
    private static final int DATABASE_VERSION = 3;

    /**
     * DROP 字符串
     */
    private static final String DROP = " DROP TABLE IF EXISTS ";

    private static final String CREATE = " CREATE TABLE IF NOT EXISTS ";

    private static final String LEFT_PARENTHESES = " (";

    private static final String RIGHT_PARENTHESES = ");";

    private static final String PRIMARY_KEY_STRING = " INTEGER PRIMARY KEY AUTOINCREMENT, ";

    private static final String TEXT = " TEXT,";

    private static final String BLOB = " BLOB,";

    private static final String INTEGER_NOT_NULL = " INTEGER NOT NULL";

    /**
     * Each TEXT and BLOB fragment ends in a comma and the last column does not, so the pieces join
     * to " CREATE TABLE IF NOT EXISTS appinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, deviceId
     * TEXT,appName TEXT,appPackage TEXT,appIcon BLOB,appType INTEGER NOT NULL);". A new column
     * must keep that comma pattern.
     */
    private static final String CREATE_APP_INFO_TABLE = CREATE + TABLE_NAME + LEFT_PARENTHESES + KEY_ID
            + PRIMARY_KEY_STRING + COLUMNS_DEVICE_ID + TEXT + COLUMNS_APP_NAME + TEXT + COLUMNS_APP_PKG + TEXT
            + COLUMNS_APP_ICON + BLOB + COLUMNS_APP_TYPE + INTEGER_NOT_NULL + RIGHT_PARENTHESES;

    /**
     * DatabaseHelper构造函数
     *
     * @param context 参数
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        LogUtils.i(TAG, "DatabaseHelper");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db == null) {
            LogUtils.w(TAG, "onCreate input db is null");
            return;
        }
        createTable(db, CREATE_APP_INFO_TABLE);
    }

    private void createTable(SQLiteDatabase sqLiteDatabase, String createTable) {
        // SQL errors are only logged, so onCreate returns normally even when the table was not
        // created.
        try {
            LogUtils.i(TAG, "DatabaseHelper createTable");
            sqLiteDatabase.execSQL(createTable);
        } catch (SQLException | IllegalArgumentException exception) {
            LogUtils.e(TAG, "onCreate failed.");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 版本升级
        // 这里简单实现为删除所有的表然后重新创建
        LogUtils.w(TAG, "onUpgrade");
        if (db == null) {
            LogUtils.w(TAG, "onUpgrade input db is null");
            return;
        }
        // Drops whatever the old version held, regardless of oldVersion, and onCreate then
        // recreates the current schema empty.
        db.execSQL(DROP + TABLE_NAME);
        onCreate(db);
    }
}
