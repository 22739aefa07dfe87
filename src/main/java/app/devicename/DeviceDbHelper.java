/*
 * Stores device names in one SQLite table and reads them back as DeviceModel objects. Writes pass
 * through runOnWritableDb, which logs and swallows SQLException, so saveDevice and
 * deleteExpiredData report no failure. Reads skip rows older than the expiry threshold from
 * DeviceDbSchema: queryDevice returns null and queryAllDevices an empty list when nothing matches
 * or an error occurs.
 */
package app.devicename;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util2.MiShareLogger;

import com.miui.mishare.MiShareApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class DeviceDbHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    private static final String NAME = "miShare.db";
    /**
     * Opens the database with the application instance as context, so callers need no context of
     * their own.
     */
    public DeviceDbHelper() {
        super(MiShareApplication.getInstance(), NAME, null, VERSION);
    }

    private static void deleteExpired(SQLiteDatabase db) {
        // Rows whose update_time is below getExpiryThreshold, 90 days before DeviceDbSchema was
        // loaded, are removed; the logged count may be zero.
        String whereClause = DeviceDbSchema.Columns.UPDATE_TIME + " < ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = DeviceDbSchema.getExpiryThreshold() + "";
        int count = db.delete(DeviceDbSchema.Tables.NAME, whereClause, whereArgs);
        MiShareLogger.info(TAG, "deleteExpiredData| count = " + count);
    }

    public void deleteExpiredData() {
        runOnWritableDb(DeviceDbHelper::deleteExpired);
    }

    private static void insertDevice(DeviceModel device, SQLiteDatabase db) {
        // device_id is UNIQUE, so a row for an existing id replaces the old row instead of adding
        // a duplicate; a SQLException from replaceOrThrow is caught by runOnWritableDb.
        db.replaceOrThrow(DeviceDbSchema.Tables.NAME, null, DeviceDbSchema.toContentValues(device));
    }

    private void runOnWritableDb(Consumer<SQLiteDatabase> task) {
        try {
            task.accept(getWritableDatabase());
        } catch (SQLException e) {
            MiShareLogger.errorWithThrowable(TAG, "obtainWriteDb meet error", e);
        }
    }

    public void saveDevice(DeviceModel model) {
        runOnWritableDb(db -> insertDevice(model, db));
    }

    public DeviceModel queryDevice(String id) {
        final String sql = "device_id desc limit 1";// 取 id 最大值
        try {
            DeviceModel model = null;
            try (Cursor cursor = getReadableDatabase().query(DeviceDbSchema.Tables.NAME, DeviceDbSchema.Columns.getColumnNames(),
                DeviceDbSchema.Columns.DEVICE_ID + " = ?", new String[] {id}, null, null, sql)) {
                // Only the first row is read; indexes 1 and 2 follow the order of getColumnNames,
                // name then update time.
                while (cursor.moveToNext()) {
                    final String deviceName = cursor.getString(1);
                    final long updateTime = cursor.getLong(2);

                    model = new DeviceModel(id, deviceName, updateTime);
                    break;
                }
            }

            // An expired row is treated the same as a missing one.
            if (model != null && model.isExpired()) {
                MiShareLogger.info(TAG, "deviceData is expired:" + model);
                model = null;
            }

            return model;
        } catch (SQLException e) {
            MiShareLogger.errorWithThrowable(TAG, "sql error", e);
        } catch (Throwable t) {
            MiShareLogger.errorWithThrowable(TAG, "other error", t);
        }
        return null;
    }

    public List<DeviceModel> queryAllDevices() {
        try {
            List<DeviceModel> models;
            try (Cursor cursor = getReadableDatabase().query(DeviceDbSchema.Tables.NAME, DeviceDbSchema.Columns.getColumnNames(),
                DeviceDbSchema.Columns.UPDATE_TIME + " >= ?", new String[] {DeviceDbSchema.getExpiryThreshold() + ""}, null,null, "update_time desc")) {
                models = new ArrayList<>();
                // Rows arrive newest first because of the update_time desc order; index 0 is the
                // device id.
                while (cursor.moveToNext()) {
                    final String deviceId = cursor.getString(0);
                    final String deviceName = cursor.getString(1);
                    final long updateTime = cursor.getLong(2);

                    models.add(new DeviceModel(deviceId, deviceName, updateTime));
                }
            }

            return models;
        } catch (SQLException e) {
            MiShareLogger.errorWithThrowable(TAG, "sql error", e);
        } catch (Throwable t) {
            MiShareLogger.errorWithThrowable(TAG, "other error", t);
        }
        return new ArrayList<>();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // A failure to create the table is logged and rethrown, so creation runs again on the next open.
            DeviceDbSchema.createTable(db);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "onCreate fail", e);
            throw new SQLException("onCreate fail", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing for now, pass through.
    }

    private static final String TAG = "MiShareDbHelper";
}
