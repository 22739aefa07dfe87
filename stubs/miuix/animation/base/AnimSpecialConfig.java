// Stand-in for miuix.animation.base.AnimSpecialConfig (vendor UI library, not served here): the settings of one property inside an AnimConfig.
package miuix.animation.base;

public class AnimSpecialConfig extends AnimConfig {

    public AnimSpecialConfig() {
    }
}
