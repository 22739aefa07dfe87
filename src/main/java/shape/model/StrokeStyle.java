/*
 * Maps stroke line caps and joins to the matching Android Paint settings.
 */
package shape.model;

import android.graphics.Paint;

/**
 * Line ends and corners of a stroke, with the paint settings they stand for.
 */
public final class StrokeStyle {
    private StrokeStyle() {
    }

    /**
     * Cap drawn at open path ends; each constant maps to the Paint.Cap of the same name.
     */
    public enum LineCap {
        BUTT,
        ROUND,
        SQUARE;

        public Paint.Cap toPaintCap() {
            switch (this) {
                case ROUND:
                    return Paint.Cap.ROUND;
                case SQUARE:
                    return Paint.Cap.SQUARE;
                // The default branch serves BUTT, the only constant left.
                default:
                    return Paint.Cap.BUTT;
            }
        }
    }

    /**
     * Corner style; ROUND and BEVEL map by name, and the default branch serves MITER.
     */
    public enum LineJoin {
        MITER,
        ROUND,
        BEVEL;

        public Paint.Join toPaintJoin() {
            switch (this) {
                case ROUND:
                    return Paint.Join.ROUND;
                case BEVEL:
                    return Paint.Join.BEVEL;
                default:
                    return Paint.Join.MITER;
            }
        }
    }
}
