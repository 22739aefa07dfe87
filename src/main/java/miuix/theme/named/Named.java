package miuix.theme.named;

/**
 * Indicates that the object is named.
 */
public interface Named {
    /**
     * Returns this object's name. No format or null rule is set here.
     */
    String getName();
}
