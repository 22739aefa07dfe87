package spanstrategy;

import gridspan.SpanConfig;

/**
 * A fixed number of columns with a fixed gap; the items share the rest of the width.
 */
public final class FixedSpanStrategy {
    private FixedSpanStrategy() {
    }

    public static SpanConfig create(int availableWidth, int spanCount, float spacing) {
        int spans = Math.max(1, spanCount);
        float gap = Math.max(0f, spacing);
        float itemWidth = (availableWidth - (spans - 1) * gap) / spans;
        return SpanConfig.obtain(spans, Math.max(0f, itemWidth), gap);
    }
}
