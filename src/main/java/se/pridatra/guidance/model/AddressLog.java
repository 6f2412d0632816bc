package se.pridatra.guidance.model;

import java.util.Vector;

/**
 * The places whose address was looked up, as "name address" texts, latest first.
 */
public class AddressLog {
  public static final AddressLog instance = new AddressLog();

  public final Vector entries = new Vector();

  public void add( final String text ) {
    entries.insertElementAt( text, 0 );
  }
}
