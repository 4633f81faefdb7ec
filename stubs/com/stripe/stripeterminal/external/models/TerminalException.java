/*
 * Stand-in for the Stripe Terminal SDK (com.stripe.stripeterminal), which no registry serves: a
 * card reader and payment service. Only the types and members this app calls.
 */
package com.stripe.stripeterminal.external.models;

public class TerminalException extends Exception {
    public enum TerminalErrorCode {
        CANCELED,
        DECLINED_BY_STRIPE_API,
        BLUETOOTH_SCAN_TIMED_OUT,
        NOT_CONNECTED_TO_READER,
        CONNECTION_TOKEN_PROVIDER_ERROR,
        INVALID_CLIENT_SECRET,
        UNEXPECTED_OPERATION
    }

    private final TerminalErrorCode errorCode;

    public TerminalException(TerminalErrorCode errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public TerminalErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
