package com.brarilia.common.events;

/**
 * Posted on the EventBus when a backend login fails: the server refused it, or the request itself
 * failed (then the code is the HTTP status).
 */
public class AuthFailEvent {
    private final int errorCode;
    private final String errorMessage;

    public AuthFailEvent(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
