package com.milerex.bgloc;

/**
 * An error of the location engine with a code: 1000 no location permission, 1001 location
 * settings unreadable, 3 no fix fresh enough in time.
 */
public class PluginException extends Exception {
    public static final int TIMEOUT = 3;

    private final int code;

    public PluginException(String message, int code) {
        super(message);
        this.code = code;
    }

    public PluginException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
