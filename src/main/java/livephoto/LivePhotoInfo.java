/*
 * Plain value holder for parsed live-photo metadata. LivePhotoDetector reads only type and
 * videoOffset, counting a photo as live when type is 1 and videoOffset is above 0.
 */
package livephoto;

public class LivePhotoInfo {
    private boolean hasVideo = false;
    private int type;
    private int version;
    /**
     * Zero until setVideoOffset runs, and the detector treats 0 or less as no embedded video.
     */
    private int videoOffset;
    private long videoPresentationTimestampUs;

    public int getType() {
        return this.type;
    }

    public int getVideoOffset() {
        return this.videoOffset;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setVideoOffset(int videoOffset) {
        this.videoOffset = videoOffset;
    }

    public void setVideoPresentationTimestampUs(long videoPresentationTimestampUs) {
        this.videoPresentationTimestampUs = videoPresentationTimestampUs;
    }

    @Override
    public String toString() {
        // Lists every field except hasVideo.
        return "LivePhotoInfo{type=" + this.type + ", version=" + this.version + ", videoOffset=" + this.videoOffset + ", videoPresentationTimestampUs=" + this.videoPresentationTimestampUs + '}';
    }
}
