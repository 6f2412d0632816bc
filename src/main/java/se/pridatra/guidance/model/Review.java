package se.pridatra.guidance.model;

/**
 * The reviews of a place summed up: the rating out of a number of stars and how many reviews it
 * comes from.
 */
public class Review implements java.io.Serializable {
  public int stars;
  public float rating;
  public int count;

  public Review( final int stars, final float rating, final int count ) {
    this.stars = stars;
    this.rating = rating;
    this.count = count;
  }

  public int getStars() {
    return stars;
  }

  public float getRating() {
    return rating;
  }

  /**
   * The number of reviews in brackets, e.g. "(12)".
   */
  public String getCountText() {
    return "(" + count + ")";
  }
}
