package se.pridatra.guidance.model;

import java.util.Vector;

/**
 * The texts the user searched for, latest first.
 */
public class SearchHistory {
  public static final SearchHistory instance = new SearchHistory();

  public final Vector entries = new Vector();

  public void add( final String text ) {
    entries.insertElementAt( text, 0 );
  }

  /**
   * Drops the latest search; throws ArrayIndexOutOfBoundsException when there is none.
   */
  public void removeLatest() {
    entries.removeElementAt( 0 );
  }
}
