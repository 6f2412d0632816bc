/*
 * Static helpers used across the app: URL encoding of text through its writeUTF bytes,
 * whole-degree cosine and sine lookups in a 360-entry table, a "key: value" reader, a tokenizer,
 * stable insertion sorts for Sortable items, and formatters for dates, times, durations,
 * distances, speeds, compass sectors and error messages. Most formatters read shared state on
 * every call: display settings (language, 12-hour clock, imperial units) from the AppContext
 * singleton, and user-visible words from App.translator by numeric string id. Both must be set up
 * before these methods are called, and a settings change shows in the next call's output. None of
 * the methods writes to a field.
 */
package se.pridatra.util;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.core.App;
import se.pridatra.guidance.core.DateTime;
import se.pridatra.guidance.core.Strings;
import se.pridatra.guidance.io.ByteArrayInput;
import se.pridatra.guidance.io.ByteArrayWriter;
import se.pridatra.guidance.model.Location;

/**
 * Every member is static, and being abstract the class cannot be created with new.
 */
public abstract class Util {
  
  /*
   * URL encoding modeled after URLEncoder.encode(arg, "utf-8")
   */
  public static String encodeUrl( String arg ) {
    return urlEncodeUtf8( arg );
  }

  /**
   * Walks the bytes produced by ByteArrayWriter.writeUTF: ASCII letters, digits and . - * _ pass
   * through, a space becomes '+', '#' is dropped, and other characters become %xx for each of
   * their bytes. A lead byte tells how many following bytes belong to the same character, so those
   * are read inside the loop rather than on the next pass. An IOException ends the walk and
   * returns whatever was built so far.
   */
  private static String urlEncodeUtf8( String arg ) {
    StringBuffer buffer = new StringBuffer();
    try {
      ByteArrayWriter bab = new ByteArrayWriter();
      bab.writeUTF( arg );
      ByteArrayInput bai = new ByteArrayInput( bab.toByteArray(), false );
      // skip the first two bytes (string length)
      bai.read();
      bai.read();
      int b = bai.read();
      while( b >= 0 ) {
        // For example "a b/c" yields "a+b%2fc": 'a', 'b' and 'c' pass through, the space takes the
        // '+' branch, and '/' (0x2F) is below 0x80 so it is written as one percent-encoded byte.
        if( (    b >= 'a' 
              && b <= 'z'
            ) 
            ||
            (    b >= 'A' 
              && b <= 'Z'
            ) 
            || (    b >= '0'
                 && b <= '9'
               ) 
            || b == '.'
            || b == '-'
            || b == '*' 
            || b == '_'
           ) {
          buffer.append( (char)b );
        } else if( b == ( ' ' ) ) {
          buffer.append( '+' );
        } else if( b != '#' ) {
          // Every byte reaching here except '#' is percent-encoded; '#' matches no branch and is
          // left out, so "a#b" becomes "ab".
          if( b < 0x80 ) {
            // 1 byte: b
            appendPercentHex( b, buffer );
          } else if( b < 0xE0 ) {
            // 2 bytes: b + next byte
            appendPercentHex( b, buffer );
            // A lead byte from 0x80 to 0xDF carries one continuation byte, consumed here so the
            // next loop pass starts at the following character.
            appendPercentHex( bai.read(), buffer );
          } else if( b < 0xF0 ) {
            // 3 bytes: b + next 2 bytes
            appendPercentHex( b, buffer );
            // A lead byte from 0xE0 to 0xEF carries two continuation bytes.
            appendPercentHex( bai.read(), buffer );
            appendPercentHex( bai.read(), buffer );
          }
        }
        // read returns -1 once the buffer is exhausted, which ends the loop.
        b = bai.read();
      }
    } catch( IOException e ) {
    }
    return buffer.toString();
  }

  /**
   * Writes '%' and the lowercase hex digits from Integer.toHexString, padding values below 0x10
   * with a zero so each byte takes two digits: 0x0A gives "%0a", 0xC3 gives "%c3". Expects a value
   * in 0..255.
   */
  private static void appendPercentHex( final int byteValue, 
                                        final StringBuffer buffer ) 
  {
    buffer.append( '%' );
    if( byteValue < 0x10 ) {
      buffer.append( '0' );
    }
    buffer.append( Integer.toHexString( byteValue ) );
  }

  /**
   * Cosine of each whole degree from 0 to 359, rounded to five decimals; the index is the angle in
   * degrees, so entry 90 is 0, entry 180 is -1 and entry 300 is 0.5. Package-private and read by
   * cos, cosIndexed and sin.
   */
  static final float COS_TABLE[] = {
     1.00000f, 0.99985f, 0.99939f, 0.99863f, 0.99756f,
     0.99619f, 0.99452f, 0.99255f, 0.99027f, 0.98769f,
     0.98481f, 0.98163f, 0.97815f, 0.97437f, 0.97030f,
     0.96593f, 0.96126f, 0.95630f, 0.95106f, 0.94552f,
     0.93969f, 0.93358f, 0.92718f, 0.92050f, 0.91355f,
     0.90631f, 0.89879f, 0.89101f, 0.88295f, 0.87462f, 
     0.86603f, 0.85717f, 0.84805f, 0.83867f, 0.82904f,
     0.81915f, 0.80902f, 0.79864f, 0.78801f, 0.77715f,
     0.76604f, 0.75471f, 0.74314f, 0.73135f, 0.71934f,
     0.70711f, 0.69466f, 0.68200f, 0.66913f, 0.65606f,
     0.64279f, 0.62932f, 0.61566f, 0.60182f, 0.58779f,
     0.57358f, 0.55919f, 0.54464f, 0.52992f, 0.51504f,
     0.50000f, 0.48481f, 0.46947f, 0.45399f, 0.43837f,
     0.42262f, 0.40674f, 0.39073f, 0.37461f, 0.35837f,
     0.34202f, 0.32557f, 0.30902f, 0.29237f, 0.27564f,
     0.25882f, 0.24192f, 0.22495f, 0.20791f, 0.19081f,
     0.17365f, 0.15643f, 0.13917f, 0.12187f, 0.10453f,
     0.08716f, 0.06976f, 0.05234f, 0.03490f, 0.01745f,
     0.00000f,-0.01745f,-0.03490f,-0.05234f,-0.06976f,
    -0.08716f,-0.10453f,-0.12187f,-0.13917f,-0.15643f,
    -0.17365f,-0.19081f,-0.20791f,-0.22495f,-0.24192f,
    -0.25882f,-0.27564f,-0.29237f,-0.30902f,-0.32557f,
    -0.34202f,-0.35837f,-0.37461f,-0.39073f,-0.40674f,
    -0.42262f,-0.43837f,-0.45399f,-0.46947f,-0.48481f,
    -0.50000f,-0.51504f,-0.52992f,-0.54464f,-0.55919f,
    -0.57358f,-0.58779f,-0.60182f,-0.61566f,-0.62932f,
    -0.64279f,-0.65606f,-0.66913f,-0.68200f,-0.69466f,
    -0.70711f,-0.71934f,-0.73135f,-0.74314f,-0.75471f,
    -0.76604f,-0.77715f,-0.78801f,-0.79864f,-0.80902f,
    -0.81915f,-0.82904f,-0.83867f,-0.84805f,-0.85717f,
    -0.86603f,-0.87462f,-0.88295f,-0.89101f,-0.89879f,
    -0.90631f,-0.91355f,-0.92050f,-0.92718f,-0.93358f,
    -0.93969f,-0.94552f,-0.95106f,-0.95630f,-0.96126f,
    -0.96593f,-0.97030f,-0.97437f,-0.97815f,-0.98163f,
    -0.98481f,-0.98769f,-0.99027f,-0.99255f,-0.99452f,
    -0.99619f,-0.99756f,-0.99863f,-0.99939f,-0.99985f,
    -1.00000f,-0.99985f,-0.99939f,-0.99863f,-0.99756f,
    -0.99619f,-0.99452f,-0.99255f,-0.99027f,-0.98769f,
    -0.98481f,-0.98163f,-0.97815f,-0.97437f,-0.97030f,
    -0.96593f,-0.96126f,-0.95630f,-0.95106f,-0.94552f,
    -0.93969f,-0.93358f,-0.92718f,-0.92050f,-0.91355f,
    -0.90631f,-0.89879f,-0.89101f,-0.88295f,-0.87462f,
    -0.86603f,-0.85717f,-0.84805f,-0.83867f,-0.82904f,
    -0.81915f,-0.80902f,-0.79864f,-0.78801f,-0.77715f,
    -0.76604f,-0.75471f,-0.74314f,-0.73135f,-0.71934f,
    -0.70711f,-0.69466f,-0.68200f,-0.66913f,-0.65606f,
    -0.64279f,-0.62932f,-0.61566f,-0.60182f,-0.58779f,
    -0.57358f,-0.55919f,-0.54464f,-0.52992f,-0.51504f,
    -0.50000f,-0.48481f,-0.46947f,-0.45399f,-0.43837f,
    -0.42262f,-0.40674f,-0.39073f,-0.37461f,-0.35837f,
    -0.34202f,-0.32557f,-0.30902f,-0.29237f,-0.27564f,
    -0.25882f,-0.24192f,-0.22495f,-0.20791f,-0.19081f,
    -0.17365f,-0.15643f,-0.13917f,-0.12187f,-0.10453f,
    -0.08716f,-0.06976f,-0.05234f,-0.03490f,-0.01745f,
     -0.00000f, 0.01745f, 0.03490f, 0.05234f, 0.06976f,
     0.08716f, 0.10453f, 0.12187f, 0.13917f, 0.15643f,
     0.17365f, 0.19081f, 0.20791f, 0.22495f, 0.24192f,
     0.25882f, 0.27564f, 0.29237f, 0.30902f, 0.32557f,
     0.34202f, 0.35837f, 0.37461f, 0.39073f, 0.40674f,
     0.42262f, 0.43837f, 0.45399f, 0.46947f, 0.48481f,
     0.50000f, 0.51504f, 0.52992f, 0.54464f, 0.55919f,
     0.57358f, 0.58779f, 0.60182f, 0.61566f, 0.62932f,
     0.64279f, 0.65606f, 0.66913f, 0.68200f, 0.69466f,
     0.70711f, 0.71934f, 0.73135f, 0.74314f, 0.75471f,
     0.76604f, 0.77715f, 0.78801f, 0.79864f, 0.80902f,
     0.81915f, 0.82904f, 0.83867f, 0.84805f, 0.85717f,
     0.86603f, 0.87462f, 0.88295f, 0.89101f, 0.89879f,
     0.90631f, 0.91355f, 0.92050f, 0.92718f, 0.93358f,
     0.93969f, 0.94552f, 0.95106f, 0.95630f, 0.96126f,
     0.96593f, 0.97030f, 0.97437f, 0.97815f, 0.98163f,
     0.98481f, 0.98769f, 0.99027f, 0.99255f, 0.99452f,
     0.99619f, 0.99756f, 0.99863f, 0.99939f, 0.99985f
  };

  /**
   * Rounds to the nearest whole degree before the lookup. Angles from 360 up are reduced by
   * repeated subtraction, and a negative angle is mirrored to its absolute value because cosine is
   * symmetric; the final % 360 also covers mirrored values of 360 or more. For example -45.6
   * becomes 45.6, rounds to 46 and returns COS_TABLE[46]; -400 becomes 400 and returns
   * COS_TABLE[40].
   */
  public static final float cos( final float angle ) {
    float degrees = angle;
    while( degrees >= 360 ) degrees -= 360;
    if( degrees < 0 )
      degrees = - degrees;
    // rounding may reach 360, which wraps to 0 degrees
    return COS_TABLE[ (int)(degrees + 0.5f ) % 360 ];
  }

  /**
   * Unlike cos this truncates toward zero instead of rounding and applies at most one wrap of 360,
   * so the truncated angle must lie between -360 and 719 or the array index is out of bounds. For
   * example -90.7 truncates to -90, wraps to 270 and returns COS_TABLE[270].
   */
  public static final float cosIndexed( final float ang ) {
    int ix = (int)ang;
    if( ix < 0 ) {
      ix += 360;
    } else if ( ix >= 360 ) {
      ix -= 360;
    }
    return COS_TABLE[ ix ];
  }
 
  /**
   * Uses sin(a) = cos(a - 90). For a negative angle it passes 270 + angle, which is a - 90 plus a
   * full turn, keeping the index non-negative. For example sin(30) calls cosIndexed(-60), which
   * wraps to entry 300 and gives 0.5; sin(-30) reads entry 240 and gives -0.5.
   */
  public static final float sin( final float angle ) {
    return cosIndexed( angle < 0 ? 270 + angle : angle - 90 );
  }

  /**
   * True when both are null or when o1.equals(o2); o1 is never dereferenced while null.
   */
  public static final boolean objectsEqual( final Object o1,
                                            final Object o2 ) 
  {
    return o1 == null ? o2 == null : o1.equals( o2 );
  }

  /**
   * Removes spaces, hyphens, line feeds, vertical tabs and carriage returns and keeps every other
   * character, tabs included; "12-34 56" becomes "123456". A null str throws NullPointerException
   * at length().
   */
  public static String stripSeparators( final String str ) {
    int len = str.length();
    StringBuffer sb = new StringBuffer( len );
    for( int i = 0; i < len; i++ ) {
      char c = str.charAt( i );
      if( ! (    c == ' ' 
              || c == '-'
              || c == '\n'
              || c == 0x0B /* vertical tab */ 
              || c == '\r'
            ) 
        ) 
      {
        sb.append( c );
      }
    }
    return sb.toString();
  }

  /**
   * Parses "key: value" pairs into a Hashtable of trimmed strings. A key runs to the next ':' and
   * is not ended by a newline; a value runs from there to the next line feed (byte 10) or end of
   * input, so it may itself contain ':' and a trailing '\r' is removed by trim. Each byte becomes
   * one char with no character-set decoding. A later duplicate key replaces the earlier value. For
   * example "a:1\r\nb: x:y" yields a=1 and b=x:y.
   */
  public static Hashtable readProperties( final ByteArrayInput input )
    throws IOException
  {
    Hashtable ht = new Hashtable();
    StringBuffer sb = new StringBuffer();
    boolean endOfInput = false;
    while( ! endOfInput ) {
      // empty the stringbuffer
      sb.setLength( 0 );
      // read the key
      String key = null;
      int b;
      boolean eof = false;
      // End of input during the key phase ends the outer loop without storing anything, so
      // trailing text with no ':' is discarded.
      while( !eof ) {
        b = input.read();
        if( b != -1 ) {
          if( (char)b == ':' ) {
            // Since a newline does not end a key, a line without ':' is folded into the next key:
            // "junk\nk:v" stores the key "junk\nk".
            key = sb.toString().trim();
            sb.setLength( 0 );
            break;
          }
          sb.append( (char)b );
        } else {
          endOfInput = true;
          eof = true;
        }
      }
      // read the value
      if( ! eof ) {
        // Reached only after a ':' was found, so key is never null when it is put into the
        // Hashtable.
        String value = null;
        while( !eof ) {
          b = input.read();
          if( b == -1 ) {
            endOfInput = true;
            eof = true;
          } else if( b == 10 ) {
            eof = true;
          } else {
            sb.append( (char)b );
          }
        }
        // "k:" followed by a line feed stores the empty string as the value.
        value = sb.toString().trim();
        ht.put( key, value );
      }
    }
    // Runs only after a complete pass; an IOException from read propagates without reaching this
    // close.
    input.close();
    return ht;
  }

  public static final DateTime toLocalDate( final long theGpsTime, 
                                            final int tzQH ) 
  {
    // theGpsTime is in seconds and tzQH counts quarter hours of 900 s each, from which the
    // device's current offset is subtracted. With tzQH 8 and a device offset of 3600 s the time
    // moves by 7200 - 3600 = 3600 s before being turned into milliseconds for App.clock.
    long gpsSeconds = theGpsTime + (long)tzQH * 900L - getTimeZoneOffset();
    return App.clock.toDateTime( gpsSeconds * 1000L );
  }

  /**
   * Returns the default time zone's offset from UTC in seconds at the current moment, so daylight
   * saving in effect now is included; 7200000 ms becomes 7200, with leftover milliseconds
   * truncated.
   */
  public static final int getTimeZoneOffset() {
    Calendar cal = Calendar.getInstance();
    TimeZone tz = cal.getTimeZone();
    // The last argument is milliseconds into the day: 13:30:05.250 gives
    // ((13*60+30)*60+5)*1000+250 = 48605250.
    int offsetMSec = tz.getOffset( AD_PERIOD, 
                                   cal.get( Calendar.YEAR ), 
                                   cal.get( Calendar.MONTH ), 
                                   cal.get( Calendar.DATE ),
                                   cal.get( Calendar.DAY_OF_WEEK ), 
                                   ( ( cal.get( Calendar.HOUR_OF_DAY ) * 60 + cal.get( Calendar.MINUTE ) ) * 60
                                     + cal.get( Calendar.SECOND ) ) * 1000 + cal.get( Calendar.MILLISECOND )
                                 );
    return offsetMSec / 1000;
  }

  private final static int AD_PERIOD = 1; // GregorianCalendar.AD

  /**
   * Formats a date as "YYYY-MM-DD", or as "D.M.YYYY" for Finnish,
   * optionally followed by the time of day.
   * @param showTime if <b>true</b> the time of day is included
   * @return a short string representation
   */
  public final static String formatDate( final DateTime date, 
                                         final boolean showTime )
  {
    // getMonth is zero-based here, hence the +1. With day 5 and getMonth 2 the default form pads
    // to "YYYY-03-05", while the Finnish form uses the unpadded numbers, "5.3.YYYY".
    int month = date.getMonth() + 1;
    int day = date.getDay();
    String monthStr = ( month < 10 ? "0" : "" ) + month;
    String dayStr = ( day < 10 ? "0" : "" ) + day;
    String dateStr;
    if( AppContext.getInstance().settings.getLanguage().equals( "fi" ) ) {
      dateStr = day + "." + month + "." + date.getYear();
    } else {
      dateStr = date.getYear() + "-" + monthStr + "-" + dayStr;
    }
    // The time of day from formatTimeOfDay follows after a single space.
    return showTime ? dateStr + " " + formatTimeOfDay( date ) : dateStr; 
  }

  /**
   * Formats a duration in seconds as H:MM or H:MM:SS, or as minutes with a
   * translated unit when it is below an hour.
   * @param aSeconds the duration in seconds
   * @param clearSeconds if true the H:MM form is always used
   * @param minuteFormat 0 always adds seconds to the H:MM form, 1 never does and any other
   *                     value only below a minute; a non-zero value allows the minutes form
   * @return the formatted duration
   */
  public static final String formatDuration( final int aSeconds, 
                                             final boolean clearSeconds,
                                             final int minuteFormat )
  {
    // For 3725 s: divMinutes 62, hours 1, seconds 5, minutes 2. With minuteFormat 0 the result is
    // "1:02:05"; with 1 or 2 it is "1:02".
    int divMinutes = aSeconds / 60;
    int hours = divMinutes / 60;
    int seconds = aSeconds - ( divMinutes * 60 );
    int minutes = divMinutes - ( hours * 60 );
    StringBuffer sb = new StringBuffer( 6 );
    // Under an hour, with minuteFormat non-zero and clearSeconds false, only whole minutes and
    // string 24 are shown and seconds are dropped: 125 s gives "2 " plus that string, 45 s gives
    // "0 " plus it.
    if( hours == 0 && minuteFormat != 0 && ! clearSeconds ) {
      sb.append( minutes );
      sb.append( " " );
      sb.append( App.translator.get( 24 ) );
    } else {
      sb.append( hours );
      sb.append( minutes < 10 ? ":0" : ":" );
      sb.append( minutes );
      // adds seconds
      if( ( ( minutes == 0 && hours == 0 ) || minuteFormat == 0 ) && minuteFormat != 1 ) {
        sb.append( seconds < 10 ? ":0" : ":" );
        sb.append( seconds );
      }
    }
    return sb.toString();
  }

  /**
   * Formats a longer duration as days and hours in translated words.
   * @param seconds the duration in seconds
   * @return something like 2d 12h or 14h 5m
   */
  public static final String formatElapsed( final int seconds ) {
    // Splits into days, hours within the day and minutes within the hour. 216000 s gives days 2
    // and hours24 12, shown as "2" + string 22 + " 12" + string 23; minutes are omitted once there
    // is a day. 50700 s gives "14" + string 23 + " 5" + string 24. Numbers are followed directly
    // by the unit strings, with no space.
    int divMinutes = seconds / 60;
    int divHours = divMinutes / 60;
    int days = divHours / 24;
    int minutes = divMinutes - ( divHours * 60 );
    int hours24 = divHours - ( days * 24 );
    StringBuffer sb = new StringBuffer( 6 );
    if( days == 0 ) {
      if( hours24 == 0 ) {
        sb.append( minutes );
        sb.append( App.translator.get( 24 ) );
      } else {
        sb.append( hours24 );
        sb.append( App.translator.get( 23 ) ).append( " " );
        sb.append( minutes );
        sb.append( App.translator.get( 24 ) );
      }
    } else {
      sb.append( days );
      sb.append( App.translator.get( 22 ) ).append( " " );
      sb.append( hours24 );
      sb.append( App.translator.get( 23 ) );
    }
    return sb.toString();
  }

  public final static String formatTimeOfDay( final DateTime date ) {
    int minute = date.getMinute();
    StringBuffer sb = new StringBuffer( 8 );
    // Hours are zero-padded to two digits in both modes, so 9:05 prints as "09:05"; in 12-hour
    // mode an " am" or " pm" suffix follows, e.g. "01:07 pm" when getHour12 gives 1 and isPm is
    // true.
    boolean twelveHourClock = AppContext.getInstance().settings.is12HourClock();
    int displayHour;
    if( twelveHourClock ){
      // Behavior for 12h clocks, the problem is that getHour returns 0 at 12 o'clock, noon and
      // midnight alike, set it to 12 instead.
      displayHour = date.getHour12();
      if (displayHour == 0) {
        displayHour = 12;
      }
    } else {
      // Behavior for 24 hour clocks
      displayHour = date.getHour24();
    }
    if( displayHour < 10 ) {
      sb.append( "0" );
    }
    sb.append( displayHour );
    sb.append( minute < 10 ? ":0" : ":" );
    sb.append( minute );
    if( twelveHourClock ){
      sb.append( date.isPm() ? " pm" : " am" );
    }
    return sb.toString();
  }

  public static final String formatDistance( final float meters,
                                             final boolean useNauticalMiles ) {
    // Truncated values with a space before the unit.
    return formatDistanceFull( meters, useNauticalMiles, false, true );
  }

  public static final String formatDistanceShort( final float meters,
                                                  final boolean useNauticalMiles,
                                                  final boolean showUnit ) 
  {
    // Rounded values; the nautical branch of formatDistanceFull ignores roundedValues.
    return formatDistanceFull( meters, 
                               useNauticalMiles, 
                               true /* roundedValues */, 
                               showUnit );
  }

  public static final String formatDistanceFull( final float meters,
                                                 final boolean useNauticalMiles,
                                                 final boolean roundedValues,
                                                 final boolean showUnit ) {
    // showUnit only decides the space before the unit; the unit itself is always written, and "nm"
    // is fixed text rather than a translated string.
    StringBuffer sb = new StringBuffer( 20 );
    if( useNauticalMiles ) {
      // 185 m approximates a tenth of a nautical mile, so dm counts truncated tenths: 5000 m gives
      // dm 27 and "2.7 nm". From dm 1000 the decimal is dropped: 200000 m gives dm 1081 and "108
      // nm".
      int dm = (int)meters / 185;
      sb.append( dm / 10 );
      if( dm < 1000 ) {
        sb.append( "." );
        sb.append( dm % 10 );
      }
      if( showUnit ) sb.append( " " );
      sb.append( "nm" );
    } else {
      if( roundedValues ) {
        // The rounded form always has a space before the unit, so showUnit has no effect on this
        // path.
        return formatDistanceRounded( meters );
      }
      int m = (int)meters;
      if( AppContext.getInstance().settings.isImperial() ) {
        // dmi is whole miles at 1609 m each; from 11 miles only the whole number is shown.
        int dmi = m / 1609;
        if( dmi > 10 ) {
          sb.append( dmi );
          sb.append( ( showUnit ? " " : "" ) + App.translator.get( 141 ) );
        } else if( dmi > 0 ) {
          // 161 m approximates a tenth of a mile: 3000 m gives dmi 1, dm 18 and "1.8".
          int dm = m / 161;
          int dmi10 = dm / 10;
          sb.append( dmi10 );
          sb.append( "." );
          sb.append( dm - ( dmi10 * 10 ) );
          sb.append( ( showUnit ? " " : "" ) + App.translator.get( 141 ) );
        } else {
          // Under a mile, meters become yards by *1094/1000, so 500 m gives 547; m is below 1609
          // here, so the product cannot overflow.
          sb.append( ( m * 1094 ) / 1000 );
          sb.append( ( showUnit ? " " : "" ) + App.translator.get( 142 ) );
        }
      } else {
        // Above 10000 m whole kilometers are truncated (12345 gives 12), from 1000 m one truncated
        // decimal is kept (2345 gives 2.3), and below that plain meters are shown.
        if( m > 10000 ) {
          sb.append( m / 1000 );
          sb.append( ( showUnit ? " " : "" ) + App.translator.get( 139 ) );
        } else if( m >= 1000 ) {
          int dkm = m / 1000;
          int dm = ( m - ( dkm * 1000 ) ) / 100;
          sb.append( dkm );
          sb.append( "." );
          sb.append( dm );
          sb.append( ( showUnit ? " " : "" ) + App.translator.get( 139 ) );
        } else {
          sb.append( m );
          sb.append( ( showUnit ? " " : "" ) + App.translator.get( 138 ) );
        }
      }
    }
    return sb.toString();
  }

  /**
   * Returns rounded distance values with unit; used by formatDistanceFull.
   */
  public final static String formatDistanceRounded( float meters ) {
    int m = (int)meters;
    String sb;
    Strings str = App.translator;
    // Miles and tenths of a mile are truncated as in formatDistanceFull; only the yard figures are
    // rounded.
    if( AppContext.getInstance().settings.isImperial() ) {
      int dmi = m / 1609;
      if( dmi > 10 ) {
        sb = Integer.toString( dmi ) + " " + str.get( 141 );
      } else if( dmi > 0 ) {
        int dm = m / 161;
        int dmi10 = dm / 10;
        sb = Integer.toString( dmi10 ) + "." + (dm - ( dmi10 * 10 )) + " " + str.get( 141 );
      } else {
          // Yards follow a ladder like the metric one: above 400 to the nearest hundred (449 + 50
          // = 499 gives "400"), above 100 to the nearest 50 (130 + 25 = 155 gives 150), from 7 to
          // the nearest ten, below 7 "0".
          int yards = (int)( ( m * 1094 ) / 1000 );
          if( yards > 400 ) {
            yards += 50;
            sb = Integer.toString( yards / 100 ) + "00 " + str.get( 142 );
          } else if( yards > 100 ) {
            yards += 25;
            sb = Integer.toString( yards / 50 * 50 ) + " " + str.get( 142 );
          } else if( yards >= 7 ) {
            yards += 5;
            sb = Integer.toString( yards / 10 ) + "0 " + str.get( 142 );
          } else {
            sb = "0 " + str.get( 142 );
          }
      }
    } else {
      // Rounds by adding half a step before integer division: above 10000 m to the nearest
      // kilometer (12600 gives "13"), from 950 m to the nearest tenth (2345 + 50 = 2395 gives
      // "2.3", and 960 gives "1.0", so 950 to 999 m already show in kilometers), above 400 m to
      // the nearest 100 m, above 100 m to the nearest 50 m, from 8 m to the nearest 10 m, and
      // below that "0".
      if( m > 10000 ) {
        m += 500;
        sb = Integer.toString( m / 1000 ) + " " + str.get( 139 );
      } else if( m >= 950 ) {
        m += 50;
        int dkm = m / 1000;
        int dm = ( m - ( dkm * 1000 ) ) / 100;
        sb = Integer.toString( dkm ) + "." + dm + " " + str.get( 139 );
      } else if( m > 400 ) {
        m += 50;
        sb = Integer.toString( m / 100 ) + "00 " + str.get( 138 );
      } else if( m > 100 ) {
        m += 25;
        sb = Integer.toString( m / 50 * 50 ) + " " + str.get( 138 );
      } else if( m >= 8 ) {
        m += 5;
        sb = Integer.toString( m / 10 ) + "0 " + str.get( 138 );
      } else {
        sb = "0 " + str.get( 138 );
      }
    }
    return sb;
  }

  public static String formatSpeed( final int speed, final boolean showUnit ) {
    boolean isImperial = AppContext.getInstance().settings.isImperial();
    // Imperial conversion multiplies by 62/100 with integer truncation, so 100 gives 62 and 50
    // gives 31; the unit is string 143 for imperial and 144 otherwise.
    int printSpeed = isImperial ? ( speed * 62 / 100 ) : speed;
    String s = Integer.toString( printSpeed );
    return showUnit ?
           s + " " + App.translator.get( isImperial ? 143 : 144 ) :
           s;
  }

  public static String formatSpeedRounded( final int theSpeed, final boolean showUnit ) {
    boolean isImperial = AppContext.getInstance().settings.isImperial();
    int printSpeed = isImperial ? ( theSpeed * 62 / 100 ) : theSpeed;
    // (x + 2) / 5 * 5 moves x to the nearest multiple of 5: 62 gives 60, 63 gives 65, 57 gives 55.
    String s = Integer.toString( ( ( printSpeed + 2 ) / 5 ) * 5 );
    return showUnit ?
           s + " " + App.translator.get( isImperial ? 143 : 144 ) :
           s;
  }

  /**
   * Returns the translated name of the compass sector a bearing in degrees falls in.
   */
  public final static String compassDirection( int compassBearing ) {
    // A single wrap of 360 only, so -45 is treated as 315; bearings below -360 or from 360 up fall
    // through to string 403.
    if( compassBearing < 0 ) {
      compassBearing += 360;
    }
    int strId;
    // Sectors: 23–66 gives 398, 67–112 gives 397, 113–156 gives 399, 157–202 gives 404, 203–246
    // gives 402, 247–292 gives 400, 293–336 gives 401, and 0–22 together with 337–359 gives 403.
    if( compassBearing > 22 && compassBearing < 67 ) {
      strId = 398;
    } else if( compassBearing >= 67 && compassBearing <= 112 ) {
      strId = 397;
    } else if( compassBearing > 112 && compassBearing < 157 ) {
      strId = 399;
    } else if( compassBearing >= 157 && compassBearing <= 202 ) {
      strId = 404;
    } else if( compassBearing > 202 && compassBearing < 247 ) {
      strId = 402;
    } else if( compassBearing >= 247 && compassBearing <= 292 ) {
      strId = 400;
    } else if( compassBearing > 292 && compassBearing < 337 ) {
      strId = 401;
    } else {
      strId = 403;
    }
    return App.translator.get( strId );
  }

  public static String formatResource( int stringId, String arg1 ) {
    // Only the first "%1" is replaced; any later occurrence stays as text.
    return replaceFirst( App.translator.get( stringId ), "%1", arg1 );
  }

  public static String formatResourceTwo( int stringId,
                                          String arg1,
                                          final String arg2 ) 
  {
    // %1 is filled before %2 is searched, so if arg1 contains "%2" ahead of the template's own %2,
    // that occurrence is the one replaced.
    return replaceFirst( replaceFirst( App.translator.get( stringId ),
                                       "%1",
                                       arg1 ),
                         "%2",
                         arg2 );
  }

  public static String replaceFirst( final String str, 
                                     final String find, 
                                     final String replace )
  {
    // Literal text match, not a regular expression. No match returns str unchanged; an empty find
    // matches at 0 and puts replace in front; a null replace is concatenated as "null".
    int pos = str.indexOf( find );
    return pos != -1 ? 
           str.substring( 0, pos ) + replace + str.substring( pos + find.length() ) :
           str;
  }

  public static String getString( int stringId ) {
    return App.translator.get( stringId );
  }

  /**
   * Alias for Util.replaceFirst where find is always "%1".
   */
  public static String fillPlaceholder( final String str, final String replace  ) {
    return Util.replaceFirst( str, "%1", replace );
  }

  /**
   * Every character of delimiters separates tokens, and runs of separators yield no empty tokens:
   * "a,,b;" with ",;" gives {"a", "b"}. An empty or all-delimiter string gives an empty array.
   */
  public static String[] splitTokens( final String str, final String delimiters ) {
    StringBuffer sb = new StringBuffer();
    Vector tokens = new Vector();
    char[] chars = str.toCharArray();
    for( int i = 0; i < chars.length; i++ ) {
      if( delimiters.indexOf( chars[ i ] ) != -1 ) {
        if( sb.length() > 0 ) {
          tokens.addElement( sb.toString() );
          sb.setLength( 0 );
        }
      } else {
        sb.append( chars[ i ] );
      }
    }
    if( sb.length() > 0 ) {
      tokens.addElement( sb.toString() );
    }
    String[] tokenArray = new String[ tokens.size() ];
    for( int i = 0; i < tokenArray.length; i++ ) {
      tokenArray[ i ] = (String)tokens.elementAt( i );
    }
    return tokenArray;
  }

  /**
   * Stable in-place insertion sort: an element moves left only while compare against its left
   * neighbour is negative, so equal elements keep their order. sortType is handed to compare
   * unchanged.
   */
  public static void sortArray( final Sortable[] array, int sortType ) {
    // insertion sort
    int len = array.length;
    for( int i = 1; i < len; i++ ) {
      Sortable v = array[ i ];
      int j = i;
      // j != 0 is tested first so array[j-1] is never read at j = 0.
      while( j != 0 && v.compare( array[ j-1 ], sortType ) < 0 ) {
        array[ j ] = array[ j-1 ];
        j--;
      }
      array[ j ] = v;
    }
  }

  /**
   * The same stable insertion sort on a Vector; each element must be a Sortable or the cast throws
   * ClassCastException.
   */
  public static void sortVector( final Vector v, final int sortType ) {
    int len = v.size();
    for( int i = 1; i < len; i++ ) {
      Sortable s = (Sortable)v.elementAt( i );
      int j = i;
      while( j != 0 && s.compare( v.elementAt( j-1 ), sortType ) < 0 ) {
        v.setElementAt( v.elementAt( j-1 ), j );
        j--;
      }
      v.setElementAt( s, j );
    }
  }

  /**
   * Maps a byte code to a translated message. Unlisted codes, and code 70 without extra, fall back
   * to string 427, which -16 and -10 also use; 20 and 21 share string 414.
   */
  public static String getErrorMessage( final byte errorCode, 
                                        final Object extra )
  {
    String msg;
    switch( errorCode ) {
      case -94:
        msg = App.translator.get( 1056 );
        break;
      case -20:
        // Besides the message, code -20 logs the free heap in kilobytes.
        App.logger.log( "Util out of mem: " + ( Runtime.getRuntime().freeMemory() / 1024L ) );
        msg = App.translator.get( 466 );
        break;
      case -16:
        msg = getString( 427 );
        break;
      case -15:
        msg = App.translator.get( 434 );
        break;
      case -14:
        msg = App.translator.get( 428 ) + "\n" + App.translator.get( 541 );
        break;
      case -12:
        msg = App.translator.get( 435 );
        break;
      case -10:
        msg = getString( 427 );
        break;
      case -11: 
        String constMsg = App.translator.get( 584 );
        // extmsg is checked for null so a missing string 431 drops its paragraph instead of
        // printing "null".
        String extmsg = App.translator.get( 431 );
        msg = constMsg + ( extmsg != null ? "\n\n" + extmsg : "" ) + "\n\n" + 
              App.translator.get( 432 );
        break;
      case 11:
        msg = App.translator.get( 411 );
        break;
      case 12:
        msg = App.translator.get( 412 );
        break;
      case 13:
        msg = App.translator.get( 413 );
        break;
      case 14:
        msg = App.translator.get( 409 );
        break;
      case 15:
        msg = App.translator.get( 410 );
        break;
      case 20:
        msg = App.translator.get( 414 );
        break;
      case 21:
        msg = App.translator.get( 414 );
        break;
      case 22:
        msg = App.translator.get( 415 );
        break;
      case 30:
        msg = App.translator.get( 447 );
        break;
      case 40:
        msg = App.translator.get( 451 );
        break;
      case 60:
        msg = App.translator.get( 436 );
        break;
      case 61:
        msg = App.translator.get( 437 ) + "\n\n" + 
              formatResource( 438, App.translator.get( 6 ) );
        break;
      case 62:
        msg = App.translator.get( 443 );
        break;
      case 63:
        msg = App.translator.get( 442 );
        break;
      case 68:
        // Inserts the configured "configSmsNumber" value into string 441 at its %1.
        msg = formatResource( 441, 
                              AppContext.getInstance().config.get( "configSmsNumber" ) ) +
              "\n\n" + App.translator.get( 439 );
        break;
      case 69:
        msg = App.translator.get( 444 );
        break;
      case 70:
        // Code 70 shows the caller's extra object through toString.
        msg = extra != null ? extra.toString() : App.translator.get( 427 );
        break;
      case 71:
        msg = App.translator.get( 445 );
        break;
      case 72:
        msg = App.translator.get( 446 );
        break;
      case 73:
        msg = App.translator.get( 1062 ) + 
              "\n\n" + 
              formatResource( 438, App.translator.get( 6 ) );
        break;
      default:
        msg = getString( 427 );
        break;
    }
    return msg;
  }

  /**
   * Returns whether navigation is ready and the current location is valid.
   */
  public static boolean isConfigured() {
    // The location is fetched before the checks; isValid runs only when guidance is ready, because
    // && short-circuits.
    Location location = AppContext.getInstance().gps.getLocation();
    return AppContext.getInstance().guidance.isReady() &&
           AppContext.getInstance().guidance.isValid( location );
  }

  /**
   * Returns a clear text version of weekday, day of month and month.
   */
  public static String formatDateName( final DateTime date ) {
    // month is expected in 0..11 and weekday in 1..7, where 1 maps to string 93 and 2..7 to
    // 87..92; a value outside these ranges leaves that part empty. Weekday 2, day 5, month 2 gives
    // string 87 + " 5 " + string 105.
    int month = date.getMonth();
    int weekDay = date.getWeekday();
    int dayNbr = date.getDay();
    String mon = "";
    String wkday = "";
    switch( month ) {
      case 0 : mon = App.translator.get( 103 ); break;
      case 1 : mon = App.translator.get( 104 ); break;
      case 2 : mon = App.translator.get( 105 ); break;
      case 3 : mon = App.translator.get( 106 ); break;
      case 4 : mon = App.translator.get( 107 ); break;
      case 5 : mon = App.translator.get( 108 ); break;
      case 6 : mon = App.translator.get( 109 ); break;
      case 7 : mon = App.translator.get( 110 ); break;
      case 8 : mon = App.translator.get( 111 ); break;
      case 9 : mon = App.translator.get( 112 ); break;
      case 10 : mon = App.translator.get( 113 ); break;
      case 11 : mon = App.translator.get( 114 ); break;
    }
    switch( weekDay ) {
      case 1 : wkday = App.translator.get( 93 ); break; 
      case 2 : wkday = App.translator.get( 87 ); break;
      case 3 : wkday = App.translator.get( 88 ); break;
      case 4 : wkday = App.translator.get( 89 ); break;
      case 5 : wkday = App.translator.get( 90 ); break;
      case 6 : wkday = App.translator.get( 91 ); break;
      case 7 : wkday = App.translator.get( 92 ); break;
    }
    return wkday + " " + dayNbr + " " + mon;
  }

  /**
   * Formats the time of day that lies the given number of seconds from now.
   * 
   * @param  relativeTime seconds from now
   * @return formatted time of day string
   */
  public final static String formatRelativeTime( final int relativeTime ){
    // Get local time of phone
    long currentSystemTime = App.clock.now().getMillis(); 
    
    // relativeTime * 1000L is computed in long, so large offsets do not overflow int; a negative
    // value gives a time in the past. For example 90 gives now plus 90000 ms.
    long deadlineMillis = currentSystemTime + relativeTime*1000L;

    return formatTimeOfDay( App.clock.toDateTime( deadlineMillis ) );
  }
  /**
  * Just a light sanity check for a proper email format.
  */
 public static boolean isEmailLike( final String str ) {
   return ( str.length() >= 6 ) && ( str.indexOf( '@' ) > 0 );
 }
}
