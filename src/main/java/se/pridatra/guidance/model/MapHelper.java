package se.pridatra.guidance.model;

/**
 * The area the user is searching in: the country and city of the last address found.
 */
public class MapHelper {
  public static String country;
  public static String city;

  public static void setArea( final String country, final String city ) {
    MapHelper.country = country;
    MapHelper.city = city;
  }
}
