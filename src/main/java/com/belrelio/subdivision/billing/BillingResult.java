package com.belrelio.subdivision.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponseCode()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success by
 * calling {@link #isSuccess()}.
 */
public class BillingResult {
    int responseCode;
    String message;

    public BillingResult(int response, String message) {
        responseCode = response;
        // A null or blank message falls back to the code's description alone; otherwise the
        // description is appended, e.g. "Item unavailable (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingClient.getResponseDescription(response);
        } else {
            this.message = message + " (response: " + BillingClient.getResponseDescription(response) + ")";
        }
    }

    /**
     * Returns the numeric ({@code int}) response code represented
     * by this object.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Returns the message represented by this result.
     * If message wasn't specified, it will be generated automatically based on the
     * response code.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns {@code true} if this object represents a success or
     * {@code false} if it represents a failure.
     */
    public boolean isSuccess() {
        // Only code 0 counts as success; every other code, negative ones included, is a failure.
        return responseCode == 0;
    }

    @Override
    public String toString() {
        // The "IabResult: " prefix appears only here, not in getMessage.
        return "IabResult: " + getMessage();
    }
}
