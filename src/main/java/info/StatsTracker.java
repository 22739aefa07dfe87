package info;

import stats.StatTracker;

/**
 * Discovery and receive-dialog events of the service binder. Each one is recorded through
 * {@link StatTracker}, with the caller that started discovery as its parameter.
 */
public final class StatsTracker {

    private StatsTracker() {
    }

    /**
     * Discovery was requested by source and preparation has begun.
     */
    public static void trackDiscoverStart(String source) {
        StatTracker.trackDiscoverStarted(source);
    }

    /**
     * Preparation finished and discovery is running for source.
     */
    public static void trackDiscoverReady(String source) {
        StatTracker.trackEvent("discover_ready", source);
    }

    public static void trackReceive() {
        StatTracker.trackReceive();
    }

    public static void trackRefuse() {
        StatTracker.trackRefuse();
    }
}
