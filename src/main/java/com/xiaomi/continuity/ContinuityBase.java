/*
 * Declares an empty abstract base type that adds no fields or methods of its own.
 */
package com.xiaomi.continuity;

public abstract class ContinuityBase {
}
