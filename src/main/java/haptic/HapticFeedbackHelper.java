package haptic;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Plays the app's haptic feedback ids on the device vibrator: 164 tick, 165 heavy click, 166 soft
 * tap, 167 light tap; any other id plays a plain click.
 */
public class HapticFeedbackHelper {
    public static final int TICK = 164;
    public static final int HEAVY_CLICK = 165;
    public static final int SOFT_TAP = 166;
    public static final int LIGHT_TAP = 167;

    private final Vibrator vibrator;

    public HapticFeedbackHelper(Context context) {
        this.vibrator = context.getSystemService(Vibrator.class);
    }

    /**
     * Returns false when the device has no vibrator.
     */
    public boolean performHapticFeedback(int id) {
        if (this.vibrator == null || !this.vibrator.hasVibrator()) {
            return false;
        }
        this.vibrator.vibrate(toEffect(id));
        return true;
    }

    /**
     * The taps are short one-shots, the light tap weaker than the soft one; without amplitude
     * control both fall back to the tick.
     */
    private VibrationEffect toEffect(int id) {
        switch (id) {
            case TICK:
                return VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK);
            case HEAVY_CLICK:
                return VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK);
            case SOFT_TAP:
                return this.vibrator.hasAmplitudeControl()
                        ? VibrationEffect.createOneShot(12L, 80)
                        : VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK);
            case LIGHT_TAP:
                return this.vibrator.hasAmplitudeControl()
                        ? VibrationEffect.createOneShot(8L, 40)
                        : VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK);
            default:
                return VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);
        }
    }
}
