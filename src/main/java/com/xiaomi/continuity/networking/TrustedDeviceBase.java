/*
 * Empty abstract base type; it declares no fields or methods.
 */
package com.xiaomi.continuity.networking;

public abstract class TrustedDeviceBase {
}
