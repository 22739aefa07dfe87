/*
 * Mutable holder for one tree node's mark, span, view, weight and order, each with a getter and
 * setter. Setters store values as given without checks; weight starts at 0 and the others at Java
 * defaults.
 */
package viewtree;

import android.view.View;

public class ViewNode {
    private int mark;
    private int span;
    private View view;
    private float weight = 0.0f;
    private int order;

    public int getSpan() {
        return span;
    }

    public int getMark() {
        return mark;
    }

    public View getView() {
        return view;
    }

    public float getWeight() {
        return weight;
    }

    public int getOrder() {
        return order;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
