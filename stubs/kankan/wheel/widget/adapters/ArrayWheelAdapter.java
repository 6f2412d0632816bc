package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the array adapter of the android-wheel library: one text item per array element.
 * Items are plain text views in the colour and size set, or views of an item layout whose root is a
 * TextView.
 */
public class ArrayWheelAdapter {
  protected final Context context;
  private final Object[] items;
  private final int itemResource;
  private int textColor = 0xFF101010;
  private int textSize = 24;

  public ArrayWheelAdapter( final Context context, final Object[] items ) {
    this( context, items, 0 );
  }

  protected ArrayWheelAdapter( final Context context, final Object[] items, final int itemResource ) {
    this.context = context;
    this.items = items;
    this.itemResource = itemResource;
  }

  /** Text colour of the plain items. */
  public void setTextColor( final int color ) {
    textColor = color;
  }

  /** Text size of the plain items, in sp. */
  public void setTextSize( final int size ) {
    textSize = size;
  }

  public int getItemsCount() {
    return items.length;
  }

  /** The view of item index; outside the items, an empty one that keeps the wheel's spacing. */
  public View getItem( final int index, final ViewGroup parent ) {
    TextView view;
    if( itemResource == 0 ) {
      view = new TextView( context );
      view.setTextColor( textColor );
      view.setTextSize( textSize );
      view.setGravity( Gravity.CENTER );
    } else {
      view = (TextView)LayoutInflater.from( context ).inflate( itemResource, parent, false );
    }
    view.setText( index >= 0 && index < items.length ? String.valueOf( items[ index ] ) : "" );
    return view;
  }
}
