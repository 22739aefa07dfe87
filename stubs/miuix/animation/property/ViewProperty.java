// Stand-in for miuix.animation.property.ViewProperty (vendor UI library, not served here): view attributes mapped to the View setters.
package miuix.animation.property;

import android.view.View;

public abstract class ViewProperty extends FloatProperty<View> {

    /** Below this alpha AUTO_ALPHA treats the view as transparent (one step of 8-bit alpha). */
    private static final float TRANSPARENT_ALPHA = 1f / 256f;

    public static final ViewProperty ALPHA = new ViewProperty("alpha") {
        @Override
        public float getValue(View view) {
            return view.getAlpha();
        }

        @Override
        public void setValue(View view, float value) {
            view.setAlpha(value);
        }
    };

    /** Alpha that also shows the view when it becomes opaque and hides it (INVISIBLE) when fully transparent. */
    public static final ViewProperty AUTO_ALPHA = new ViewProperty("autoAlpha") {
        @Override
        public float getValue(View view) {
            return view.getAlpha();
        }

        @Override
        public void setValue(View view, float value) {
            view.setAlpha(value);
            boolean transparent = Math.abs(value) < TRANSPARENT_ALPHA;
            if (transparent) {
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.INVISIBLE);
                }
            } else if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }
    };

    public static final ViewProperty SCALE_X = new ViewProperty("scaleX") {
        @Override
        public float getValue(View view) {
            return view.getScaleX();
        }

        @Override
        public void setValue(View view, float value) {
            view.setScaleX(value);
        }
    };

    public static final ViewProperty SCALE_Y = new ViewProperty("scaleY") {
        @Override
        public float getValue(View view) {
            return view.getScaleY();
        }

        @Override
        public void setValue(View view, float value) {
            view.setScaleY(value);
        }
    };

    public static final ViewProperty TRANSLATION_X = new ViewProperty("translationX") {
        @Override
        public float getValue(View view) {
            return view.getTranslationX();
        }

        @Override
        public void setValue(View view, float value) {
            view.setTranslationX(value);
        }
    };

    public static final ViewProperty TRANSLATION_Y = new ViewProperty("translationY") {
        @Override
        public float getValue(View view) {
            return view.getTranslationY();
        }

        @Override
        public void setValue(View view, float value) {
            view.setTranslationY(value);
        }
    };

    public static final ViewProperty ROTATION = new ViewProperty("rotation") {
        @Override
        public float getValue(View view) {
            return view.getRotation();
        }

        @Override
        public void setValue(View view, float value) {
            view.setRotation(value);
        }
    };

    public static final ViewProperty ROTATION_X = new ViewProperty("rotationX") {
        @Override
        public float getValue(View view) {
            return view.getRotationX();
        }

        @Override
        public void setValue(View view, float value) {
            view.setRotationX(value);
        }
    };

    public static final ViewProperty X = new ViewProperty("x") {
        @Override
        public float getValue(View view) {
            return view.getX();
        }

        @Override
        public void setValue(View view, float value) {
            view.setX(value);
        }
    };

    public static final ViewProperty Y = new ViewProperty("y") {
        @Override
        public float getValue(View view) {
            return view.getY();
        }

        @Override
        public void setValue(View view, float value) {
            view.setY(value);
        }
    };

    public ViewProperty(String name) {
        super(name);
    }
}
