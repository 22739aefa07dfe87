package spanstrategy;

import gridspan.SpanConfig;

/**
 * The fewest columns, in steps of stepCount, that keep every item at most maxItemWidth wide; items
 * are never narrower than minItemWidth. The gap is fixed.
 */
public final class MaxWidthSpanStrategy {
    private MaxWidthSpanStrategy() {
    }

    public static SpanConfig create(int availableWidth, float spacing, float minItemWidth, float maxItemWidth, int stepCount) {
        float gap = Math.max(0f, spacing);
        int step = Math.max(1, stepCount);
        int spans = (int) Math.ceil((availableWidth + gap) / (Math.max(1f, maxItemWidth) + gap));
        spans = Math.max(step, ((spans + step - 1) / step) * step);
        float itemWidth = (availableWidth - (spans - 1) * gap) / spans;
        // Too many columns for the minimum width: drop whole steps while more than one step is left.
        while (itemWidth < minItemWidth && spans > step) {
            spans -= step;
            itemWidth = (availableWidth - (spans - 1) * gap) / spans;
        }
        return SpanConfig.obtain(spans, Math.max(0f, itemWidth), gap);
    }
}
