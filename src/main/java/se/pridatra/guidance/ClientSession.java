package se.pridatra.guidance;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Enumeration;
import java.util.Hashtable;

import se.pridatra.android.client.Application;

/**
 * The user's session: the route and service choices, kept in the app's preferences by
 * saveSettings and read back when the session is first used, and the licence state, which is never
 * stored.
 */
public final class ClientSession {
  private static final String PREFERENCES = "session";
  private static ClientSession instance;

  /** The route type asked for; 7 is walking, other values drive. */
  public int routeType = 0;
  /** The units the server answers in: 0 metric, 1 imperial. */
  public int units = 0;
  public boolean traffic = false;
  public boolean avoidTolls = false;
  public boolean offline = false;
  public boolean canAddStop = true;
  public boolean showPublicTransport = false;
  /** The map screen shows the presentation prompt on each resume while this is set. */
  public boolean showPresentationPrompt = false;
  /** The map screen tells the user on resume that a purchase failed. */
  public boolean showFailedPurchasePrompt = false;
  /** Only a licence check may set this; none does yet. */
  boolean licensed = false;
  /** Set by the setup wizard once the EULA is accepted; until then the wizard asks for acceptance. */
  public boolean setupRequired = false;

  public static synchronized ClientSession getInstance() {
    if( instance == null ) {
      instance = new ClientSession();
    }
    return instance;
  }

  /**
   * A session with the settings last saved, or the defaults before the app has started.
   */
  ClientSession() {
    Context context = Application.getContext();
    if( context == null ) {
      return;
    }
    SharedPreferences p = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
    routeType = Integer.parseInt( p.getString( "routeType", String.valueOf( routeType ) ) );
    units = Integer.parseInt( p.getString( "units", String.valueOf( units ) ) );
    traffic = flag( p, "traffic", traffic );
    avoidTolls = flag( p, "avoidTollRoads", avoidTolls );
    offline = flag( p, "offline", offline );
    canAddStop = flag( p, "canAddStop", canAddStop );
    showPublicTransport = flag( p, "showPublicTransport", showPublicTransport );
  }

  private static boolean flag( final SharedPreferences p, final String key, final boolean value ) {
    return Boolean.valueOf( p.getString( key, String.valueOf( value ) ) ).booleanValue();
  }

  public boolean isTrafficEnabled() {
    return traffic;
  }

  public boolean avoidTollRoads() {
    return avoidTolls;
  }

  public boolean isOffline() {
    return offline;
  }

  public boolean hasLicense() {
    return licensed;
  }

  /**
   * Starts the session once the EULA is accepted. Each request goes out on its own through
   * CommData, so there is no connection to open; the account is checked by the wizard's request.
   */
  public void start() {
  }

  /**
   * The session's settings by name, as text: what requests send along and what saveSettings keeps.
   */
  public Hashtable getPreferences() {
    Hashtable h = new Hashtable();
    h.put( "routeType", String.valueOf( routeType ) );
    h.put( "units", String.valueOf( units ) );
    h.put( "traffic", String.valueOf( traffic ) );
    h.put( "avoidTollRoads", String.valueOf( avoidTolls ) );
    h.put( "offline", String.valueOf( offline ) );
    h.put( "canAddStop", String.valueOf( canAddStop ) );
    h.put( "showPublicTransport", String.valueOf( showPublicTransport ) );
    return h;
  }

  /**
   * Writes the settings to the app's preferences; does nothing before the app has started.
   */
  public void saveSettings() {
    Context context = Application.getContext();
    if( context == null ) {
      return;
    }
    SharedPreferences.Editor e = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE ).edit();
    Hashtable h = getPreferences();
    for( Enumeration keys = h.keys(); keys.hasMoreElements(); ) {
      String key = (String)keys.nextElement();
      e.putString( key, (String)h.get( key ) );
    }
    e.commit();
  }
}
