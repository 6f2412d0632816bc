package se.pridatra.core.comm;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import se.pridatra.guidance.ActivationManager;
import se.pridatra.guidance.model.Address;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Report;
import se.pridatra.guidance.model.YwpResponse;
import se.pridatra.guidance.service.ConsumeRequest;

/**
 * Stand-in for the app's server, which cannot be had: it answers each request in process, from
 * what the request carries, as the server would. CommData calls it on a worker thread.
 */
public final class Server {
  /**
   * A refused request: an error code that Util.getErrorMessage knows, and its detail.
   */
  public static final class Failure extends Exception {
    public final byte code;
    public final Object detail;

    public Failure( final int code, final Object detail ) {
      super( "Server error " + code );
      this.code = (byte)code;
      this.detail = detail;
    }
  }

  public static Object handle( final int opcode, final Object[] args ) throws Failure {
    switch( opcode ) {
      case CommData.OP_CONSUMPTION:
        return consume( (Vector)args[ 0 ], (Vector)args[ 1 ] );
      case AppController.OP_CHECK_ACCOUNT:
      case ActivationManager.OP_REGISTER_LICENSE:
        // The account is never licensed: the licence cannot be verified.
        throw new Failure( 63, null );
      case ActivationManager.OP_EULA:
        return eula( (String)args[ 0 ] );
      case ConsumeRequest.OP_SEARCH:
        return Places.search( (String)args[ 0 ], (GeoPosition)args[ 1 ], flag( args[ 2 ] ), number( args[ 3 ] ),
                              number( args[ 4 ] ) );
      case ConsumeRequest.OP_ADDRESS:
        return Places.findAddress( (Address)args[ 0 ], (GeoPosition)args[ 1 ], flag( args[ 2 ] ) );
      case ConsumeRequest.OP_INTERSECTION:
        return Places.findIntersection( (String)args[ 0 ], (String)args[ 1 ], (String)args[ 2 ], (String)args[ 3 ] );
      case ConsumeRequest.OP_POSITION:
        return Places.position( (String)args[ 0 ], (String)args[ 1 ] );
      case ConsumeRequest.OP_YWP:
        return Places.ywp( (YwpResponse)args[ 0 ], number( args[ 1 ] ), number( args[ 2 ] ) );
      case ConsumeRequest.OP_DESTINATION_INFO:
        return Places.info( (String)args[ 0 ], (GeoPosition)args[ 1 ], flag( args[ 2 ] ), flag( args[ 3 ] ),
                            flag( args[ 4 ] ), flag( args[ 5 ] ), number( args[ 6 ] ) );
      case ConsumeRequest.OP_SHARE:
        return Places.share( (Destination)args[ 0 ], (String)args[ 1 ], (String)args[ 2 ] );
      case ConsumeRequest.OP_ROUTE:
        return Routes.route( (GeoPosition)args[ 0 ], (GeoPosition[])args[ 1 ], (String[])args[ 2 ], flag( args[ 3 ] ),
                             flag( args[ 4 ] ) );
      case ConsumeRequest.OP_REPORTS:
        return reports( (Report[])args[ 0 ] );
      case ConsumeRequest.OP_PROMPT:
        return prompt( number( args[ 0 ] ) );
      default:
        throw new Failure( -12, null );
    }
  }

  /** The reports the server has accepted; their count is how many it has. */
  public static final Vector reports = new Vector();

  /**
   * Accepts the reports, keeps them and answers how many it accepted.
   */
  private static Integer reports( final Report[] sent ) {
    for( int i = 0; i < sent.length; i++ ) {
      reports.addElement( sent[ i ] );
    }
    return Integer.valueOf( sent.length );
  }

  private static boolean flag( final Object arg ) {
    return ( (Boolean)arg ).booleanValue();
  }

  private static int number( final Object arg ) {
    return ( (Integer)arg ).intValue();
  }

  /**
   * The end user licence agreement of the named app.
   */
  private static String eula( final String appName ) {
    return "End User License Agreement for " + appName + ".\n\n" + appName + " is licensed, not sold,"
           + " for use on one phone. The routes and places it shows are guidance only: follow the"
           + " road signs and traffic rules. The service may be changed or ended at any time.";
  }

  /**
   * The text of the purchase prompt of a kind: 0 the suggestion to buy, 1 the presentation, 2 a
   * failed purchase.
   */
  private static String prompt( final int kind ) throws Failure {
    switch( kind ) {
      case 0:
        return "Drive without ads: buy a licence in the app's store.";
      case 1:
        return "A licence gives you ad-free navigation with traffic information.";
      case 2:
        return "Your purchase could not be completed.";
      default:
        throw new Failure( -12, null );
    }
  }

  /**
   * Accepts the purchases that come with data and a signature: { success, message, count, null,
   * product code of the last accepted purchase (401-403 for the known products, else 0) }.
   */
  private static Object consume( final Vector purchases, final Vector signatures ) {
    int accepted = 0;
    int product = 0;
    for( int i = 0; i < purchases.size(); i++ ) {
      if( purchases.elementAt( i ) != null && i < signatures.size() && signatures.elementAt( i ) != null ) {
        accepted++;
        product = productCode( (String)purchases.elementAt( i ) );
      }
    }
    boolean ok = accepted > 0;
    return new Object[]{ Boolean.valueOf( ok ),
                         ok ? accepted + " purchase(s) added to your account." : "No valid purchase.",
                         Integer.valueOf( accepted ), null, Integer.valueOf( product ) };
  }

  /**
   * The product code of Google Play purchase data (JSON with a productId); 0 if unknown.
   */
  private static int productCode( final String purchaseData ) {
    String id;
    try {
      id = new JSONObject( purchaseData ).optString( "productId" );
    } catch( JSONException e ) {
      return 0;
    }
    if( id.equals( "navigation_1_month" ) ) {
      return 401;
    } else if( id.equals( "navigation_2_months" ) ) {
      return 402;
    } else if( id.equals( "navigation_1_year" ) ) {
      return 403;
    }
    return 0;
  }
}
