package gridspan;

import java.util.ArrayDeque;

/**
 * Result of a span strategy: how many columns, how wide each item is and the gap between two
 * items, all in pixels. Configs are pooled: obtain one, and dispose it once it is replaced.
 */
public class SpanConfig {
    private static final int POOL_SIZE = 4;
    private static final ArrayDeque<SpanConfig> pool = new ArrayDeque<>();

    public int spanCount;
    public float itemWidth;
    public float spacing;

    private SpanConfig() {
    }

    public static SpanConfig obtain(int spanCount, float itemWidth, float spacing) {
        SpanConfig config;
        synchronized (pool) {
            config = pool.pollFirst();
        }
        if (config == null) {
            config = new SpanConfig();
        }
        config.spanCount = spanCount;
        config.itemWidth = itemWidth;
        config.spacing = spacing;
        return config;
    }

    /**
     * Hands the config back for reuse. Its values stay readable until the next obtain.
     */
    public void dispose() {
        synchronized (pool) {
            if (pool.size() < POOL_SIZE && !pool.contains(this)) {
                pool.addLast(this);
            }
        }
    }

    @Override
    public String toString() {
        return "SpanConfig{spanCount=" + this.spanCount + ", itemWidth=" + this.itemWidth + ", spacing=" + this.spacing + "}";
    }
}
