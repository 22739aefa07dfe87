/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.miui.mishare.app.view;

public abstract class AbstractDeviceCard {
}
