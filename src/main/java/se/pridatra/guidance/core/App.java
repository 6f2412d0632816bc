package se.pridatra.guidance.core;

import android.util.Log;

import se.pridatra.guidance.app.ByteSender;

/**
 * Static holder of the app-wide logger, translator, clock, sound sender and request options.
 * AppContext fills in the translator and the sound sender when it is built.
 */
public final class App {
  public static final Logger logger = new Logger();
  public static Strings translator;
  public static Clock clock = new Clock();
  public static ByteSender soundSender;

  public static final class Logger {
    private static final String TAG = "Navigator";

    public void log( final String msg ) {
      Log.i( TAG, msg );
    }

    public void warn( final String msg ) {
      Log.w( TAG, msg );
    }

    public void error( final String msg, final Throwable e ) {
      Log.e( TAG, msg, e );
    }
  }

  /**
   * Options a search request is sent with; the default asks for one page of results.
   */
  public static final class RequestOptions {
    public final int pageSize;

    public RequestOptions( final int pageSize ) {
      this.pageSize = pageSize;
    }

    public static RequestOptions getDefault() {
      return new RequestOptions( 10 );
    }
  }
}
