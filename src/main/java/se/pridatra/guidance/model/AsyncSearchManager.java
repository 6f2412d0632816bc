package se.pridatra.guidance.model;

import java.util.Vector;

import se.pridatra.guidance.core.App;
import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.guidance.service.DestinationListener;

/**
 * A one-line or local search that asks the server page by page. Incremental, the pages follow one
 * another until all have come, each shown as it comes; otherwise the search stops after a page,
 * complete with more pages to come, and turning incremental on goes on with the next. Paused, the
 * pages still come but are cached rather than shown, until resume shows them. The listener gets
 * ConsumeRequest.EVENT_SEARCH with this manager for every page shown or cached (only when complete
 * if not incremental), and the failure of a page.
 */
public class AsyncSearchManager implements DestinationListener, java.io.Serializable {
  private transient DestinationListener listener;
  private final String description;
  private boolean incremental;
  private String text;
  private GeoPosition center;
  private Destination centerDestination;
  private boolean local;
  private int pageSize;
  private DestinationList results = new DestinationList( true );
  /** Destinations come but not yet shown. */
  private final Vector cache = new Vector();
  private int fetched;
  private boolean paused;
  private boolean complete;
  private boolean morePages;

  /**
   * @param description what is searched for, shown while searching
   */
  public AsyncSearchManager( final DestinationListener listener, final String description,
                             final boolean incremental ) {
    this.listener = listener;
    this.description = description;
    this.incremental = incremental;
  }

  public void setListener( final DestinationListener listener ) {
    this.listener = listener;
  }

  public void setIncremental( final boolean incremental ) {
    this.incremental = incremental;
    if( incremental && complete && morePages ) {
      complete = false;
      fetch();
    }
  }

  /**
   * Searches for text in names, categories and cities, around center (may be null).
   */
  public void search( final String text, final GeoPosition center, final App.RequestOptions options ) {
    start( text, center, null, false, options );
  }

  /**
   * Searches for places of a kind around the request's destination.
   */
  public void search( final LocalSearchRequest req, final App.RequestOptions options ) {
    start( req.query, req.destination.position, req.destination, true, options );
  }

  private void start( final String text, final GeoPosition center, final Destination centerDestination,
                      final boolean local, final App.RequestOptions options ) {
    this.text = text;
    this.center = center;
    this.centerDestination = centerDestination;
    this.local = local;
    pageSize = options.pageSize;
    results = new DestinationList( true );
    cache.removeAllElements();
    fetched = 0;
    paused = false;
    complete = false;
    morePages = false;
    fetch();
  }

  private void fetch() {
    ConsumeRequest.forSearch( text, center, local, fetched, pageSize, this );
  }

  public void onEvent( final ConsumeRequest req, final int event, final Object data ) {
    DestinationList page = (DestinationList)data;
    results.message = page.message;
    for( int i = 0; i < page.getCount(); i++ ) {
      cache.addElement( page.get( i ) );
    }
    fetched += page.getCount();
    morePages = page.excessCount > 0;
    if( morePages && incremental ) {
      fetch();
    } else {
      complete = true;
    }
    if( !paused ) {
      show();
    }
    if( incremental || complete ) {
      listener.onEvent( req, ConsumeRequest.EVENT_SEARCH, this );
    }
  }

  public void onTaskFailed( final ConsumeRequest req, final int responseCode, final byte errorCode,
                            final Object errorDetails ) {
    complete = true;
    listener.onTaskFailed( req, responseCode, errorCode, errorDetails );
  }

  private void show() {
    for( int i = 0; i < cache.size(); i++ ) {
      results.add( (Destination)cache.elementAt( i ) );
    }
    cache.removeAllElements();
  }

  /**
   * Stops showing what comes; the search goes on into the cache.
   */
  public void pause() {
    paused = true;
  }

  /**
   * Shows what came while paused, and what comes from now on.
   */
  public void resume() {
    paused = false;
    show();
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * No page is on its way or will be asked for.
   */
  public boolean isComplete() {
    return complete;
  }

  /**
   * The destinations shown so far, in relevance order.
   */
  public DestinationList getResults() {
    return results;
  }

  public boolean hasMoreCached() {
    return !cache.isEmpty();
  }

  /**
   * The server has more matches than were asked for.
   */
  public boolean hasMorePages() {
    return morePages;
  }

  /**
   * The destination searched around, or null when around the user.
   */
  public Destination getCenter() {
    return centerDestination;
  }

  public String getDescription() {
    return description;
  }
}
