package com.hisun.exception;

/**
 * Stand-in for the platform's checked exception: a message, an optional error code, a cause.
 */
public class HiException extends Exception {

    private final String code;

    public HiException(String message) {
        this(null, message);
    }

    public HiException(String code, String message) {
        super(message);
        this.code = code;
    }

    public HiException(Throwable cause) {
        super(cause);
        this.code = null;
    }
}
