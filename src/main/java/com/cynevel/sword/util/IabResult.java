package com.cynevel.sword.util;

/** The outcome of an in-app billing operation: the service's response code and a message. */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        this.mResponse = response;
        this.mMessage = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return this.mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return this.mMessage;
    }

    @Override
    public String toString() {
        return "IabResult: " + this.mMessage;
    }
}
