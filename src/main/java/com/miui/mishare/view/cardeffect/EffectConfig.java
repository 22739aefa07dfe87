/*
 * Abstract class with no members, so it adds no behaviour or state.
 */
package com.miui.mishare.view.cardeffect;

public abstract class EffectConfig {
}
