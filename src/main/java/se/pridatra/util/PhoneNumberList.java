package se.pridatra.util;

/**
 * The phone numbers in one text, split at a separator and trimmed, handed out one at a time by
 * getNumber.
 */
public final class PhoneNumberList {
  private final String[] numbers;
  private int next;

  public PhoneNumberList( final String str, final char separator ) {
    numbers = Util.splitTokens( str, String.valueOf( separator ) );
  }

  public int count() {
    return numbers.length;
  }

  /**
   * The next number, or null after the last.
   */
  public String getNumber() {
    return next < numbers.length ? numbers[ next++ ].trim() : null;
  }
}
