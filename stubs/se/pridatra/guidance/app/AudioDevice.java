package se.pridatra.guidance.app;

import java.util.Vector;

import se.pridatra.guidance.VoiceGuidance;

/**
 * Stand-in for the phone's audio device: instead of playing, it turns each sound index it is sent
 * into its sound file name (VoiceGuidance.buildSoundPath) and keeps the names it "played".
 * Playing takes no time, so it is never busy. Marker bytes outside the sound table are skipped.
 */
public final class AudioDevice implements ByteSender {
  public final Vector played = new Vector();

  public void send( final byte[] data, final int length ) {
    for( int i = 0; i < length; i++ ) {
      if( data[ i ] >= 0 && data[ i ] < VoiceGuidance.soundNames.length ) {
        played.addElement( VoiceGuidance.buildSoundPath( data[ i ], false ) );
      }
    }
  }

  public boolean isBusy() {
    return false;
  }
}
