package se.pridatra.guidance.model.navigation;

import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.edit.FavouriteEditTask;
import se.pridatra.guidance.model.route.Route;

/**
 * What the route state reports to the user interface (GuidanceDelegate).
 */
public interface GuidanceCallback {
  void onUpdate();

  /** Remaining time in seconds and distance in metres. */
  void onRouteInfo( int time, int distance );

  void onEvent( int id );

  void onFavouriteEdit( FavouriteEditTask task );

  boolean isRouteInactive();

  void onInfo( GuidanceInfo info );

  void onDataChanged();

  int getDetourTime();

  int getDetourDistance();

  /** The last stop was reached. */
  void onDestination( Destination destination );

  /** An intermediate stop was reached. */
  void onWaypoint( Destination destination );

  boolean isGuidanceInactive();

  void onRouteCalculated( Route route, boolean voice );

  /** errorCode is a code that Util.getErrorMessage knows. */
  void onRouteError( byte errorCode, Object data );

  void onTrafficUpdate();
}
