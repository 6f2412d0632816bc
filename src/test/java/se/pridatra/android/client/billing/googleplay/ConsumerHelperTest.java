/*
 * Runs ConsumerHelper's setup against InAppBillingService on the Robolectric main looper for three
 * cases: nothing to consume, a purchase consumed and credited, and a purchase consumed elsewhere
 * between two steps. Each test calls startSetup and then idles the looper, sleeping between rounds
 * so that work finishing off the main thread can post back. Success shows as the confirmation
 * toast, an empty purchase list and an unbound service; a case that sends nothing shows no toast.
 */
package se.pridatra.android.client.billing.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsumerHelperTest {
  private final ShadowLooper main = shadowOf( Looper.getMainLooper() );

  private ConsumerHelper startConsumer() {
    // startSetup is what begins the flow; each test then decides how far the looper runs.
    ConsumerHelper consumer = new ConsumerHelper( RuntimeEnvironment.getApplication(), null );
    consumer.startSetup();
    return consumer;
  }

  @Test
  public void withoutPurchasesTheFlowEndsWithoutContactingTheServer() throws Exception {
    startConsumer();
    main.idle();
    assertFalse( InAppBillingService.isBound() );
    // The sleep and second idle give a late answer time to post a toast, so a null toast below
    // means nothing was credited.
    Thread.sleep( 100 );
    main.idle();
    assertNull( ShadowToast.getTextOfLatestToast() );
  }

  @Test
  public void aPurchaseIsConsumedAndCreditedByTheServer() throws Exception {
    InAppBillingService.addPurchase( "navigation_1_year" );
    startConsumer();
    // Waits at most 500 rounds of 10 ms, about 5 s, for the credit toast.
    for( int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++ ) {
      main.idle();
      Thread.sleep( 10 );
    }
    assertEquals( "Purchased products have been added to your account.",
                  ShadowToast.getTextOfLatestToast() );
    assertTrue( InAppBillingService.getPurchases().isEmpty() );
    assertFalse( InAppBillingService.isBound() );
    // A credited purchase also reports a conversion, read back as the last recorded label.
    assertEquals( "YOUR_CONVERSION_LABEL_3", AdWordsConversionReporter.lastLabel );
  }

  @Test
  public void aPurchaseConsumedElsewhereIsNotSent() throws Exception {
    String token = InAppBillingService.addPurchase( "navigation_1_month" );
    main.idle();
    startConsumer();
    main.runOneTask(); // setup finished: the inventory query is asked for
    main.runOneTask(); // the purchase is found: its consumption is asked for
    // The token is consumed between the two steps, so when the helper continues it must send
    // nothing and only unbind.
    InAppBillingService.consumePurchase( token );
    main.idle();
    assertFalse( InAppBillingService.isBound() );
    Thread.sleep( 100 );
    main.idle();
    assertNull( ShadowToast.getTextOfLatestToast() );
  }
}
