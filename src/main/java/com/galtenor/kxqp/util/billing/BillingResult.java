package com.galtenor.kxqp.util.billing;

/**
 * The outcome of a billing operation: the store's response code and a message.
 * 0 ok, 1 cancelled by the user, 2 service unavailable, 3 billing unavailable, 4 item unavailable, 6 error.
 */
public class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
