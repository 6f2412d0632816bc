package se.pridatra.guidance;

/**
 * The user's settings, with the defaults a new English-speaking metric user has.
 */
public final class Settings {
  public String language = "en";
  /** Code of the voice's language, as VoiceGuidance knows them. */
  public String soundCode = "en";
  /** Folder and file prefix of the voice's sound files. */
  public String soundFolder = "en";
  public boolean beepOnly = false;
  public boolean playTone = true;
  public boolean extraSound = true;
  public boolean imperial = false;
  public boolean twelveHourClock = false;
  public boolean suggestionDismissed = false;

  public String getLanguage() {
    return language;
  }

  public boolean isImperial() {
    return imperial;
  }

  public boolean is12HourClock() {
    return twelveHourClock;
  }

  public boolean isExtraSoundEnabled() {
    return extraSound;
  }
}
