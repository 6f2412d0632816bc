package se.pridatra.guidance.model;

/**
 * The answer to a yellow/white pages (YWP) search for companies or persons: the matches, or
 * sub-results such as categories to narrow the search by. A narrowed search is a copy with a
 * qualifier, whose parent is the list it narrows.
 */
public class YwpResponse extends DestinationList {
  /** resultType of a search for companies, and the type of the companies found. */
  public static final byte TYPE_COMPANY = 1;
  /** resultType of a search for persons, and the type of the persons found. */
  public static final byte TYPE_PERSON = 2;

  public String what;
  public String where;
  public String qualifier;
  /** The destination type the matches have. */
  public byte resultType;
  public DestinationList subResults;
  public DestinationList parentList;

  public YwpResponse( final String what, final String where, final byte resultType ) {
    super( true );
    this.what = what;
    this.where = where;
    this.resultType = resultType;
  }

  /**
   * The same search as parent narrowed by qualifier, not yet answered.
   */
  public YwpResponse( final YwpResponse parent, final String qualifier ) {
    this( parent.what, parent.where, parent.resultType );
    this.qualifier = qualifier;
    parentList = parent;
  }
}
