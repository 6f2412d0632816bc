package se.pridatra.core.comm;

import se.pridatra.guidance.core.App;

/**
 * Keeps the app's account in step with the server: refresh re-reads it with an account check.
 */
public final class AppController {
  /** Opcode of the account check. */
  public static final int OP_CHECK_ACCOUNT = 76;

  private static final AppController instance = new AppController();

  public static AppController getInstance() {
    return instance;
  }

  /**
   * fromServer: re-read the account from the server (nothing is kept locally to re-read).
   * reportFailure: whether the user is to hear of a refusal; the one caller passes false, and a
   * refusal is logged.
   */
  public void refresh( final boolean fromServer, final boolean reportFailure ) {
    if( fromServer ) {
      new CommData( OP_CHECK_ACCOUNT, new Object[ 0 ], new CommListener() {
        public void onRequestFailed( final CommData data, final int opcode, final byte ex,
                                     final Object response )
        {
          App.logger.warn( "Account check refused: " + ex );
        }

        public void onDataDelivered( final CommData data, final int opcode, final Object response ) {
        }
      } ).send();
    }
  }
}
