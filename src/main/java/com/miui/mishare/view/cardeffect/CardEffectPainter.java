/*
 * Loads a fragment shader from a raw resource, compiles it into a RuntimeShader and exposes it as
 * a RenderEffect that draws a sweeping shine over a view's content. The shine parameters are
 * pushed as uniforms once, in the constructor. Time, alpha, resolution, and the sweep and
 * transparency flags change later through setters. Time and alpha live in fields and reach the
 * shader only when updateMaterials or enableSweep pushes them, so a caller must push them before
 * building each frame's effect. stateShow and stateHide fade uAlpha to 1 or 0 over 300 ms through
 * Folme.
 */
package com.miui.mishare.view.cardeffect;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;
import android.os.Build;
import android.util.Log;

import com.miui.mishare.connectivity.R;

import java.io.InputStream;
import java.util.Objects;
import java.util.Scanner;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;

public class CardEffectPainter {
    Context mContext;
    RuntimeShader mCardRuntimeShader;
    Resources mResources;
    float[] uResolution;
    float uShineTime;
    float uShineRotation = 1.2f;
    float uShineWidth = 3.0f;
    float uShineBrightness = 0.7f;
    /**
     * Never sent to the shader; CardSweepAnimator multiplies elapsed seconds by it to advance the
     * shine time.
     */
    float uShineSpeed = 1.5f;
    float uShineInterval = 2.5f;
    float uShineDarken = 0.25f;
    float uShineDecay = 2.0f;
    // Animated by name through Folme
    float uAlpha = 0.0f;
    boolean uEnableSweep = true;

    public CardEffectPainter(Context context) {
        float[] resolution = {0.0f, 0.0f};
        this.uResolution = resolution;
        this.uShineTime = 0.0f;
        this.mContext = context;
        this.mResources = context.getResources();
        ShaderWarmup.warmUp();
        String shaderSource = loadShader(this.mResources, R.raw.shinny_frag);
        // loadShader returns null when reading fails, so requireNonNull makes that failure throw a
        // NullPointerException here.
        RuntimeShader shader = ShaderFactory.create(Objects.requireNonNull(shaderSource));
        this.mCardRuntimeShader = shader;
        // These fixed shine parameters are set only here; no other method in this class changes
        // them.
        shader.setFloatUniform("uRotation", this.uShineRotation);
        this.mCardRuntimeShader.setFloatUniform("uWidth", this.uShineWidth);
        this.mCardRuntimeShader.setFloatUniform("uBrightness", this.uShineBrightness);
        this.mCardRuntimeShader.setFloatUniform("uInterval", this.uShineInterval);
        this.mCardRuntimeShader.setFloatUniform("uDarken", this.uShineDarken);
        this.mCardRuntimeShader.setFloatUniform("uDecay", this.uShineDecay);
        this.mCardRuntimeShader.setFloatUniform("uAlpha", this.uAlpha);
        this.mCardRuntimeShader.setIntUniform("uEnableSweep", this.uEnableSweep ? 1 : 0);
        this.mCardRuntimeShader.setFloatUniform("uCurrentTime", this.uShineTime);
        // Starts in opaque mode; isTransparent can switch it.
        this.mCardRuntimeShader.setIntUniform("uIsTransparent", 0);
    }

    public void enableSweep(boolean enable) {
        this.uEnableSweep = enable;
        this.mCardRuntimeShader.setIntUniform("uEnableSweep", enable ? 1 : 0);
        // Sends the stored time along with the flag, so the shader has the latest time even if
        // updateMaterials has not run since.
        this.mCardRuntimeShader.setFloatUniform("uCurrentTime", this.uShineTime);
    }

    private String loadShader(Resources res, int resId) {
        try (InputStream is = res.openRawResource(resId);
             Scanner scanner = new Scanner(is)) {
            StringBuilder stringBuilder = new StringBuilder();
            while (scanner.hasNextLine()) {
                // Each line is rejoined with a newline, so the result always ends with one
                // trailing newline.
                stringBuilder.append(scanner.nextLine()).append("\n");
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            Log.e("Error", e.toString());
            return null;
        }
    }

    public void setAnimTime(float animTime) {
        this.uShineTime = animTime;
    }

    public void setResolution(int width, int height) {
        float[] resolution = {width, height};
        this.uResolution = resolution;
        // Below API 33 the array is stored but the uniform is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.mCardRuntimeShader.setFloatUniform("uResolution", resolution);
        }
    }

    public void updateMaterials() {
        this.mCardRuntimeShader.setFloatUniform("uAlpha", this.uAlpha);
        // Must run before getRenderEffect on each frame; otherwise the effect uses the previous
        // time and alpha.
        this.mCardRuntimeShader.setFloatUniform("uCurrentTime", this.uShineTime);
    }

    public RenderEffect getRenderEffect() {
        // "uImage" names the shader input that receives the view's own rendered content.
        return RenderEffect.createRuntimeShaderEffect(this.mCardRuntimeShader, "uImage");
    }

    public void stateShow() {
        AnimConfig config = new AnimConfig().setEase(FolmeEase.sinOut((long) 300));
        // Cancelling first stops any fade-out still running, so the two animations do not both
        // drive uAlpha.
        Folme.useValue(this).cancel();
        enableSweep(true);
        Folme.useValue(this).to("uAlpha", Float.valueOf(1.0f), config);
    }

    public void stateHide(final Runnable hide) {
        AnimConfig config = new AnimConfig().setEase(FolmeEase.sinOut((long) 300));
        // With a null callback no listener is attached, so the sweep stays enabled after the fade.
        if (hide != null) {
            config.addListeners(new TransitionListener() {
                @Override // miuix.animation.listener.TransitionListener
                public void onComplete(Object toTag) {
                    CardEffectPainter.this.enableSweep(false);
                    hide.run();
                }

                @Override // miuix.animation.listener.TransitionListener
                public void onCancel(Object toTag) {
                    // A cancelled fade is handled like a finished one, so the callback still runs.
                    CardEffectPainter.this.enableSweep(false);
                    hide.run();
                }
            });
        }
        Folme.useValue(this).cancel();
        Folme.useValue(this).to("uAlpha", Float.valueOf(0.0f), config);
    }

    public void isTransparent(boolean isTransparent) {
        // Sends the transparency flag to the shader as 1 or 0.
        this.mCardRuntimeShader.setIntUniform("uIsTransparent", isTransparent ? 1 : 0);
    }
}
