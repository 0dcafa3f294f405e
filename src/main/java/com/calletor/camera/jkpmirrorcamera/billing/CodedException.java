/*
 * Checked exception that carries a BillingResult; every constructor funnels into the last one,
 * which takes the exception message from the result and keeps the result for getError.
 */
package com.calletor.camera.jkpmirrorcamera.billing;

public class CodedException extends Exception {
    BillingResult error;

    public CodedException(int code, String message) {
        this(new BillingResult(code, message));
    }

    public CodedException(int code, String message, Exception cause) {
        this(new BillingResult(code, message), cause);
    }

    public CodedException(BillingResult error) {
        this(error, null);
    }

    public CodedException(BillingResult error, Exception cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    public BillingResult getError() {
        return error;
    }
}
