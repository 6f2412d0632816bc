package se.pridatra.guidance.app;

import se.pridatra.guidance.model.SoundItem;

/**
 * The audio output: plays the sounds whose indices into VoiceGuidance.soundNames it is sent.
 */
public interface ByteSender {
  /**
   * Plays the first length sound indices of data.
   */
  void send( byte[] data, int length );

  /**
   * The extra sound that marker 127 in the next send plays, or null.
   */
  void setExtraSound( SoundItem sound );

  boolean isBusy();
}
