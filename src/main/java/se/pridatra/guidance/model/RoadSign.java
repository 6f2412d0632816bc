package se.pridatra.guidance.model;

/**
 * A manoeuvre on the route that VoiceGuidance announces. The type is one of 4, 8, 12, ... 56
 * (44 is the destination); the driving side is 2 for right-hand traffic.
 */
public final class RoadSign implements java.io.Serializable {
  private final int type;
  private final int drivingSide;
  public int exitNumber;
  public int exitCount;
  private SoundItem extraSound;
  private int extraSoundCount;

  public RoadSign( final int type, final int drivingSide ) {
    this.type = type;
    this.drivingSide = drivingSide;
  }

  public RoadSign( final int type, final int drivingSide, final SoundItem extraSound ) {
    this( type, drivingSide );
    this.extraSound = extraSound;
  }

  public int getType() {
    return type;
  }

  public int getDrivingSide() {
    return drivingSide;
  }

  public SoundItem getExtraSound() {
    return extraSound;
  }

  public int getExtraSoundCount() {
    return extraSoundCount;
  }

  public void incrementExtraSoundCount() {
    extraSoundCount++;
  }
}
