/*
 * Single-method callback; implementors decide whether the point (x, y) counts as inside.
 */
package view.callbacks;

public interface PointFilter {

    public boolean isInside(float x, float y);
}
