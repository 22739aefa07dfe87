package spanstrategy;

import gridspan.SpanConfig;

/**
 * Everything scales with the available width: an item takes between minScale and maxScale of
 * it, and the gap is gapRatio of an item's width. The column count is the smallest multiple of
 * stepCount whose items are no wider than maxScale, reduced while items would be narrower than
 * minScale.
 */
public final class ScaledSpanStrategy {
    private ScaledSpanStrategy() {
    }

    public static SpanConfig create(int availableWidth, float minScale, float maxScale, float gapRatio, int stepCount) {
        int step = Math.max(1, stepCount);
        float ratio = Math.max(0f, gapRatio);
        float upper = maxScale > 0f ? maxScale : 1f;
        int spans = step;
        // An item's share of the width with n columns is 1 / (n + (n - 1) * ratio).
        while (share(spans, ratio) > upper && spans < 1000) {
            spans += step;
        }
        while (share(spans, ratio) < minScale && spans > step) {
            spans -= step;
        }
        float itemWidth = availableWidth * share(spans, ratio);
        return SpanConfig.obtain(spans, Math.max(0f, itemWidth), itemWidth * ratio);
    }

    private static float share(int spans, float ratio) {
        return 1f / (spans + (spans - 1) * ratio);
    }
}
