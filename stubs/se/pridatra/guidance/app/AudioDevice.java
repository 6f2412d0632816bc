package se.pridatra.guidance.app;

import java.util.Vector;

import se.pridatra.guidance.VoiceGuidance;
import se.pridatra.guidance.model.SoundItem;

/**
 * Stand-in for the phone's audio device: instead of playing, it turns each sound index it is sent
 * into its sound file name (VoiceGuidance.buildSoundPath) and keeps the names it "played".
 * Playing takes no time, so it is never busy. Marker 127 "plays" the extra sound it was handed,
 * kept as that SoundItem; other bytes outside the sound table are skipped.
 */
public final class AudioDevice implements ByteSender {
  public final Vector played = new Vector();
  private SoundItem extraSound;

  public void send( final byte[] data, final int length ) {
    for( int i = 0; i < length; i++ ) {
      if( data[ i ] >= 0 && data[ i ] < VoiceGuidance.soundNames.length ) {
        played.addElement( VoiceGuidance.buildSoundPath( data[ i ], false ) );
      } else if( data[ i ] == 127 && extraSound != null ) {
        played.addElement( extraSound );
      }
    }
  }

  public void setExtraSound( final SoundItem sound ) {
    extraSound = sound;
  }

  public boolean isBusy() {
    return false;
  }
}
