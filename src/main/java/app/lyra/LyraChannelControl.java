/*
 * Control surface for a channel group: start, pause, stop, mode, destroy.
 */
package app.lyra;

public interface LyraChannelControl {

    void pauseChannels();

    void destroy();

    void startChannels();

    void updateMode(int mode);

    void stopChannels();
}
