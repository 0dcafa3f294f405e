/*
 * Immutable holder: the code and the message are fixed at construction.
 */
package com.calletor.camera.jkpmirrorcamera.billing;

/**
 * A billing service's answer: its response code and a message for the user.
 */
public class BillingResult {
    private final int code;
    private final String message;

    public BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
