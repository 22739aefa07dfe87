/*
 * A checked exception that carries only a message; RUNTIME_NOT_SUPPORT_EXCEPTION is a ready-made
 * message text.
 */
package com.xiaomi.continuity.util;

public class MiContinuityException extends Exception{
    public static String RUNTIME_NOT_SUPPORT_EXCEPTION = "not support";

    public MiContinuityException(String message) {
        super(message);
    }
}
