package se.pridatra.util;

/**
 * An element that Util.sortArray and Util.sortVector can order by a numbered criterion.
 */
public interface Sortable {
  /**
   * Returns a negative number when this element comes before other under sortType.
   */
  int compare( Object other, int sortType );
}
