// Stand-in for tracing.Trace (androidx.tracing.Trace under a shuffled package; library not served here): wraps android.os.Trace.
package tracing;

/** Marks sections in the system trace. */
public final class Trace {
    private Trace() {
    }

    public static boolean isEnabled() {
        return android.os.Trace.isEnabled();
    }

    public static void beginSection(String label) {
        android.os.Trace.beginSection(label);
    }

    public static void endSection() {
        android.os.Trace.endSection();
    }
}
