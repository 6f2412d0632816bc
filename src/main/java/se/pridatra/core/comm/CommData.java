package se.pridatra.core.comm;

import java.util.Vector;

import android.os.Handler;
import android.os.Looper;

/**
 * One request to the server: its opcode and arguments go to the server on a worker thread, and
 * the answer comes back to the listener on the main thread, unless the request was cancelled.
 */
public class CommData {
  public static final int OP_CONSUMPTION = 74;

  private static final Handler mainHandler = new Handler( Looper.getMainLooper() );

  private final int opcode;
  private final Object[] args;
  private final CommListener listener;
  private volatile boolean cancelled;

  public CommData( final int opcode, final Object[] args, final CommListener listener ) {
    this.opcode = opcode;
    this.args = args;
    this.listener = listener;
  }

  /**
   * Sends the consumed purchases' data and signatures, entry i of one matching entry i of the
   * other.
   */
  public static CommData sendConsumption( final CommListener listener,
                                          final Vector<String> purchases,
                                          final Vector<String> signatures )
  {
    return new CommData( OP_CONSUMPTION, new Object[]{ purchases, signatures }, listener ).send();
  }

  public CommData send() {
    new Thread( "CommData " + opcode ) {
      public void run() {
        Object response;
        byte error = 0;
        try {
          response = Server.handle( opcode, args );
        } catch( Server.Failure f ) {
          error = f.code;
          response = f.detail;
        }
        deliver( error, response );
      }
    }.start();
    return this;
  }

  private void deliver( final byte error, final Object response ) {
    mainHandler.post( new Runnable() {
      public void run() {
        if( cancelled ) {
          return;
        }
        if( error != 0 ) {
          listener.onRequestFailed( CommData.this, opcode, error, response );
        } else {
          listener.onDataDelivered( CommData.this, opcode, response );
        }
      }
    } );
  }

  /**
   * The answer, when it comes, is dropped.
   */
  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
