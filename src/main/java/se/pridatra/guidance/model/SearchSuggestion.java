package se.pridatra.guidance.model;

/**
 * An entry in a search list that offers a narrower search: its text and the qualifier it adds.
 */
public class SearchSuggestion implements java.io.Serializable {
  public String text;
  public String qualifier;

  public SearchSuggestion( final String text, final String qualifier ) {
    this.text = text;
    this.qualifier = qualifier;
  }
}
