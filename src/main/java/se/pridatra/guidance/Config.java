package se.pridatra.guidance;

import java.io.IOException;
import java.util.Hashtable;

import se.pridatra.guidance.core.Strings;

/**
 * The build's fixed settings, read from the config data file.
 */
public final class Config {
  private final Hashtable values;

  public Config( final String resource ) throws IOException {
    values = Strings.readTable( resource );
  }

  public String get( final String key ) {
    return (String)values.get( key );
  }
}
