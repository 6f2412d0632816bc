package se.pridatra.android.client.billing.googleplay.iab;

/**
 * The outcome of a billing call: a response code (0 is success) and its message.
 */
public final class BillingResult {
  final int response;
  final String message;

  public BillingResult( final int response, final String message ) {
    this.response = response;
    this.message = message;
  }

  public boolean isSuccess() {
    return response == 0;
  }

  public String getMessage() {
    return message;
  }
}
