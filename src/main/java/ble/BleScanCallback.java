/*
 * Base scan callback that logs each distinct record message once, up to a fixed number of distinct
 * messages, until reset() clears the history.
 */
package ble;

import android.bluetooth.le.ScanCallback;

import app.util2.MiShareLogger;

import java.util.HashSet;
import java.util.Set;

public abstract class BleScanCallback extends ScanCallback {
    private final Set<String> seen = new HashSet<>();
    private final int maxRecords;
    private final String tag;

    public void reset() {
        this.seen.clear();
    }

    public BleScanCallback(String tag, int num) {
        this.tag = tag;
        // The limit is capped at 10: num 25 allows 10 distinct log lines, and num 0 or less allows
        // none.
        this.maxRecords = Math.min(num, 10);
    }

    public void addRecord(String msg) {
        if (this.seen.size() < this.maxRecords && !this.seen.contains(msg)) {
            this.seen.add(msg);
            MiShareLogger.debug("BleScanCallback", "[SCAN]" + this.tag + "." + msg);
        }
    }
}
