package se.pridatra.guidance.model;

import java.util.Vector;

import se.pridatra.util.Util;

/**
 * The destinations a search delivered, in the order they are shown, with the server's message
 * and how many more matched than were sent.
 */
public class DestinationList implements java.io.Serializable {
  public static final int SORT_DISTANCE = 0;
  public static final int SORT_NAME = 1;
  /** The order the destinations were delivered in. */
  public static final int SORT_RELEVANCE = 5;

  private final Vector destinations = new Vector();
  private final boolean relevance;
  /** The criterion the list is sorted by, -1 while it is in delivery order without relevance. */
  public int sortOrder;
  public String message;
  public int excessCount;

  /**
   * @param relevance true when the delivery order ranks the matches, so sorting by relevance is
   *                  offered
   */
  public DestinationList( final boolean relevance ) {
    this.relevance = relevance;
    sortOrder = relevance ? SORT_RELEVANCE : -1;
  }

  public void add( final Destination d ) {
    d.rank = destinations.size();
    destinations.addElement( d );
  }

  public Destination get( final int index ) {
    return (Destination)destinations.elementAt( index );
  }

  public int getCount() {
    return destinations.size();
  }

  public boolean hasRelevance() {
    return relevance;
  }

  /**
   * Sorts by SORT_DISTANCE, SORT_NAME or SORT_RELEVANCE; equal destinations keep their order.
   */
  public void sort( final int criterion ) {
    Util.sortVector( destinations, criterion );
    sortOrder = criterion;
  }
}
