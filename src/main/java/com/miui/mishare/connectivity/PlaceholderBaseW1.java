/*
 * Empty abstract class with no members; only subclasses can be instantiated.
 */
package com.miui.mishare.connectivity;

public abstract class PlaceholderBaseW1 {
}
