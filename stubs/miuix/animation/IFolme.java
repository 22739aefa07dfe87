// Stand-in for miuix.animation.IFolme (vendor UI library, not served here): the animation styles of one target.
package miuix.animation;

public interface IFolme {
    IStateStyle state();

    ITouchStyle touch();

    IVisibleStyle visible();
}
