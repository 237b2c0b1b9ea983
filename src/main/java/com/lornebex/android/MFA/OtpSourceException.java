package com.lornebex.android.MFA;

/**
 * Thrown when a one-time code cannot be generated.
 */
public class OtpSourceException extends Exception {

    public OtpSourceException(String message) {
        super(message);
    }

    public OtpSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
