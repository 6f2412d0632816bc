package se.pridatra.guidance.service;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.FavouriteList;
import se.pridatra.guidance.model.GeoPosition;

@RunWith(RobolectricTestRunner.class)
public class DestinationStoreTest {
  @Test
  public void favouritesAreKeptAcrossARestart() {
    DestinationStore.instance = null;
    Vector v = new Vector();
    v.add( new Destination( (byte)4, "Home", null, new GeoPosition( 59.3f, 18.0f ) ) );
    v.add( new Destination( (byte)6, "Received", null, new GeoPosition( 57.7f, 11.9f ) ) );
    v.add( new Destination( (byte)4, "Work", null, new GeoPosition( 59.4f, 17.9f ) ) );
    DestinationStore.getInstance().addAll( v );
    DestinationStore.getInstance().remove( (Destination)v.get( 0 ) );

    DestinationStore.instance = new DestinationStore();
    FavouriteList favourites = DestinationStore.getFavourites();
    assertEquals( 1, favourites.getCount() );
    Destination work = favourites.get( favourites.lookupIndex( 3 ) );
    assertEquals( "Work", work.getName() );
    assertEquals( 59.4f, work.position.latitude, 0f );
  }
}
