package se.pridatra.android.client.billing.googleplay.iab;

/**
 * Exception thrown when something goes wrong with Billing.
 *
 */
public final class IabException extends Exception {
    BillingResult mResult;

    private IabException(BillingResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }
    /**
     * The exception message comes from the result's message. getResult returns the same result
     * object that was passed in.
     */
    private IabException(BillingResult r, Exception cause) {
        super(r.message, cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }
    
    /** Returns the result (in an exception context). */
    public final BillingResult getResult() { return mResult; }
}
