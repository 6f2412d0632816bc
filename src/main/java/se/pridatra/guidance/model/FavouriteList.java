package se.pridatra.guidance.model;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The user's favourites as DestinationStore holds them, in stored order.
 */
public class FavouriteList {
  private final Vector favourites;

  public FavouriteList( final Vector favourites ) {
    this.favourites = favourites;
  }

  public int getCount() {
    return favourites.size();
  }

  public Destination get( final int index ) {
    return (Destination)favourites.elementAt( index );
  }

  /**
   * The index of the favourite with this id.
   *
   * @throws NoSuchElementException when there is none, e.g. it has been deleted
   */
  public int lookupIndex( final int id ) {
    for( int i = 0; i < favourites.size(); i++ ) {
      if( get( i ).id == id ) {
        return i;
      }
    }
    throw new NoSuchElementException( "No favourite " + id );
  }

  /**
   * The favourite a destination stands for: the one with its id when it has one, else the first
   * one that is the same place. Null when there is none.
   */
  public Destination findMatch( final Destination d ) {
    for( int i = 0; i < favourites.size(); i++ ) {
      Destination f = get( i );
      if( d.id > 0 ? f.id == d.id : f.equals( d ) ) {
        return f;
      }
    }
    return null;
  }
}
