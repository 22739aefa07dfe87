// Stand-in for miuix.animation.IVisibleStyle (vendor UI library, not served here): fade a view in or out.
package miuix.animation;

import miuix.animation.base.AnimConfig;

public interface IVisibleStyle {
    enum VisibleType {
        SHOW,
        HIDE
    }

    /** Alpha reached when shown (SHOW) or hidden (HIDE); without types it sets the shown alpha. */
    IVisibleStyle setAlpha(float alpha, VisibleType... types);

    void show(AnimConfig... configs);

    void hide(AnimConfig... configs);
}
