package se.pridatra.guidance;

import java.util.Locale;

/**
 * The user's settings, with the defaults a new metric user has; the voice speaks the phone's
 * language.
 */
public final class Settings {
  public String language = "en";
  /** Code of the voice's language, as VoiceGuidance knows them: the phone's language. */
  public String soundCode = Locale.getDefault().getLanguage();
  /** Folder and file prefix of the voice's sound files. */
  public String soundFolder = soundCode;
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
