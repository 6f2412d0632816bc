/*
 * Checks Util's formatting, parsing, table trigonometry and sorting against fixed expected values.
 * The tests change the app-wide Settings, so resetSettings restores metric units, the 24-hour
 * clock and English after each test.
 */
package se.pridatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.Settings;
import se.pridatra.guidance.core.DateTime;
import se.pridatra.guidance.io.ByteArrayInput;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
  /**
   * This is the single shared instance, so changes here reach every later test unless reset.
   */
  private final Settings settings = AppContext.getInstance().settings;

  @After
  public void resetSettings() {
    settings.imperial = false;
    settings.twelveHourClock = false;
    settings.language = "en";
  }

  /**
   * month is zero-based, as Calendar.MARCH is. clear() zeroes seconds and milliseconds, so the
   * formatted minutes are exact in the default time zone.
   */
  private static DateTime date( int year, int month, int day, int hour, int minute ) {
    Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.set( year, month, day, hour, minute );
    return new DateTime( cal.getTimeInMillis() );
  }

  @Test
  public void durationsUseTheTranslatedMinuteUnitBelowAnHour() {
    // 3725 s is 1 h 2 min 5 s. With last argument 0 the seconds show, with 1 they are dropped, and
    // 125 s then shows only as "2 min".
    assertEquals( "1:02:05", Util.formatDuration( 3725, false, 0 ) );
    assertEquals( "1:02", Util.formatDuration( 3725, false, 1 ) );
    assertEquals( "2 min", Util.formatDuration( 125, false, 1 ) );
    assertEquals( "0:00:45", Util.formatDuration( 45, true, 2 ) );
    // 93784 s is 1 d 2 h 3 min 4 s, of which only the two largest units show; 3900 s is 1 h 5 min.
    assertEquals( "1d 2h", Util.formatElapsed( 93784 ) );
    assertEquals( "1h 5min", Util.formatElapsed( 3900 ) );
  }

  @Test
  public void distancesInMetricAndImperialUnits() {
    // The same 2550 m shows as 2.5 here but 2.6 via formatDistanceShort, so the two round
    // differently; 12900 m shows no decimal.
    assertEquals( "2.5 km", Util.formatDistanceFull( 2550, false, false, true ) );
    assertEquals( "12 km", Util.formatDistanceFull( 12900, false, false, true ) );
    assertEquals( "500 m", Util.formatDistance( 500, false ) );
    assertEquals( "2.6 km", Util.formatDistanceShort( 2550, false, true ) );
    assertEquals( "150 m", Util.formatDistanceRounded( 130 ) );
    // 5000 m / 1852 = 2.70 nautical miles.
    assertEquals( "2.7 nm", Util.formatDistance( 5000, true ) );
    assertEquals( "2.7nm", Util.formatDistanceShort( 5000, true, false ) );
    settings.imperial = true;
    // 5000 m / 1609.344 = 3.107 mi, and 500 m / 0.9144 = 546.8 yd, so 547; the rounded form gives
    // 500 yd.
    assertEquals( "3.1 mi", Util.formatDistance( 5000, false ) );
    assertEquals( "547 yd", Util.formatDistance( 500, false ) );
    assertEquals( "500 yd", Util.formatDistanceRounded( 500 ) );
  }

  @Test
  public void speedsFollowTheUnitSetting() {
    assertEquals( "100 km/h", Util.formatSpeed( 100, true ) );
    assertEquals( "50", Util.formatSpeedRounded( 52, false ) );
    settings.imperial = true;
    // 100 km/h / 1.609344 = 62.1 mph, so 62; 50 km/h is 31.1 mph, shown rounded as 30.
    assertEquals( "62 mph", Util.formatSpeed( 100, true ) );
    assertEquals( "30 mph", Util.formatSpeedRounded( 50, true ) );
  }

  @Test
  public void datesAndTimesOfDay() {
    DateTime d = date( 2026, Calendar.MARCH, 5, 21, 7 );
    assertEquals( "2026-03-05 21:07", Util.formatDate( d, true ) );
    assertEquals( "Thursday 5 March", Util.formatDateName( d ) );
    settings.twelveHourClock = true;
    // 21:07 becomes 09:07 pm, and noon reads 12:30 pm rather than 00:30.
    assertEquals( "09:07 pm", Util.formatTimeOfDay( d ) );
    assertEquals( "12:30 pm", Util.formatTimeOfDay( date( 2026, Calendar.MARCH, 5, 12, 30 ) ) );
    settings.language = "fi";
    assertEquals( "5.3.2026", Util.formatDate( d, false ) );
    // GPS time in seconds, read at a time zone of 4 quarter hours
    long now = System.currentTimeMillis() / 1000;
    Calendar plusOne = Calendar.getInstance( TimeZone.getTimeZone( "GMT+01:00" ) );
    plusOne.setTimeInMillis( now * 1000 );
    // Both sides use the same now, so the comparison holds at any time of day.
    assertEquals( plusOne.get( Calendar.HOUR_OF_DAY ), Util.toLocalDate( now, 4 ).getHour24() );
  }

  @Test
  public void compassSectors() {
    assertEquals( "North-east", Util.compassDirection( 45 ) );
    assertEquals( "East", Util.compassDirection( 67 ) );
    // -90 reads West, so negative angles wrap round.
    assertEquals( "West", Util.compassDirection( -90 ) );
    assertEquals( "North", Util.compassDirection( 350 ) );
  }

  @Test
  public void errorMessagesByCode() {
    assertEquals( "The server did not answer in time.\nPlease try again later.",
                  Util.getErrorMessage( (byte)-14, null ) );
    assertEquals( "Activation failed. The activation SMS to 72000 was not received.\n\n"
                  + "Please check that your phone can send SMS messages and try again.",
                  Util.getErrorMessage( (byte)68, null ) );
    assertEquals( "own text", Util.getErrorMessage( (byte)70, "own text" ) );
    // Code 99 yields string 427 rather than a fixed text.
    assertEquals( Util.getString( 427 ), Util.getErrorMessage( (byte)99, null ) );
    assertTrue( Util.getErrorMessage( (byte)61, null ).endsWith( "Press Continue to buy access in the shop." ) );
  }

  @Test
  public void encodeUrlPercentEncodesUtf8Bytes() {
    // Space becomes '+' and '#' is dropped. é is encoded as its UTF-8 bytes c3 a9 in lowercase
    // hex, '/' is encoded, and _-.* are kept.
    assertEquals( "a+b%c3%a9%2fx_-.*", Util.encodeUrl( "a b#\u00e9/x_-.*" ) );
  }

  @Test
  public void readPropertiesSplitsAtTheFirstColon() throws Exception {
    // CRLF and LF both end a line, and the last line needs no line end; spaces around key and
    // value are trimmed.
    Hashtable ht = Util.readProperties( new ByteArrayInput( "a : 1\r\nb:x:y\nlast:z".getBytes(), false ) );
    assertEquals( "1", ht.get( "a" ) );
    assertEquals( "x:y", ht.get( "b" ) );
    assertEquals( "z", ht.get( "last" ) );
    assertEquals( 3, ht.size() );
  }

  @Test
  public void cosAndSinReadTheTable() {
    // -45.6 reads entry 46, so negative angles mirror and round to the nearest degree; -400 wraps
    // to -40, hence entry 40.
    assertEquals( Util.COS_TABLE[ 46 ], Util.cos( -45.6f ), 0f );
    assertEquals( Util.COS_TABLE[ 40 ], Util.cos( -400 ), 0f );
    // 359.7 rounds to 360, the same as 0, so the result is exactly 1.
    assertEquals( 1f, Util.cos( 359.7f ), 0f );
    assertEquals( 0.5f, Util.sin( 30 ), 0f );
    assertEquals( -0.5f, Util.sin( -30 ), 0f );
  }

  static final class Item implements Sortable {
    final int key;
    final String name;

    Item( int key, String name ) {
      this.key = key;
      this.name = name;
    }

    public int compare( Object other, int sortType ) {
      // sortType 0 orders by key, any other value by name.
      return sortType == 0 ? key - ( (Item)other ).key : name.compareTo( ( (Item)other ).name );
    }
  }

  @Test
  public void sortVectorIsStable() {
    Vector v = new Vector();
    v.addElement( new Item( 2, "b" ) );
    v.addElement( new Item( 1, "c" ) );
    v.addElement( new Item( 2, "a" ) );
    // Keys 2, 1, 2 give c, b, a: the two key-2 items keep their insertion order.
    Util.sortVector( v, 0 );
    assertEquals( "c", ( (Item)v.elementAt( 0 ) ).name );
    assertEquals( "b", ( (Item)v.elementAt( 1 ) ).name );
    assertEquals( "a", ( (Item)v.elementAt( 2 ) ).name );
    Util.sortVector( v, 1 );
    assertEquals( "a", ( (Item)v.elementAt( 0 ) ).name );
  }
}
