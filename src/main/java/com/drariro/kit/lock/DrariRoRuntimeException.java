/*
 * Unchecked exception that carries an integer status code alongside the message and cause; the
 * message-only constructor sets the code to 0.
 */
package com.drariro.kit.lock;

public class DrariRoRuntimeException extends RuntimeException {
    private final int code;

    public DrariRoRuntimeException(int code, String message) {
        this(code, message, null);
    }

    public DrariRoRuntimeException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public DrariRoRuntimeException(int code, Throwable cause) {
        this(code, null, cause);
    }

    public DrariRoRuntimeException(String message) {
        this(0, message, null);
    }

    public int getCode() {
        return code;
    }
}
