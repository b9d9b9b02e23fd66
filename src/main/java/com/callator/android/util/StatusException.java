package com.callator.android.util;

/**
 * Thrown when a lookup against the account's state cannot give an answer (for example no account
 * number is stored). Unchecked: some callers catch it and others let it pass.
 */
public class StatusException extends RuntimeException {

    public StatusException(String message) {
        super(message);
    }
}
