/*
 * Drives the app under Robolectric by resolving a launcher or view intent to one of the app's
 * activities, then building each activity that the previous one started, for at most four hops.
 * After building each activity, settle() runs the main looper. Only then does print walk the decor
 * view, plus that of any dialog still showing. The last activity built is the one drawn to the
 * bitmap.
 */
package se.pridatra.start;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric: the manifest's launcher activity, or the activity that takes
 * the view intent given as -Duri=..., follows the screens it opens, prints what each shows and
 * writes a PNG of the last one to target/screen.png. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
  @Test
  public void start() throws Exception {
    String uri = System.getProperty( "uri" );
    // An absent or empty uri property both fall back to the launcher intent.
    Intent intent = uri == null || uri.length() == 0
                    ? new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER )
                    : new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) );
    // Limiting the intent to the app's own package means resolveActivity can only pick its own
    // activities; if none matches, info is null and the next line fails.
    intent.setPackage( RuntimeEnvironment.getApplication().getPackageName() );
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity( intent, 0 );
    intent.setComponent( new ComponentName( info.activityInfo.packageName, info.activityInfo.name ) );
    Activity activity = null;
    // The first pass always runs because intent is set here, so activity is non-null after the
    // loop.
    for( int hop = 0; intent != null && hop < 4; hop++ ) {
      Class<? extends Activity> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );
      // visible() attaches the window, so the decor view gets laid out and has the size used for
      // the bitmap below.
      activity = Robolectric.buildActivity( type, intent ).setup().visible().get();
      settle();
      System.out.println( "== " + type.getSimpleName() + ( intent.getData() != null ? " " + intent.getData() : "" ) );
      print( activity.getWindow().getDecorView() );
      // Only the most recent dialog is examined, and it is printed only while it is still showing.
      Dialog dialog = ShadowDialog.getLatestDialog();
      if( dialog != null && dialog.isShowing() ) {
        System.out.println( "-- dialog" );
        print( dialog.getWindow().getDecorView() );
      }
      // Robolectric records started activities without launching them, so the recorded intent
      // becomes the next hop, or null to stop.
      intent = shadowOf( activity ).getNextStartedActivity();
    }
    View root = activity.getWindow().getDecorView();
    // A decor view that was never laid out has zero size, and createBitmap rejects a zero width or
    // height.
    Bitmap bitmap = Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 );
    root.draw( new Canvas( bitmap ) );
    FileOutputStream out = new FileOutputStream( "target/screen.png" );
    bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
    out.close();
    System.out.println( "Screen written to target/screen.png" );
  }

  /** Lets the server stand-in's worker threads answer and the main thread handle the answers. */
  private static void settle() throws InterruptedException {
    // Twenty rounds of 50 ms give other threads about a second in total to post work. Each idle()
    // runs whatever has reached the main looper so far.
    for( int i = 0; i < 20; i++ ) {
      shadowOf( Looper.getMainLooper() ).idle();
      Thread.sleep( 50 );
    }
  }

  /**
   * Depth-first, in child order: a TextView with text prints that text; any other view with a
   * content description prints it in brackets.
   */
  private static void print( View v ) {
    // Returning here also skips every child, so nothing inside a hidden group is printed.
    if( v.getVisibility() != View.VISIBLE ) {
      return;
    }
    if( v instanceof TextView && ( (TextView)v ).getText().length() > 0 ) {
      System.out.println( "  " + v.getClass().getSimpleName() + ": " + ( (TextView)v ).getText() );
    } else if( v.getContentDescription() != null ) {
      System.out.println( "  " + v.getClass().getSimpleName() + ": [" + v.getContentDescription() + "]" );
    }
    if( v instanceof ViewGroup ) {
      for( int i = 0; i < ( (ViewGroup)v ).getChildCount(); i++ ) {
        print( ( (ViewGroup)v ).getChildAt( i ) );
      }
    }
  }
}
