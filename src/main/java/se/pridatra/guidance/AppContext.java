package se.pridatra.guidance;

import java.io.IOException;

import se.pridatra.guidance.app.AudioDevice;
import se.pridatra.guidance.core.App;
import se.pridatra.guidance.core.Strings;

/**
 * The app's state, built once: settings, config, position, route state and voice. Building it
 * also loads the numbered texts and sets the sound output in App.
 */
public final class AppContext {
  private static AppContext instance;

  public final Settings settings = new Settings();
  public final Config config;
  public final PositionProvider gps = new PositionProvider();
  public final RouteState guidance = new RouteState();
  public final VoiceGuidance voiceGuidance = new VoiceGuidance( settings );
  public final ActivationManager activationManager = new ActivationManager();

  private AppContext() throws IOException {
    config = new Config( "/config.txt" );
    App.translator = new Strings( "/strings.txt" );
    App.soundSender = new AudioDevice();
  }

  public static synchronized AppContext getInstance() {
    if( instance == null ) {
      try {
        instance = new AppContext();
      } catch( IOException e ) {
        throw new IllegalStateException( e.toString() );
      }
    }
    return instance;
  }
}
