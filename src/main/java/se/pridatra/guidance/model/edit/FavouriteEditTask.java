package se.pridatra.guidance.model.edit;

import se.pridatra.guidance.model.GeoPosition;

/**
 * A change reported for a place: the new name and address of the favourite with an id, or a
 * traffic message at a position.
 */
public class FavouriteEditTask implements java.io.Serializable {
  public int id;
  public String name;
  public String address;
  public GeoPosition position;

  public FavouriteEditTask( final int id, final String name, final String address, final GeoPosition position ) {
    this.id = id;
    this.name = name;
    this.address = address;
    this.position = position;
  }

  public GeoPosition getPosition() {
    return position;
  }
}
