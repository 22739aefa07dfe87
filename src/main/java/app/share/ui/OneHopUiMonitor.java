package app.share.ui;

import android.os.SystemClock;

import app.util2.MiShareLogger;

/**
 * Tracks whether the full-screen tap-share card (OneHopTransformActivity) is on screen: it is
 * started when the activity starts and hidden when its blur is taken down. Readers ask
 * isUiShowing() before putting up another tap-share surface.
 */
public final class OneHopUiMonitor {
    private static final String TAG = "OneHopUiMonitor";
    private static volatile OneHopUiMonitor instance;

    private boolean showing;
    private long shownAt;

    private OneHopUiMonitor() {
    }

    public static OneHopUiMonitor getInstance() {
        if (instance == null) {
            synchronized (OneHopUiMonitor.class) {
                if (instance == null) {
                    instance = new OneHopUiMonitor();
                }
            }
        }
        return instance;
    }

    public synchronized void onUiStarted() {
        if (!showing) {
            showing = true;
            shownAt = SystemClock.elapsedRealtime();
        }
        MiShareLogger.debug(TAG, "onUiStarted");
    }

    public synchronized void onUiHidden() {
        if (showing) {
            MiShareLogger.debug(TAG, "onUiHidden after " + (SystemClock.elapsedRealtime() - shownAt) + " ms");
        }
        showing = false;
    }

    public synchronized boolean isUiShowing() {
        return showing;
    }
}
