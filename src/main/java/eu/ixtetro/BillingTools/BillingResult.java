package eu.ixtetro.BillingTools;

/**
 * Outcome of a billing operation: the store's response code (0 is success) or one of
 * BillingService's own negative codes, with a message for the log.
 */
public class BillingResult {
    private final int response;
    private final String message;

    /**
     * The code is appended to the message once, here. For example, new BillingResult(3, "No
     * billing") keeps "No billing (response: 3)".
     */
    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    /**
     * Only 0 counts as success, so every negative code of BillingService is a failure.
     */
    public boolean isSuccess() {
        return response == BillingService.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
