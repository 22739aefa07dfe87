// Stand-in for miuix.animation.FolmeStyle (vendor UI library, not served here): the common "animate to" of the Folme styles.
package miuix.animation;

public interface FolmeStyle {
    /**
     * Animates to a target made of property/value pairs and AnimState objects, with the
     * AnimConfig (or AnimConfig[]) arguments as settings.
     */
    FolmeStyle to(Object... args);
}
