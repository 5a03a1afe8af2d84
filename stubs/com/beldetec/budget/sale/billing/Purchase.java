// Stand-in for the result of an operation of the app's in-app billing helper
// (com.beldetec.budget.sale.billing), which talks to the store's billing service; that service
// can't be had here. A result is a response code of the billing service and its message.
package com.beldetec.budget.sale.billing;

public class Purchase {

    /**
     * The billing service's response codes that this stand-in answers with.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;

    private final int response;
    private final String message;

    public Purchase(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "Billing result: " + message + " (response " + response + ")";
    }
}
