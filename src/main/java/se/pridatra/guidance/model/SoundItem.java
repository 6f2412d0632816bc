package se.pridatra.guidance.model;

/**
 * An extra sound that a road sign carries, as the bytes of its sound file.
 */
public final class SoundItem implements java.io.Serializable {
  private final byte[] data;

  public SoundItem( final byte[] data ) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }
}
