/*
 * Session listener that also carries an active flag its owner can toggle.
 */
package app.onehop;

public interface TapSession extends SessionEventListener {
    boolean isActive();

    void setActive(boolean active);
}
