/*
 * Bandwidth and latency hints that ResourceRequest.Builder copies into a BusinessProfile. This
 * class has no setters, so every field stays at its constructor value of 0.
 */
package app.resource;

public class ResProfile {
    private int latencyMax;
    private int latencySuggest;
    private int bandwidthSuggest;
    private int bandwidthMin;

    public ResProfile() {
        this.latencyMax = 0;
        this.latencySuggest = 0;
        this.bandwidthMin = 0;
        this.bandwidthSuggest = 0;
    }

    public int getBandwidthMin() {
        return bandwidthMin;
    }

    public int getBandwidthSuggest() {
        return bandwidthSuggest;
    }

    public int getLatencyMax() {
        return latencyMax;
    }

    public int getLatencySuggest() {
        return latencySuggest;
    }

    @Override
    public String toString() {
        return "ResProfile{" +
                ", latencyMax=" + latencyMax +
                ", latencySuggest=" + latencySuggest +
                ", bandwidthMin=" + bandwidthMin +
                ", bandwidthSuggest=" + bandwidthSuggest +
                '}';
    }
}
