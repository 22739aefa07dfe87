package blur;

/**
 * Settings of a live blur, chained: blurView.createBlurTarget(target).setBlurAlgorithm(a)
 * .setBlurRadius(8f).setBlurAutoUpdate(true).
 */
public interface BlurOptions {
    BlurOptions setBlurAlgorithm(BlurAlgorithm blurAlgorithm);

    /**
     * Keeps redrawing the blur whenever the blurred content draws again.
     */
    BlurOptions setAutoInvalidate(boolean autoInvalidate);

    /**
     * Lays a faint noise over the blur so smooth gradients do not band.
     */
    BlurOptions setApplyNoise(boolean applyNoise);

    BlurOptions setBlurRadius(float radius);

    /**
     * Same as setAutoInvalidate.
     */
    default BlurOptions setBlurAutoUpdate(boolean autoUpdate) {
        return setAutoInvalidate(autoUpdate);
    }

    /**
     * Turns the blur on or off; a blur that is off stops following its content. Strategies that
     * can skip drawing override this.
     */
    default BlurOptions setBlurEnabled(boolean enabled) {
        return setAutoInvalidate(enabled);
    }
}
