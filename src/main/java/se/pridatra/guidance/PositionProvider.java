package se.pridatra.guidance;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import se.pridatra.guidance.core.App;
import se.pridatra.guidance.model.Location;

/**
 * The current position: the device's, from Android's location service once the app gives a
 * context, or one set by hand; before either, the last known one, or none (an invalid position of
 * source 0). Each new position is handed to the route state so guidance moves along.
 */
public class PositionProvider implements LocationListener {
  private Location location = new Location( 0, 0, Location.SOURCE_NONE );

  public void setContext( final Context context ) {
    LocationManager lm = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
    try {
      android.location.Location last = lm.getLastKnownLocation( LocationManager.GPS_PROVIDER );
      if( last != null && location.source == Location.SOURCE_NONE ) {
        location = toLocation( last, Location.SOURCE_LAST_KNOWN );
      }
      lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper() );
      lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5000, 0, this, Looper.getMainLooper() );
    } catch( SecurityException e ) {
      App.logger.warn( "No permission for the location service" );
    } catch( IllegalArgumentException e ) {
      App.logger.warn( "Location provider missing: " + e.getMessage() );
    }
  }

  private static Location toLocation( final android.location.Location l, final int source ) {
    Location loc = new Location( (float)l.getLatitude(), (float)l.getLongitude(), source );
    // metres per second to km/h
    loc.speed = l.getSpeed() * 3.6f;
    return loc;
  }

  public void onLocationChanged( final android.location.Location l ) {
    set( toLocation( l, 0 ),
         LocationManager.GPS_PROVIDER.equals( l.getProvider() ) ? Location.SOURCE_GPS : Location.SOURCE_NETWORK );
  }

  public void onStatusChanged( final String provider, final int status, final Bundle extras ) {
  }

  public void onProviderEnabled( final String provider ) {
  }

  public void onProviderDisabled( final String provider ) {
  }

  public Location getLocation() {
    return location;
  }

  public void set( final Location location, final int source ) {
    location.source = source;
    this.location = location;
    AppContext.getInstance().guidance.onPosition( location );
  }

  public boolean hasLocation() {
    return location.isValid();
  }

  public boolean hasGpsFix() {
    return location.source == Location.SOURCE_GPS;
  }
}
