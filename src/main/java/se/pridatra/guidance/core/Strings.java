package se.pridatra.guidance.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import se.pridatra.guidance.io.ByteArrayInput;
import se.pridatra.util.Util;

/**
 * The numbered texts, read from a data file of "id:text" lines on the class path.
 */
public final class Strings {
  private final Hashtable texts;

  public Strings( final String resource ) throws IOException {
    texts = readTable( resource );
  }

  public String get( final int id ) {
    return (String)texts.get( Integer.toString( id ) );
  }

  /**
   * Reads a "key:value" data file from the class path with Util.readProperties.
   */
  public static Hashtable readTable( final String resource ) throws IOException {
    InputStream in = Strings.class.getResourceAsStream( resource );
    if( in == null ) {
      throw new IOException( "Missing " + resource );
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[ 4096 ];
    int n;
    while( ( n = in.read( buf ) ) > 0 ) {
      out.write( buf, 0, n );
    }
    in.close();
    return Util.readProperties( new ByteArrayInput( out.toByteArray(), false ) );
  }
}
