package spanstrategy;

import gridspan.SpanConfig;

/**
 * As many columns as fit with every item at least minItemWidth wide, but no more columns than
 * there are items. Items grow to share the width, up to maxItemWidth; the gap is fixed.
 */
public final class MinWidthSpanStrategy {
    private MinWidthSpanStrategy() {
    }

    public static SpanConfig create(int availableWidth, float spacing, float minItemWidth, float maxItemWidth, int itemCount) {
        float gap = Math.max(0f, spacing);
        int spans = (int) Math.floor((availableWidth + gap) / (Math.max(1f, minItemWidth) + gap));
        spans = Math.max(1, spans);
        if (itemCount > 0) {
            spans = Math.min(spans, itemCount);
        }
        float itemWidth = (availableWidth - (spans - 1) * gap) / spans;
        if (maxItemWidth > 0f) {
            itemWidth = Math.min(itemWidth, maxItemWidth);
        }
        return SpanConfig.obtain(spans, Math.max(0f, itemWidth), gap);
    }
}
