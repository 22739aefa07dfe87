/*
 * Defines the deviceName table: its column names, the SQL that creates it, the conversion of a
 * DeviceModel into ContentValues, and two age thresholds measured from the moment the class is
 * loaded.
 */
package app.devicename;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.concurrent.TimeUnit;

/**
 * The table schema.
 */
abstract class DeviceDbSchema {

    public static abstract class Columns {
        /**
         * 设备 id，唯一
         */
        public static final String DEVICE_ID = "device_id";

        /**
         * 设备名
         */
        public static final String DEVICE_NAME = "device_name";

        /**
         * 设备更新时间，用于过期清理
         */
        public static final String UPDATE_TIME = "update_time";

        public static final String[] getColumnNames() {
            return new String[] {DEVICE_ID, DEVICE_NAME, UPDATE_TIME};
        }
    }

    public static final ContentValues toContentValues(DeviceModel model) {
        ContentValues values = new ContentValues();
        values.put(Columns.DEVICE_ID, model.deviceId);
        values.put(Columns.DEVICE_NAME, model.name);
        values.put(Columns.UPDATE_TIME, model.updateTime);
        return values;
    }

    public static final void createTable(SQLiteDatabase db) {
        // Creates _id as an autoincrement key, device_id as TEXT NOT NULL UNIQUE, and device_name
        // and update_time as TEXT.
        final String sql = String.format("CREATE TABLE %s (%s\tINTEGER PRIMARY KEY AUTOINCREMENT,%s\tTEXT NOT NULL UNIQUE,%s\tTEXT,%s\tTEXT)", Tables.NAME
            , BaseColumns._ID, Columns.DEVICE_ID, Columns.DEVICE_NAME, Columns.UPDATE_TIME);
        db.execSQL(sql);
    }

    private static final long ONE_DAY_MILLIS = TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS);
    /**
     * 86,400,000 ms per day times 90 gives 7,776,000,000 ms.
     */
    private static final long EXPIRY_MILLIS = ONE_DAY_MILLIS * 90L;
    /**
     * Captured once at class load, so both thresholds stay fixed for the life of the process
     * instead of following the clock.
     */
    private static final long startTime = System.currentTimeMillis();

    public static final long getExpiryThreshold() {
        return startTime - EXPIRY_MILLIS;
    }

    public static final long getUpdateThreshold() {
        return startTime - ONE_DAY_MILLIS;
    }

    static class Tables {
        static final String NAME = "deviceName";
    }
}
