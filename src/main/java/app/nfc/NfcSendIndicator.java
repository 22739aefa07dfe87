package app.nfc;

import android.content.Context;
import android.os.Handler;

import app.mishare.util.HapticUtils;
import app.mishare.util.MainHandler;
import app.util2.MiShareLogger;

/**
 * Haptic feedback of an NFC (tap) send: while the phones connect it pulses a light tick at a
 * steady pace, so the user keeps the phones together; it stops on stop() or after a time limit.
 * State 0 is connecting (pulses); any other state gives one confirm pulse when started.
 */
public class NfcSendIndicator {
    private static final String TAG = "NfcSendIndicator";
    public static final int STATE_CONNECTING = 0;
    private static final long PULSE_INTERVAL_MS = 600L;
    /** The pulses stop by themselves after this, whatever the connection does. */
    private static final long MAX_RUN_MS = 10000L;

    private final Handler handler = MainHandler.getMainHandler();
    private Context context;
    private int state = STATE_CONNECTING;
    private boolean running;
    private long startTime;

    private final Runnable pulse = new Runnable() {
        @Override
        public void run() {
            if (!running || context == null) {
                return;
            }
            if (android.os.SystemClock.elapsedRealtime() - startTime >= MAX_RUN_MS) {
                MiShareLogger.info(TAG, "time limit reached, stop");
                running = false;
                return;
            }
            HapticUtils.performTick(context);
            handler.postDelayed(this, PULSE_INTERVAL_MS);
        }
    };

    public NfcSendIndicator() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void start() {
        if (context == null) {
            MiShareLogger.warn(TAG, "start before init");
            return;
        }
        handler.post(() -> {
            if (state != STATE_CONNECTING) {
                HapticUtils.performConfirm(context);
                return;
            }
            if (running) {
                return;
            }
            MiShareLogger.info(TAG, "start");
            running = true;
            startTime = android.os.SystemClock.elapsedRealtime();
            pulse.run();
        });
    }

    public void stop() {
        handler.post(() -> {
            if (running) {
                MiShareLogger.info(TAG, "stop");
            }
            running = false;
            handler.removeCallbacks(pulse);
        });
    }

    public boolean isRunning() {
        return running;
    }
}
