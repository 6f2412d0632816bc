package se.pridatra.guidance.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import se.pridatra.android.client.Application;
import se.pridatra.guidance.core.App;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.FavouriteList;

/**
 * The destinations kept across restarts of the app, in one file in its files folder: favourites
 * (type 4) and the others saved with them, such as received destinations. Each has an id above 0,
 * given when it is added.
 */
public final class DestinationStore {
  static final String FILE_NAME = "destinations.dat";
  static DestinationStore instance;

  private final File file;
  private Vector destinations = new Vector();
  private boolean changed;

  public static synchronized DestinationStore getInstance() {
    if( instance == null ) {
      instance = new DestinationStore();
    }
    return instance;
  }

  /**
   * Loads what was last saved; a missing or unreadable file gives an empty store.
   */
  DestinationStore() {
    file = new File( Application.getContext().getFilesDir(), FILE_NAME );
    if( file.exists() ) {
      try {
        ObjectInputStream in = new ObjectInputStream( new FileInputStream( file ) );
        try {
          destinations = (Vector)in.readObject();
        } finally {
          in.close();
        }
      } catch( Exception e ) {
        App.logger.error( "Failed to load destinations", e );
      }
    }
  }

  /**
   * The stored favourites as they are now.
   */
  public static FavouriteList getFavourites() {
    return getInstance().favourites();
  }

  private synchronized FavouriteList favourites() {
    Vector v = new Vector();
    for( int i = 0; i < destinations.size(); i++ ) {
      Destination d = (Destination)destinations.elementAt( i );
      if( d.type == 4 ) {
        v.addElement( d );
      }
    }
    return new FavouriteList( v );
  }

  /**
   * Replaces the stored destination with d's id by d; a destination not stored is left out.
   */
  public synchronized void update( final Destination d ) {
    int i = indexOf( d.id );
    if( i != -1 ) {
      destinations.setElementAt( d, i );
      changed = true;
    }
    save( false, true );
  }

  /**
   * Stores each destination: one with a stored id replaces that one, the others are added with a
   * new id unless they bring one.
   */
  public synchronized void addAll( final Vector v ) {
    for( int i = 0; i < v.size(); i++ ) {
      Destination d = (Destination)v.elementAt( i );
      int at = indexOf( d.id );
      if( at != -1 ) {
        destinations.setElementAt( d, at );
      } else {
        if( d.id <= 0 ) {
          d.id = nextId();
        }
        destinations.addElement( d );
      }
      changed = true;
    }
    save( false, true );
  }

  /**
   * Removes the stored destination with d's id, if there is one.
   */
  public synchronized void remove( final Destination d ) {
    int i = indexOf( d.id );
    if( i != -1 ) {
      destinations.removeElementAt( i );
      changed = true;
    }
    save( false, true );
  }

  /**
   * Writes the store to its file.
   *
   * @param inBackground not read: the store is small and written at once
   * @param onlyIfChanged write only when update, addAll or remove changed the store since the last
   *                      write; false also writes changes made to stored destinations in place
   */
  public synchronized void save( final boolean inBackground, final boolean onlyIfChanged ) {
    if( onlyIfChanged && !changed ) {
      return;
    }
    changed = false;
    try {
      ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( file ) );
      try {
        out.writeObject( destinations );
      } finally {
        out.close();
      }
    } catch( IOException e ) {
      App.logger.error( "Failed to save destinations", e );
    }
  }

  private int indexOf( final int id ) {
    for( int i = 0; id > 0 && i < destinations.size(); i++ ) {
      if( ( (Destination)destinations.elementAt( i ) ).id == id ) {
        return i;
      }
    }
    return -1;
  }

  private int nextId() {
    int max = 0;
    for( int i = 0; i < destinations.size(); i++ ) {
      max = Math.max( max, ( (Destination)destinations.elementAt( i ) ).id );
    }
    return max + 1;
  }
}
