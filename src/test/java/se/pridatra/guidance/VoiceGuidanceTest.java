/*
 * Checks which sound files VoiceGuidance plays for road signs, read from the played vector of the
 * AudioDevice installed as App.soundSender. speak sets both sound code and folder and reconfigures
 * the shared voice guidance, so each test picks its language; resetLanguage turns beeps off and
 * goes back to English. Paths take the form /code/code_word.ogg, and a distance becomes a number
 * file and a unit file before the manoeuvre: 500 gives 500 and meters, 1000 gives 1 and kilometer.
 */
package se.pridatra.guidance;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.pridatra.guidance.app.AudioDevice;
import se.pridatra.guidance.core.App;
import se.pridatra.guidance.model.RoadSign;
import se.pridatra.guidance.model.SoundItem;

@RunWith(RobolectricTestRunner.class)
public class VoiceGuidanceTest {
  private final AppContext ctx = AppContext.getInstance();
  private Vector played;

  @Before
  public void clearDevice() {
    // The cast needs soundSender to be an AudioDevice; played is cleared so that each test sees
    // only its own sounds.
    played = ( (AudioDevice)App.soundSender ).played;
    played.clear();
  }

  @After
  public void resetLanguage() {
    ctx.settings.beepOnly = false;
    speak( "en" );
  }

  private void speak( String code ) {
    ctx.settings.soundCode = code;
    ctx.settings.soundFolder = code;
    ctx.voiceGuidance.configure( ctx.settings );
  }

  @Test
  public void aSignWithDistanceBecomesItsSoundFiles() {
    speak( "hr" );
    ctx.voiceGuidance.sendPrompt( new RoadSign( 4, 2 ), 500 );
    assertEquals( Arrays.asList( "/hr/hr_in.ogg", "/hr/hr_500.ogg", "/hr/hr_meters.ogg",
                                 "/hr/hr_turn.ogg", "/hr/hr_right.ogg" ), played );
  }

  @Test
  public void aFollowingSignIsLinkedWithThen() {
    speak( "hr" );
    ctx.voiceGuidance.sendPromptPair( new RoadSign( 12, 1 ), 1000, new RoadSign( 44, 1 ) );
    // The second sign's sounds follow a then file, after the first sign's full phrase.
    assertEquals( Arrays.asList( "/hr/hr_in.ogg", "/hr/hr_1.ogg", "/hr/hr_kilometer.ogg",
                                 "/hr/hr_mergeOntoMotorway.ogg", "/hr/hr_then.ogg",
                                 "/hr/hr_youHaveReachedYourDestination.ogg" ), played );
  }

  @Test
  public void anExtraSoundIsPlayedAtMostTwicePerSign() {
    // The extra sound is its own SoundItem object, so frequency counts that instance in played.
    SoundItem extra = new SoundItem( new byte[]{ 1 } );
    RoadSign sign = new RoadSign( 4, 2, extra );
    ctx.voiceGuidance.sendSign( sign );
    ctx.voiceGuidance.sendSign( sign );
    ctx.voiceGuidance.sendSign( sign );
    // Three sends play the extra sound only twice, and the sign's counter stops at 2.
    assertEquals( 2, sign.getExtraSoundCount() );
    assertEquals( 2, Collections.frequency( played, extra ) );
  }

  @Test
  public void beepOnlyPlaysTheGeneralBeep() {
    ctx.settings.beepOnly = true;
    ctx.voiceGuidance.sendPrompt( new RoadSign( 4, 2 ), 500 );
    // With beepOnly, the whole prompt becomes the single general beep.
    assertEquals( Arrays.asList( "/general/general_naviBeep.ogg" ), played );
  }

  @Test
  public void languageRulesForThenAndIn() {
    // In English at distance 0 the pair must play only the then file; in Swedish it must play
    // nothing.
    ctx.voiceGuidance.sendPromptPair( new RoadSign( 4, 2 ), 0, new RoadSign( 4, 2 ) );
    assertEquals( Arrays.asList( "/en/en_then.ogg" ), played );
    played.clear();
    speak( "sv" );
    ctx.voiceGuidance.sendPromptPair( new RoadSign( 4, 2 ), 0, new RoadSign( 4, 2 ) );
    assertEquals( 0, played.size() );
    speak( "nl" );
    // In Dutch this sign at 300 plays only the in file; an unknown code plays nothing.
    ctx.voiceGuidance.sendPrompt( new RoadSign( 44, 2 ), 300 );
    assertEquals( Arrays.asList( "/nl/nl_in.ogg" ), played );
    played.clear();
    speak( "xx" );
    ctx.voiceGuidance.sendPrompt( new RoadSign( 44, 2 ), 300 );
    assertEquals( 0, played.size() );
  }
}
