package se.pridatra.guidance.app;

/**
 * The audio output: plays the sounds whose indices into VoiceGuidance.soundNames it is sent.
 */
public interface ByteSender {
  /**
   * Plays the first length sound indices of data.
   */
  void send( byte[] data, int length );

  boolean isBusy();
}
