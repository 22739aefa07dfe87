/*
 * Measures transfer timing for a set of keys. The overall start is set at the first startKey, and
 * markEnd fixes the end and computes the average from the summed declared file sizes. Each key
 * keeps a pair of byte count and millisecond timestamp, from which speeds between updates and
 * running maxima are derived. Getters return -1 until the needed marks exist, and nothing is
 * synchronized.
 */
package mishare.transfer2;

import android.util.Pair;

import app.util.ByteUtils;
import app.util2.MiShareLogger;

import java.util.HashMap;
import java.util.Map;

public class SpeedRecorder {
    private long startTime = 0;
    private long endTime = 0;
    private long totalBytes = 0;
    private double avgSpeed = 0.0;
    private double maxSpeed = 0.0;
    private long elapsedMillis = 0;

    private final Map<String, Long> keyStartTimes = new HashMap<>();
    /**
     * Pair first holds the bytes so far and second the time in milliseconds; startKey seeds it as
     * 0 bytes at the current time.
     */
    private final Map<String, Pair<Long, Long>> keyProgress = new HashMap<>();
    private final Map<String, Double> keySpeeds = new HashMap<>();
    private final Map<String, Double> keyMaxSpeeds = new HashMap<>();

    private void ensureStarted() {
        if (startTime == 0) {
            markStart();
        }
    }

    private void recordSpeed(String key, Pair<Long, Long> current, Pair<Long, Long> previous) {
        // Example: previous (1000, 5000) and current (3000, 5500) give calculateSpeed(2000 bytes,
        // 500 ms); the overall maximum is updated across all keys.
        double speed = ByteUtils.calculateSpeed(current.first - previous.first, current.second - previous.second);
        keySpeeds.put(key, speed);
        keyMaxSpeeds.put(key, Math.max(keyMaxSpeeds.getOrDefault(key, 0.0), speed));
        maxSpeed = Math.max(maxSpeed, speed);
    }

    private void markStart() {
        startTime = System.currentTimeMillis();
    }

    public double getAverageSpeed() {
        // -1 means the transfer is not both started and ended.
        if (startTime == 0 || endTime == 0)  {
            MiShareLogger.debug("speed_record", "transfer not started or not completed");
            return -1;
        }
        return avgSpeed;
    }

    public double getSpeedForKey(String key) {
        if (!keyStartTimes.containsKey(key) || !keyProgress.containsKey(key)) {
            MiShareLogger.debug("speed_record", "this key have not record update: " + key);
            return -1;
        }
        // Speed since the key started: the latest byte count over the time from startKey to the
        // last update; before any update both are zero.
        long duration = keyProgress.get(key).second - keyStartTimes.get(key);
        return ByteUtils.calculateSpeed(keyProgress.get(key).first, duration);
    }

    public double getRecordedSpeed(String key) {
        if (!keySpeeds.containsKey(key)) {
            MiShareLogger.debug("speed_record", "this key have not record update: " + key);
            return -1;
        }
        return keySpeeds.get(key);
    }

    public double getMaxSpeed() {
        if (startTime == 0 || endTime == 0) {
            MiShareLogger.debug("speed_record", "transfer not started or not completed");
            return -1;
        }
        return maxSpeed;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getElapsedTime() {
        return elapsedMillis;
    }

    public String getSummary() {
        if (startTime == 0 || endTime == 0) {
            MiShareLogger.error("speed_record", "transfer not started or not completed");
            return "transfer not started or not completed";
        }

        return "total size [ " + totalBytes + " ]byte total spent [ " + elapsedMillis
                + " ]ms, avg speed [ " + avgSpeed + " ]kb/s";
    }

    public void markEnd() {
        if (startTime == 0) {
            MiShareLogger.error("speed_record", " transfer have not start");
            return;
        }

        // A second markEnd is ignored, so the first end time and average stay.
        if (endTime != 0) {
            return;
        }

        endTime = System.currentTimeMillis();
        elapsedMillis = endTime - startTime;
        avgSpeed = ByteUtils.calculateSpeed(totalBytes, elapsedMillis);
    }

    public void startKey(String key, long fileSize) {
        ensureStarted();
        long currentTime = System.currentTimeMillis();
        // Calling startKey again for the same key resets its progress and start time but adds its
        // fileSize to totalBytes a second time.
        keyProgress.put(key, new Pair<>(0L, currentTime));
        keyStartTimes.put(key, currentTime);
        totalBytes += fileSize;
    }

    public void updateKey(String key, Pair<Long, Long> currentValues) {
        if (!keyProgress.containsKey(key)) {
            MiShareLogger.error("speed_record", "this key have not record: " + key);
            return;
        }

        Pair<Long, Long> previousValues = keyProgress.get(key);
        keyProgress.put(key, currentValues);

        // Previous values are null only when a null pair was stored by an earlier update.
        if (previousValues != null) {
            recordSpeed(key, currentValues, previousValues);
        }
    }
}
