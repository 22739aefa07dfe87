/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.miui.mishare.file;

public abstract class FileTargetBase {
}
