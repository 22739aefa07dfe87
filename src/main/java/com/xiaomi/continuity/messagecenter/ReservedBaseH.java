package com.xiaomi.continuity.messagecenter;

/**
 * Empty placeholder base class.
 */
public abstract class ReservedBaseH {
}
