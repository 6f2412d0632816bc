package se.pridatra.guidance.model;

/**
 * One item of a destination's details, of a type the info screen lays out: 0 a text under a
 * header, 1 a text, 2/3/4 an image right/left/centre, 6 the footer icon, 7 a text opened in a
 * dialog, 8 a header with text, 9 a link to the reviews.
 */
public class DestinationField implements java.io.Serializable {
  public int type;
  public String value;
  public String text;
  public DestinationImage image;

  public DestinationField( final int type, final String value, final String text, final DestinationImage image ) {
    this.type = type;
    this.value = value;
    this.text = text;
    this.image = image;
  }

  public DestinationImage getImage() {
    return image;
  }

  /**
   * A field is valid when it has an image that is valid.
   */
  public boolean isValid() {
    return image != null && image.isValid();
  }
}
