/*
 * Extends a destination with a category and a review summary; getReview returns what setReview
 * stored, where the base Destination always gives null.
 */
package se.pridatra.guidance.model;

/**
 * A destination that has a category and can have reviews.
 */
public class ReviewableDestination extends Destination {
  public String category;
  /**
   * Null until setReview stores one.
   */
  private Review review;

  public ReviewableDestination( final byte type, final String name, final Address address, final GeoPosition position ) {
    super( type, name, address, position );
  }

  public String getCategory() {
    return category;
  }

  public Review getReview() {
    return review;
  }

  public void setReview( final Review review ) {
    this.review = review;
  }
}
