// Stand-in for the result of an operation of the app's in-app billing helper
// (com.beldetec.budget.sale.billing), which talks to the store's billing service; that service
// can't be had here. A result is a response code of the billing service.
package com.beldetec.budget.sale.billing;

public class Purchase {

    /**
     * The billing service's response codes that this stand-in answers with.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;

    private final int response;

    public Purchase(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
