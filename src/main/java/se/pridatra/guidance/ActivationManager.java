package se.pridatra.guidance;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.SetupActivity;
import se.pridatra.android.client.core.NetworkUtil;
import se.pridatra.core.comm.AppController;
import se.pridatra.core.comm.CommData;
import se.pridatra.core.comm.CommListener;
import se.pridatra.guidance.core.App;
import se.pridatra.util.Util;

/**
 * The setup wizard's activation steps: the network check, the licence registration, the EULA, the
 * activation SMS and the account check. Each answer goes to the wizard that asked, the screen that
 * prepared the request (BaseActivity.getCurrent()).
 */
public final class ActivationManager {
  /** Opcode of the licence registration. */
  public static final int OP_REGISTER_LICENSE = 77;
  /** Opcode of the EULA text; the argument is the app's name. */
  public static final int OP_EULA = 78;
  private static final String ACTION_SMS_SENT = "se.pridatra.guidance.SMS_SENT";

  private String successMessage;

  private static SetupActivity wizard() {
    return (SetupActivity)BaseActivity.getCurrent();
  }

  /**
   * With a network, the wizard goes on to register the licence; without, to the error screen.
   */
  public void checkInternet() {
    if( NetworkUtil.isConnected() ) {
      wizard().registerLicense();
    } else {
      wizard().showErrorMessage( null );
    }
  }

  /**
   * Accepted: event 134, then the EULA is fetched. Refused: event 135.
   */
  public void registerLicense() {
    send( OP_REGISTER_LICENSE, new Object[ 0 ] );
  }

  /**
   * The EULA text goes to the wizard's onEulaLoaded, with no activation data (so once setup is
   * required the account check follows); a failure to its error screen.
   */
  public void retrieveEula() {
    send( OP_EULA, new Object[]{ AppContext.getInstance().config.get( "configAppName" ) } );
  }

  /**
   * Accepted: event 134 (the answer's text is the success message). Refused: event 135.
   */
  public void checkAccount() {
    send( AppController.OP_CHECK_ACCOUNT, new Object[ 0 ] );
  }

  public void checkAccountBySerial( final String serialNumber ) {
    send( AppController.OP_CHECK_ACCOUNT, new Object[]{ serialNumber } );
  }

  /**
   * The text of the last accepted account check, or null.
   */
  public String getSuccessMessage() {
    return successMessage;
  }

  /**
   * Sends the activation SMS, the app's name (and the device's serial number with withSerial), to
   * configSmsNumber. Once it is sent the wizard checks the account; if it cannot be sent,
   * "FAILED_SEND_SMS" is broadcast.
   */
  public void startSendingSms( final boolean withSerial ) {
    final SetupActivity wizard = wizard();
    final Context context = Application.getContext();
    final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
      public void onReceive( final Context c, final Intent intent ) {
        context.unregisterReceiver( this );
        if( getResultCode() == Activity.RESULT_OK ) {
          wizard.showAccountCheck();
        } else {
          context.sendBroadcast( new Intent( "FAILED_SEND_SMS" ) );
        }
      }
    };
    context.registerReceiver( sentReceiver, new IntentFilter( ACTION_SMS_SENT ) );
    Config config = AppContext.getInstance().config;
    String text = config.get( "configAppName" ) + ( withSerial ? " " + Build.SERIAL : "" );
    PendingIntent sent = PendingIntent.getBroadcast( context, 0, new Intent( ACTION_SMS_SENT )
                                                     .setPackage( context.getPackageName() ),
                                                     PendingIntent.FLAG_IMMUTABLE );
    try {
      SmsManager.getDefault().sendTextMessage( config.get( "configSmsNumber" ), null, text, sent, null );
    } catch( RuntimeException e ) {
      App.logger.error( "Activation SMS not sent", e );
      context.unregisterReceiver( sentReceiver );
      context.sendBroadcast( new Intent( "FAILED_SEND_SMS" ) );
    }
  }

  private void send( final int opcode, final Object[] args ) {
    final SetupActivity wizard = wizard();
    new CommData( opcode, args, new CommListener() {
      public void onDataDelivered( final CommData data, final int op, final Object response ) {
        if( op == OP_EULA ) {
          wizard.onEulaLoaded( (String)response, null );
          if( ClientSession.getInstance().setupRequired ) {
            // With setup already required and no activation data, the wizard is at the account check.
            wizard.showAccountCheck();
          }
          return;
        }
        if( op == AppController.OP_CHECK_ACCOUNT ) {
          successMessage = (String)response;
        }
        wizard.handleEvent( (short)134 );
        if( op == OP_REGISTER_LICENSE ) {
          retrieveEula();
        }
      }

      public void onRequestFailed( final CommData data, final int op, final byte ex, final Object response ) {
        if( op == OP_EULA ) {
          wizard.showError( Util.getErrorMessage( ex, response ) );
        } else {
          wizard.handleEvent( (short)135 );
        }
      }
    } ).send();
  }
}
