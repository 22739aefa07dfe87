/*
 * Forwards each channel control call to every wrapped LyraL1Advertising, in constructor order, and
 * holds no state of its own.
 */
package app.lyra;

public class CompositeController implements LyraChannelControl {
    private final LyraL1Advertising[] children;

    public CompositeController(LyraL1Advertising... controllers) {
        // Keeps the varargs array as given; an empty array makes every call a no-op, and an
        // exception from one child ends the loop before later children.
        this.children = controllers;
    }

    @Override
    public void startChannels() {
        for (LyraL1Advertising c : children) c.startChannels();
    }

    @Override
    public void stopChannels() {
        for (LyraL1Advertising c : children) c.stopChannels();
    }

    @Override
    public void updateMode(int mode) {
        for (LyraL1Advertising c : children) c.updateMode(mode);
    }

    @Override
    public void pauseChannels() {
        for (LyraL1Advertising c : children) c.pauseChannels();
    }

    @Override
    public void destroy() {
        for (LyraL1Advertising c : children) c.destroy();
    }
}
