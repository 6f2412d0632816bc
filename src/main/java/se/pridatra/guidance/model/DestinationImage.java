package se.pridatra.guidance.model;

/**
 * An image shown with a destination: the bytes the server sent and, once decoded for the screen,
 * the holder of the bitmap. The holder is not kept when the destination is stored or put in an
 * intent, so the image is fetched again then.
 */
public class DestinationImage implements java.io.Serializable {
  public byte[] data;
  public transient Object holder;

  public DestinationImage( final byte[] data, final Object holder ) {
    this.data = data;
    this.holder = holder;
  }

  /**
   * An image is valid while its decoded bitmap is there.
   */
  public boolean isValid() {
    return holder != null;
  }
}
