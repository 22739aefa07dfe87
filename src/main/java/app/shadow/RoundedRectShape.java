/*
 * A RectShape that draws and outlines a rounded rectangle with a single mutable corner radius.
 * ShadowDrawable.setCornerRadius changes the radius in place on the shape already in use.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RectShape;

import java.util.Objects;

public class RoundedRectShape extends RectShape {

    private float radius;

    @Override
    public RectShape clone() throws CloneNotSupportedException {
        // Sets radius on the clone so it draws the same corners as the original.
        RoundedRectShape s=(RoundedRectShape) super.clone();
        s.radius=radius;
        return s;
    }

    public RoundedRectShape(float radius){
        this.radius=radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas,Paint paint){
        RectF rect=rect();
        canvas.drawRoundRect(rect,this.radius,this.radius,paint);
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RoundedRectShape that = (RoundedRectShape) o;
        // equals and hashCode both include radius, so setRadius changes the result of both.
        return that.radius == radius;
    }
    @Override
    public void getOutline(Outline outline){
        RectF rect=rect();
        // Edges round inward to whole pixels so the outline stays inside the drawn rect: left 0.5
        // and right 99.5 become 1 and 99.
        int left = (int) Math.ceil(rect.left);
        int right = (int) Math.floor(rect.right);
        int top = (int) Math.ceil(rect.top);
        int bottom = (int) Math.floor(rect.bottom);
        outline.setRoundRect(left, top, right, bottom, this.radius);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), radius);
    }
}
