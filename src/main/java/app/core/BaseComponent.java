package app.core;

/**
 * Root of the app's component classes. It holds no state; subclasses add their own members.
 */
public abstract class BaseComponent {
    protected BaseComponent() {
    }
}
