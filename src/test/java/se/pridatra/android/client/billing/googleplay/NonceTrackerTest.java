/*
 * Checks NonceTracker's lifecycle: a freshly generated nonce stays valid until removeNonce is
 * called with it.
 */
package se.pridatra.android.client.billing.googleplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NonceTrackerTest {
  @Test
  public void aNonceIsValidUntilRemoved() {
    long nonce = NonceTracker.generateNonce();
    assertTrue( NonceTracker.isValidNonce( nonce ) );
    NonceTracker.removeNonce( nonce );
    assertFalse( NonceTracker.isValidNonce( nonce ) );
  }
}
