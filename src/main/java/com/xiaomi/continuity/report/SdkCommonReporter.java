/*
 * Sends analytics events through Reporter, either at once via track or as duration events split
 * into two calls. storeTrack saves a map and timeout under a fresh counter key by posting a store
 * message to a dedicated handler thread. dealTrack later posts a track message for that key; the
 * handler then takes the stored entry out, adds the elapsed time as "duration", merges the maps
 * and reports them. A timer message repeating every ten minutes drops expired entries.
 */
package com.xiaomi.continuity.report;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SdkCommonReporter {
    private static final String TAG = ConstantCommon.TAG + SdkCommonReporter.class.getSimpleName();
    private Reporter mReporter = null;
    private Context mContext;
    /**
     * Plain HashMap: it is read and written only inside the handler callback and the two private
     * methods that callback calls, so all access stays on the ReportHandler thread.
     */
    private Map<String, StoredInfo> mStoredInfoMap = new HashMap<>();
    private Handler mWorkHandler;
    /**
     * Atomic so that concurrent storeTrack callers get distinct keys "0", "1", "2" and so on.
     */
    private AtomicLong mMessageCounter = new AtomicLong(0);
    /**
     * 10 * 60 * 1000 = 600,000 ms, the interval between expiry sweeps.
     */
    private static final long period = 10 * 60 * 1000;
    private static SdkCommonReporter sInstance = null;


    private SdkCommonReporter(Context context) {
        Log.d(TAG, "init SdkCommonReporter");
        mContext = context.getApplicationContext();
        mReporter = Reporter.getInstance(mContext, ConstantCommon.CHANNEL_LYRA);
        initWorkHandler();
    }

    /**
     * A null context returns null only while no instance exists; once one is built, later calls
     * ignore their context.
     */
    public static synchronized SdkCommonReporter getInstance(Context context) {
        if (sInstance == null) {
            if (context == null) {
                Log.e(TAG, "getInstance, context = null");
                return null;
            } else {
                sInstance = new SdkCommonReporter(context);
            }

        }
        return sInstance;
    }


    /**
     * Starts a dedicated thread whose Looper runs mWorkCallback, then schedules the first expiry
     * sweep one period later.
     */
    private void initWorkHandler() {
        HandlerThread handlerThread = new HandlerThread("ReportHandler");
        handlerThread.start();
        // mWorkCallback is already set here, because instance field initializers run before the
        // constructor body calls this method.
        mWorkHandler = new Handler(handlerThread.getLooper(), mWorkCallback);
        mWorkHandler.sendEmptyMessageDelayed(ConstantCommon.MSG_HANDLE_TIMER, period);
    }

    private Handler.Callback mWorkCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle data = null;
            switch (msg.what) {
                // Because messages on one Looper are handled in posting order, a store posted
                // before its matching track message is found when that track runs.
                case ConstantCommon.MSG_HANDLE_STORE:
                    data = msg.getData();
                    String key = data.getString(ConstantCommon.DURATION_REPORT_KEY);
                    Log.d(TAG, "store report key = "+ key);
                    StoredInfo storedInfo = data.getParcelable(ConstantCommon.STORE_INFO);
                    // Keys come from the counter, so an entry is never overwritten by another
                    // storeTrack call.
                    mStoredInfoMap.put(key, storedInfo);
                    break;
                case ConstantCommon.MSG_HANDLE_TRACK:
                    data = msg.getData();
                    String eventName = data.getString(ConstantCommon.EVENT_NAME);
                    String reportKey = data.getString(ConstantCommon.DURATION_REPORT_KEY);
                    Log.d(TAG, "deal report key = " + reportKey);
                    StoredInfo paramInfo = data.getParcelable(ConstantCommon.STORE_INFO);
                    handlerTrack(eventName, reportKey, paramInfo);
                    break;
                case ConstantCommon.MSG_HANDLE_TIMER:
                    clearTimeoutInfo();
                    // Re-posting from inside the handler keeps the sweep repeating every period.
                    mWorkHandler.sendEmptyMessageDelayed(ConstantCommon.MSG_HANDLE_TIMER, period);
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.dispatchMessage go on to the Handler's own
            // handleMessage, which a plain Handler leaves empty.
            return false;
        }
    };

    /**
     * Removes entries that are null or past their timeout. Permanent entries (timeout ≤ 0) survive
     * every sweep and leave only through handlerTrack. Removal goes through the iterator so the
     * ongoing loop does not throw ConcurrentModificationException.
     */
    private void clearTimeoutInfo() {
        Log.d(TAG, "clearTimeoutInfo begin, mStoredInfoMap size: " + mStoredInfoMap.size());
        Iterator<Map.Entry<String, StoredInfo>> iterator = mStoredInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, StoredInfo> entry = iterator.next();
            String key = entry.getKey();
            StoredInfo storedInfo = entry.getValue();
            if (storedInfo == null || storedInfo.isOverTime()) {
                iterator.remove();
            }
        }

        Log.d(TAG, "clearTimeoutInfo end, mStoredInfoMap size: " + mStoredInfoMap.size());
    }

    /**
     * Takes the entry out first, so each key reports at most once; a repeated or unknown key only
     * logs. An expired entry is dropped without a report.
     */
    private void handlerTrack(String eventName, String reportKey, StoredInfo paramInfo) {
        StoredInfo storedInfo = mStoredInfoMap.remove(reportKey);
        if (storedInfo == null) {
            Log.e(TAG, "handlerTrack, the report event is non-existent, report key="+reportKey);
            return;
        }
        if (storedInfo.isOverTime()) {
            Log.e(TAG, "handlerTrack, the report event has time out, report key="+reportKey);
            return;
        }
        // Both ends use elapsedRealtime, so wall-clock changes do not skew the result. For
        // example, an entry created at 5,000 ms and handled at 8,200 ms yields a duration of 3,200
        // (a Long).
        long timeOffset = SystemClock.elapsedRealtime() - storedInfo.getCreatedTime();
        Map<String, Object> map = new HashMap<>();
        map.put("duration", timeOffset);
        if (paramInfo != null) {
            Map paramMap = paramInfo.getMap();
            if (paramMap != null ) {
                map.putAll(paramMap);
                paramMap.clear();
            }
        }
        // The merge order is duration, then the dealTrack map, then the stored map, so on
        // duplicate keys the stored values win; a "duration" key in either map replaces the
        // computed one.
        Map storeMap = storedInfo.getMap();

        if (storeMap != null) {
            map.putAll(storeMap);
            storeMap.clear();
        }
        trackInner(eventName, map);
    }

    /**
     * Returns NORMAL as soon as the message is posted. Missing keys, expiry and an empty final map
     * are detected later on the worker thread and are only logged.
     */
    public int dealTrack(String eventName, String durationReportKey, Map map) {
        int result = ErrorCodeEnum.NORMAL.getErrorCode();
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "dealTrack: eventName is empty");
            result = ErrorCodeEnum.EVENT_NAME_ERROR.getErrorCode();
            return result;
        }
        if (TextUtils.isEmpty(durationReportKey)) {
            Log.e(TAG, "dealTrack: durationReportKey is empty");
            return result = ErrorCodeEnum.DURATION_REPORT_KEY_INIT_ERROR.getErrorCode();
        }
        Bundle bundle = new Bundle();
        bundle.putString(ConstantCommon.EVENT_NAME, eventName);
        bundle.putString(ConstantCommon.DURATION_REPORT_KEY, durationReportKey);

        if (map != null && !map.isEmpty()) {
            // Timeout 0 makes this holder permanent, and its creation time is never read; it only
            // carries the extra fields for handlerTrack.
            StoredInfo editInfo = new StoredInfo(map,0, 0);
            bundle.putParcelable(ConstantCommon.STORE_INFO,editInfo);
        }
        sendMessage(ConstantCommon.MSG_HANDLE_TRACK, bundle);
        return result;
    }


    public Context getContext() {
        return mContext;
    }

    public Handler getWorkHandler() {
        return mWorkHandler;
    }

    /**
     * The timeout is in milliseconds, and ≤ 0 never expires. The key is returned before the worker
     * thread has stored the entry, and it must be passed to dealTrack to finish the event.
     */
    public String storeTrack(Map map, long timeout) {
        StoredInfo storedInfo = new StoredInfo(map, timeout, SystemClock.elapsedRealtime());
        String key = String.valueOf(mMessageCounter.getAndIncrement());

        Bundle bundle = new Bundle();
        bundle.putString(ConstantCommon.DURATION_REPORT_KEY, key);
        bundle.putParcelable(ConstantCommon.STORE_INFO,storedInfo);
        sendMessage(ConstantCommon.MSG_HANDLE_STORE, bundle);
        return key;
    }

    /**
     * Reports synchronously on the caller's thread, bypassing the handler and the stored entries.
     */
    public int track(String eventName, Map map) {
        return trackInner(eventName, map);
    }

    /**
     * obtainMessage takes a pooled Message already targeted at mWorkHandler, so sendToTarget
     * queues it on the worker thread.
     */
    private void sendMessage(int event, Bundle data) {
        Message message = mWorkHandler.obtainMessage();
        message.what = event;
        message.setData(data);
        message.sendToTarget();
    }

    /**
     * Copies only String, Integer, Boolean, Double, Float, Long and Bundle values into the Bundle
     * and skips any other type with a log. NORMAL is returned even when values were skipped or
     * mReporter is null and nothing was sent.
     */
    private int trackInner(String eventName, Map<String, Object> map) {
        int result = 0;
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "trackInner: eventName is empty");
            result = ErrorCodeEnum.EVENT_NAME_ERROR.getErrorCode();
            return result;
        }
        if (map == null || map.isEmpty()) {
            Log.e(TAG, "trackInner: map is empty");
            result = ErrorCodeEnum.MAP_ERROR.getErrorCode();
            return result;
        }

        Reporter reporter = mReporter;
        if (reporter != null) {
            Bundle bundle = new Bundle();
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                Object value = entry.getValue();
                String key = entry.getKey();
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (int) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (boolean) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (double) value);
                } else if (value instanceof Float) {
                    bundle.putFloat(key, (float) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (long) value);
                } else if (value instanceof Bundle) {
                    bundle.putBundle(key, (Bundle) value);
                } else {
                    Log.e(TAG, "trackInner: can't find type");
                }

            }
            reporter.track(eventName, bundle);
        }

        result = ErrorCodeEnum.NORMAL.getErrorCode();
        return result;
    }
}
