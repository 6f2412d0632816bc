package kankan.wheel.widget;

import java.util.Vector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Stand-in for the wheel of the android-wheel library: a column of the adapter's items that shows
 * the given number of them with the current one in the middle, under a foreground over the middle
 * and shadows at the ends.
 * Dragging moves the current item one step per item height; scroll listeners hear when a drag
 * starts.
 */
public class WheelView extends LinearLayout {
  private final Vector listeners = new Vector();
  private ArrayWheelAdapter adapter;
  private int visibleItems = 5;
  private int current;
  private boolean cyclic;
  private boolean drawShadows = true;
  private int[] shadowColors;
  private Drawable foreground;
  private float lastY;

  public WheelView( final Context context, final AttributeSet attrs ) {
    super( context, attrs );
    setOrientation( VERTICAL );
    setWillNotDraw( false );
  }

  /** Adds a scroll listener. */
  public void addScrollingListener( final OnWheelScrollListener listener ) {
    listeners.addElement( listener );
  }

  /** Whether turning past the last item comes back to the first. */
  public void setCyclic( final boolean cyclic ) {
    this.cyclic = cyclic;
  }

  public void setViewAdapter( final ArrayWheelAdapter adapter ) {
    this.adapter = adapter;
    current = 0;
    fill();
  }

  /** The background drawable. */
  public void setWheelBackground( final int resource ) {
    setBackgroundResource( resource );
  }

  /** The drawable over the middle item. */
  public void setWheelForeground( final int resource ) {
    foreground = getResources().getDrawable( resource );
    invalidate();
  }

  /** How many items show. */
  public void setVisibleItems( final int count ) {
    visibleItems = count;
    fill();
  }

  /** Shadow colours from the ends towards the middle. */
  public void setShadowColor( final int start, final int middle, final int end ) {
    shadowColors = new int[]{ start, middle, end };
    invalidate();
  }

  public void setDrawShadows( final boolean drawShadows ) {
    this.drawShadows = drawShadows;
    invalidate();
  }

  /** Makes item index the current one: wrapped round on a cyclic wheel, else kept in range. */
  public void setCurrentItem( final int index ) {
    int count = adapter == null ? 0 : adapter.getItemsCount();
    if( count == 0 ) {
      return;
    }
    if( cyclic ) {
      current = ( index % count + count ) % count;
    } else {
      current = Math.max( 0, Math.min( count - 1, index ) );
    }
    fill();
  }

  /** The current item. */
  public int getCurrentItem() {
    return current;
  }

  private void fill() {
    removeAllViews();
    if( adapter == null ) {
      return;
    }
    int count = adapter.getItemsCount();
    for( int i = current - visibleItems / 2; i < current - visibleItems / 2 + visibleItems; i++ ) {
      int index = cyclic && count > 0 ? ( i % count + count ) % count : i;
      addView( adapter.getItem( index, this ) );
    }
  }

  public boolean onTouchEvent( final MotionEvent event ) {
    switch( event.getAction() ) {
      case MotionEvent.ACTION_DOWN:
        lastY = event.getY();
        getParent().requestDisallowInterceptTouchEvent( true );
        for( int i = 0; i < listeners.size(); i++ ) {
          ( (OnWheelScrollListener)listeners.elementAt( i ) ).onScrollingStarted( this );
        }
        return true;
      case MotionEvent.ACTION_MOVE:
        int itemHeight = Math.max( 1, getHeight() / visibleItems );
        int steps = (int)( ( lastY - event.getY() ) / itemHeight );
        if( steps != 0 ) {
          lastY -= steps * itemHeight;
          setCurrentItem( current + steps );
        }
        return true;
      default:
        return super.onTouchEvent( event );
    }
  }

  protected void dispatchDraw( final Canvas canvas ) {
    super.dispatchDraw( canvas );
    int itemHeight = getHeight() / visibleItems;
    int top = itemHeight * ( visibleItems / 2 );
    if( drawShadows && shadowColors != null ) {
      GradientDrawable shadow = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, shadowColors );
      shadow.setBounds( 0, 0, getWidth(), top );
      shadow.draw( canvas );
      shadow = new GradientDrawable( GradientDrawable.Orientation.BOTTOM_TOP, shadowColors );
      shadow.setBounds( 0, top + itemHeight, getWidth(), getHeight() );
      shadow.draw( canvas );
    }
    if( foreground != null ) {
      foreground.setBounds( 0, top, getWidth(), top + itemHeight );
      foreground.draw( canvas );
    }
  }
}
