/*
 * An abstract base class with no members of its own.
 */
package com.xiaomi.continuity.util;

public abstract class UtilBase {
}
