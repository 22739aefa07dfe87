// Stand-in for miuix.animation.utils.EaseManager (vendor UI library, not served here): ease styles as springs or timed curves.
package miuix.animation.utils;

import java.util.Arrays;

public class EaseManager {
    /** Style codes: a damped spring (factors: damping ratio, response in seconds). */
    public static final int SPRING_PHY = -2;
    /** Style codes of the timed curves (factor: duration in ms). */
    public static final int LINEAR = 1;
    public static final int QUAD_IN = 2;
    public static final int QUAD_OUT = 3;
    public static final int QUAD_IN_OUT = 4;
    public static final int CUBIC_IN = 5;
    public static final int CUBIC_OUT = 6;
    public static final int CUBIC_IN_OUT = 7;
    public static final int SINE_IN = 14;
    public static final int SINE_OUT = 15;
    public static final int SINE_IN_OUT = 16;

    static final long DEFAULT_DURATION = 300L;
    /** A spring is taken as settled once its envelope is below 1/1000 of the distance. */
    private static final double SETTLE_LOG = Math.log(1000.0);
    private static final long MAX_SPRING_DURATION = 5000L;

    private EaseManager() {
    }

    /**
     * Style {@link #SPRING_PHY} (or any code below -1) reads factors as damping and response;
     * the others read factors[0] as the duration in ms (300 ms when missing).
     */
    public static EaseStyle getStyle(int style, float... factors) {
        return new EaseStyle(style, factors == null ? new float[0] : factors.clone());
    }

    public static class EaseStyle {
        public final int style;
        public final float[] factors;

        public EaseStyle(int style, float[] factors) {
            this.style = style;
            this.factors = factors;
        }

        public boolean isSpring() {
            return style < -1;
        }

        private float factor(int index, float fallback) {
            return factors.length > index ? factors[index] : fallback;
        }

        private double damping() {
            return Math.max(0.01, factor(0, 0.95f));
        }

        private double omega() {
            return 2.0 * Math.PI / Math.max(0.01, factor(1, 0.35f));
        }

        /** The time the ease takes to reach (or settle at) its end, in ms. */
        public long getDuration() {
            if (!isSpring()) {
                return Math.max(0L, (long) factor(0, DEFAULT_DURATION));
            }
            double zeta = damping();
            double omega = omega();
            double decay = zeta < 1.0 ? zeta * omega
                    : zeta == 1.0 ? omega : omega * (zeta - Math.sqrt(zeta * zeta - 1.0));
            long ms = (long) Math.ceil(SETTLE_LOG / decay * 1000.0);
            return Math.min(MAX_SPRING_DURATION, Math.max(1L, ms));
        }

        /**
         * Progress (0 at the start, 1 at the end; a spring may overshoot) after {@code elapsedMs}.
         * {@code velocity} is the start speed as a share of the distance per second; only springs use it.
         */
        public float getProgress(long elapsedMs, float velocity) {
            long duration = getDuration();
            if (elapsedMs >= duration) {
                return 1f;
            }
            if (elapsedMs <= 0) {
                return 0f;
            }
            if (isSpring()) {
                return (float) springAt(elapsedMs / 1000.0, velocity);
            }
            return (float) curveAt((double) elapsedMs / duration);
        }

        /** Damped spring from 0 towards 1 with start speed v0. */
        private double springAt(double t, double v0) {
            double zeta = damping();
            double omega = omega();
            if (zeta < 1.0) {
                double wd = omega * Math.sqrt(1.0 - zeta * zeta);
                double b = (zeta * omega - v0) / wd;
                return 1.0 - Math.exp(-zeta * omega * t) * (Math.cos(wd * t) + b * Math.sin(wd * t));
            }
            if (zeta == 1.0) {
                return 1.0 - Math.exp(-omega * t) * (1.0 + (omega - v0) * t);
            }
            double root = Math.sqrt(zeta * zeta - 1.0);
            double r1 = -omega * (zeta - root);
            double r2 = -omega * (zeta + root);
            // x = 1 - c1 e^(r1 t) - c2 e^(r2 t), with x(0) = 0 and x'(0) = v0.
            double c2 = (v0 + r1) / (r1 - r2);
            double c1 = 1.0 - c2;
            return 1.0 - c1 * Math.exp(r1 * t) - c2 * Math.exp(r2 * t);
        }

        private double curveAt(double x) {
            switch (style) {
                case QUAD_IN:
                    return x * x;
                case QUAD_OUT:
                    return 1 - (1 - x) * (1 - x);
                case QUAD_IN_OUT:
                    return x < 0.5 ? 2 * x * x : 1 - Math.pow(-2 * x + 2, 2) / 2;
                case CUBIC_IN:
                    return x * x * x;
                case CUBIC_OUT:
                    return 1 - Math.pow(1 - x, 3);
                case CUBIC_IN_OUT:
                    return x < 0.5 ? 4 * x * x * x : 1 - Math.pow(-2 * x + 2, 3) / 2;
                case SINE_IN:
                    return 1 - Math.cos(x * Math.PI / 2);
                case SINE_OUT:
                    return Math.sin(x * Math.PI / 2);
                case SINE_IN_OUT:
                    return -(Math.cos(Math.PI * x) - 1) / 2;
                case LINEAR:
                default:
                    return x;
            }
        }

        @Override
        public String toString() {
            return "EaseStyle{style=" + style + ", factors=" + Arrays.toString(factors) + "}";
        }
    }
}
