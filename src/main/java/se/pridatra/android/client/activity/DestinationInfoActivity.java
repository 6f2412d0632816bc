/*
 * Shows the details of one destination (title, route buttons, rating, images, info text, address,
 * weather, contact rows, coupon and footer) and the options-menu actions for it. The destination
 * comes either from a favourite id in a home-screen shortcut intent or from an object that
 * putDestination serialized into the intent, whose concrete class is kept in a static field so
 * that loadDestination can read it back. onCreate and onResume start at most one ConsumeRequest
 * for missing image, reviews, address or weather. Its results reach onEvent, which stores them in
 * fields and sends message 1 to the handler. The handler then calls showInfo, which clears and
 * rebuilds the whole layout in the destination's field order, and location updates and edit
 * results use the same message.
 */
package se.pridatra.android.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.glympse.android.lite.GGlympseLite;
import com.glympse.android.lite.GListenerLite;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.ClientSession;
import se.pridatra.guidance.RouteState;
import se.pridatra.guidance.core.App;
import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.guidance.service.DestinationListener;
import se.pridatra.guidance.service.DestinationStore;
import se.pridatra.guidance.model.Address;
import se.pridatra.guidance.model.AddressLog;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.DestinationField;
import se.pridatra.guidance.model.DestinationImage;
import se.pridatra.guidance.model.DestinationList;
import se.pridatra.guidance.model.FavouriteList;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.ImportedDestination;
import se.pridatra.guidance.model.Location;
import se.pridatra.guidance.model.Review;
import se.pridatra.guidance.model.ReviewableDestination;
import se.pridatra.guidance.model.SearchResultDestination;
import se.pridatra.guidance.model.route.Route;
import se.pridatra.guidance.model.edit.FavouriteEditTask;
import se.pridatra.util.PhoneNumberList;
import se.pridatra.util.Util;
import se.pridatra.android.client.Application;
import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.location.LocationCallback;
import se.pridatra.android.client.location.LocationUpdater;
import se.pridatra.android.client.util.ColorUtil;
import se.pridatra.android.client.util.DestinationIdMap;
import se.pridatra.android.client.util.ImageHolder;
import se.pridatra.android.client.util.IntentUtil;
import se.pridatra.android.client.util.ShareText;
import se.pridatra.android.client.widget.BottomBarButton;
import se.pridatra.android.client.widget.RouteProgressDialog;

/**
 * Implements three listener interfaces: GListenerLite events are only logged, ConsumeRequest
 * results arrive through onEvent, and LocationCallback lets LocationUpdater reach this screen
 * through its static callback.
 */
public class DestinationInfoActivity extends BaseActivity implements
		GListenerLite, DestinationListener, LocationCallback {
	/**
	 * Static callback handler.
	 * <p>
	 * The current activity must set this when it is running.
	 */
	public static Handler currentHandler;
	/**
	 * Public and read as different types by different code: the map click treats it as a
	 * DestinationHolder, the address result casts it to Destination and the edit-task result
	 * checks for FavouriteEditTask.
	 */
	public Object item;
	/**
	 * The one ConsumeRequest this screen has in flight. Null means none is pending, and only then
	 * do onCreate and onResume create a new one; onEvent sets it back to null when the end-of-info
	 * event arrives.
	 */
	private ConsumeRequest request;
	private ProgressDialog progressDialog;
	private FrameLayout adSpace;
	private RelativeLayout adContainer;
	/**
	 * Both are set true in onCreate before results are asked for, and onEvent clears each when its
	 * result or the end-of-info event arrives.
	 */
	boolean loadingInfo, loadingSearch;
	/**
	 * Filled from the info-4 and INFO_SEARCH results in onEvent; the "set as start" menu action
	 * clears the names and addresses because they described the old position.
	 */
	String pendingName = null, pendingAddress = null, pendingNote = null,
			searchName = null, searchAddress = null, searchNote = null;
	Destination currentDestination = null;
	/**
	 * Selected route mode: 0 drive, 1 walk, 2 public transport. The toggles in addRouteButtons set
	 * it, and each rebuild and each configuration change re-checks the matching button from it.
	 */
	int routeType = 0;
	int pendingCount = 0;
	private int searchCount = 0;

	/**
	 * Text of the "saved" dialog shown after editing; kept with saveDialogIsUp so that the dialog
	 * can be shown again after the activity is recreated.
	 */
	private String saveDialogMessage;
	boolean saveDialogIsUp = false;

	private GeoPosition lastPosition = null;
	/**
	 * Weather cache: the decoded image, the position it was fetched for and when it arrived.
	 * onCreate and onResume drop it when it is more than one hour old or the destination lies more
	 * than 5 km from weatherPosition.
	 */
	private Bitmap weatherBitmap;
	private GeoPosition weatherPosition;
	private long weatherTimestamp;
	/**
	 * True while an address lookup is pending, so the address row shows a "..." placeholder
	 * instead of the no-address text; cleared by the INFO_ADDRESS result and by the end-of-info
	 * event.
	 */
	private boolean showAddressPlaceholder;

	ClientSession session;
	LocationUpdater locationUpdater;
	AlertDialog saveDialog;
	ImageButton addButton;

	/**
	 * Set to false by a "noShare" entry in the field order and read when the options menu is
	 * built, so the Share item is left out.
	 */
	private boolean shareEnabled = true;

	/**
	 * Static, so it outlives a single instance: onCreate only overwrites it when the intent or
	 * saved state carries a mode of 0 or more, and addFooter reads it to decide whether
	 * coordinates are shown.
	 */
	private static int infoMode = 0;

	public static String handlerKey = "destinationInfo.handler";

	/**
	 * Created during field initialisation, so it is bound to the main thread's looper and its
	 * messages run on the UI thread. Message 1 comes from location updates, ConsumeRequest results
	 * and edit results.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 asks for the destination info to be rebuilt
			if (msg.what == 1 && currentDestination != null) {
				showInfo(currentDestination);
			}
		}
	};

	/**
	 * Records which class the intent's destination was written as: 0 Destination, 1
	 * ReviewableDestination, 2 SearchResultDestination, 3 ImportedDestination. It is static and
	 * shared by all instances, so the last putDestination call decides how the next screen decodes
	 * its intent; showImage also reads it for imported thumbnails.
	 */
	private static int destinationType;

	/**
	 * Saves the info mode, whether a route dialog is waiting (and for walking) and the save-dialog
	 * state. The flag is written before it is cleared, so a recreated screen still shows the
	 * dialog from the stored message; the live dialog is dismissed so it is not left behind.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		state.putInt("DestinationInfoMode", infoMode);
		RouteProgressDialog waiting = GuidanceDelegate.getInstance().getRouteDialog();
		state.putBoolean("waitingForPos", waiting != null);
		state.putBoolean("waitingPedestrian", waiting != null && waiting.isWalking());
		state.putBoolean("SaveDialogIsUp", saveDialogIsUp);
		state.putString("SaveDialogMessage", saveDialogMessage);
		if (saveDialog != null) {
			saveDialog.dismiss();
			saveDialogIsUp = false;
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When checkRequirements(true) fails, none of the setup runs and fields such as session
		// and currentDestination stay null.
		if(checkRequirements(true))
		{
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
			session = ClientSession.getInstance();
	
			setContentView(R.layout.activity_destination_info);
	
			// Mode from the launching intent on a fresh start or from saved state on recreation;
			// -1 means absent, which keeps the static infoMode of an earlier instance.
			int mode = savedInstanceState == null ? getIntent().getExtras()
					.getInt("DestinationInfoMode", -1) : savedInstanceState
					.getInt("DestinationInfoMode", -1);
			if (mode >= 0) {
				infoMode = mode;
			}
	
			// Launch from a pinned home-screen shortcut: the favourite is looked up by its id. Any
			// exception, for example when the favourite has been deleted and the lookup fails,
			// shows a toast and finishes the screen.
			if ("se.pridatra.android.client.intent.action.SHOW.DESTINATION".equals(getIntent().getAction())) {
				try {
					int favId = getIntent().getIntExtra("FavId", 0);
					FavouriteList favList = DestinationStore.getFavourites();
					currentDestination = favList.get(favList
							.lookupIndex(favId));
					destinationType = 0;
				} catch (Exception e) {
					Toast.makeText(
							this,
							R.string.INFO_DESTINATION_HAS_BEEN_DELETED,
							Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				// Normal launch: the destination is decoded from the intent as the class that the
				// last putDestination recorded; null is logged further down.
				currentDestination = loadDestination();
	
			}

			addButton = (ImageButton) findViewById(R.id.main_addIbtn);
			// Opens the editor with the destination registered in DestinationIdMap; a save comes
			// back through onActivityResult with RESULT_SAVED.
			addButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(DestinationInfoActivity.this, EditInfoActivity.class);
					intent.putExtra("Destination", DestinationIdMap.put(currentDestination));
					startActivityForResult(intent, 0);
				}
			});
	
			// Updates go to the handler as message 1 and rebuild the screen; the updater is only
			// started in onResume when there is no license.
			locationUpdater = new LocationUpdater(handler);
	
			adSpace = (FrameLayout) findViewById(R.id.clientAdSpace);
	
			adContainer = (RelativeLayout) findViewById(R.id.relativeAdSpace);
	
			if (currentDestination != null) {
				long now = System.currentTimeMillis();
				ReviewableDestination dest = (currentDestination instanceof ReviewableDestination) ? (ReviewableDestination) currentDestination
						: null;
				GeoPosition position = currentDestination.position;
				RouteState routeState = AppContext.getInstance().guidance;
	
				// Metres from the current GPS location to the destination, or -1 when the
				// destination has no valid position.
				int distance = (position != null && position.isValid()) ? (int) AppContext
						.getInstance().gps.getLocation().distanceTo(position) : -1;
	
				// weatherTimestamp is 0 on a new instance, so now is past 0 + 3,600,000 ms and the
				// cache starts empty. On a fresh screen the weather is therefore requested
				// whenever the other weather conditions hold.
				if ((now > weatherTimestamp + 60 * 60 * 1000L)
						|| (weatherPosition != null
								&& (position != null && position.isValid()) && weatherPosition
									.distanceTo(position) > 5 * 1000.0f)) {
					weatherBitmap = null;
					weatherPosition = null;
				}
	
				float distanceFromLastPosition = ((lastPosition != null) && (position != null && position
						.isValid())) ? lastPosition.distanceTo(position) : 0.0f;
	
				// An image that is no longer valid is dropped, so needImage below asks for it
				// again.
				if (currentDestination.image != null
						&& !currentDestination.image.isValid()) {
					App.logger.log("Reset destination image");
					currentDestination.image = null;
				}
	
				// On the first display of a destination its image flag is set and the store is
				// saved once; on later displays this is skipped.
				if (!currentDestination.imageChecked) {
					currentDestination.imageChecked = true;
					DestinationStore.getInstance().save(false, false);
				}
	
				loadingInfo = true;
				loadingSearch = true;
	
				// Each flag marks one kind of data that is missing. Image and weather need the
				// network, and the address lookup needs a valid position and the "address"
				// feature.
				boolean needImage = (currentDestination.imageId != 0)
						&& (currentDestination.image == null)
						&& !session.isOffline();
				boolean needReview = (dest != null && (dest.reviewCount != 0));
				boolean needSearch = (currentDestination instanceof SearchResultDestination)
						&& currentDestination.reviewCount != 0;
				boolean needAddress = (currentDestination.address == null)
						&& (position != null && position.isValid())
						&& currentDestination.hasFeature("address");
	
				// The user's location is only sent when a fix exists, the destination is more than
				// 1 m away (the -1 for no position fails this test), no navigation is running and
				// the destination has route buttons.
				boolean needMyLocation = AppContext
						.getInstance().gps.hasLocation()
						&& (distance > 1)
						&& !routeState.isNavigating()
						&& currentDestination.hasFeature("routeButtons");
	
				boolean needWeatherStuff = (position != null && position.isValid())
						&& weatherBitmap == null
						&& currentDestination.hasFeature("weather")
						&& !session.isOffline();
	
				if (needImage || needReview || needSearch || needAddress
						|| needMyLocation || needWeatherStuff) {
					// Only one ConsumeRequest is in flight at a time. It is cleared again when
					// onEvent receives event 23 with a null param; the offline weather button
					// replaces it with a weather request.
					if (request == null) {
						// The address row shows its placeholder only while this request is also
						// fetching the address.
						showAddressPlaceholder = needAddress;
						Location location = null;
						if (AppContext.getInstance().gps.hasLocation()) {
							location = AppContext.getInstance().gps.getLocation();
						}
						// The screen width is passed twice. The text size of a fresh TextView is
						// the platform default size in pixels, and the two colours come from the
						// theme's foreground and image-outline colours.
						int width = getWindowManager().getDefaultDisplay().getWidth();
						TextView dummy = new TextView(this);
						int textSize = (int) dummy.getTextSize();
	
						// The address argument is worked out here on its own terms: a position and
						// no address is enough, without the validity and "address" feature checks
						// of needAddress.
						request = ConsumeRequest.create(currentDestination,
								width, needMyLocation ? location : null,
								session.units, needReview, needSearch,
								currentDestination.position != null && currentDestination.address == null, needWeatherStuff, width, textSize,
								ColorUtil.toColor(getResources().getColor(
										R.color.COL_FG)), ColorUtil
										.toColor(getResources()
												.getColor(
														R.color.COL_DESTINFO_IMAGE_OUTLINE)),
								session.getPreferences(), this);
					}
				}
	
				// Description and notes are merged into info. For example, description "D" and
				// notes "N" with info null give formatResource(475, "D") + ":\n\n" + "N". Both
				// source fields are then set to null, so a later onCreate on the same object does
				// not append them a second time.
				if ((currentDestination.description != null)
						|| (currentDestination.notes != null)) {
					StringBuffer sb = new StringBuffer();
					if (currentDestination.description != null) {
						sb.append(Util.formatResource(475,
								currentDestination.description));
						if (currentDestination.notes != null) {
							sb.append(":\n\n");
						}
						currentDestination.description = null;
					}
					if (currentDestination.notes != null) {
						sb.append(currentDestination.notes);
						currentDestination.notes = null;
					}
					// The description and notes move into the info text, after any it already has.
					currentDestination.info = currentDestination.info == null ? sb.toString()
							: currentDestination.info + "\n\n" + sb;
				}
	
				showInfo(currentDestination);
			} else {
				App.logger.log("No destination found!");
			}
	
			// Restores the flag that onRetainCustomNonConfigurationInstance handed over across a
			// configuration change; without one it starts false.
			if(getLastCustomNonConfigurationInstance()!=null)
			{
				retainedState = ((Boolean) getLastCustomNonConfigurationInstance()).booleanValue();
			}
			else
			{
				retainedState = false;
			}
	
			if(savedInstanceState!=null)
			{
				// A route dialog that was waiting for a position before recreation is opened again
				// with the same walking choice.
				boolean waitingForPosition = savedInstanceState.getBoolean("waitingForPos");
				if(waitingForPosition)
				{
					boolean walking = savedInstanceState.getBoolean("waitingPedestrian");
					GuidanceDelegate.getInstance().showRouteDialog(this,currentDestination,walking,0);
				}
	
				saveDialogIsUp = savedInstanceState.getBoolean("SaveDialogIsUp");
				if(saveDialogIsUp) 
				{
					saveDialogMessage = savedInstanceState.getString("SaveDialogMessage");
					saveDialogIsUp = true;
					// Rebuilds the save dialog from the stored message; its OK button clears the
					// flag so that the next save of state does not bring it back.
					saveDialog = createDialog(getString(R.string.GENERAL_INFORMATION),
							saveDialogMessage, R.string.BUTTON_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									saveDialogIsUp = false;
								}
							});
					saveDialog.show();
				}
			}
	
		}
	}

	
	/**
	 * Each start makes this screen the static LocationUpdater callback again (onStop lets go of
	 * it), and shows the ad container only when there is no license.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		LocationUpdater.callback = this;
		
		ClientSession.getInstance().hasLicense();
	
		if (!ClientSession.getInstance().hasLicense() && adContainer != null) {
			adContainer.setVisibility(View.VISIBLE);
		}
		else if(adContainer != null)
		{
			adContainer.setVisibility(View.GONE);
		}


	}
	

	
	private boolean wasPaused = false;
		
	@SuppressWarnings("deprecation")
	@Override
	protected void  onResume()
	{
		super.onResume();
		if (!destroyed && checkRequirements(true)) {
			// Published as the static currentHandler only while the screen is resumed; onPause
			// sets it back to null.
			currentHandler = handler;

			ClientSession.getInstance().hasLicense();
			// Location updates run only without a license; onPause stops them.
			if (!ClientSession.getInstance().hasLicense() && locationUpdater != null) {
				locationUpdater.start();
			}
		
			// Only after a pause that happened with a destination loaded. The onCreate checks are
			// repeated here, but the position tests do not ask for validity and no image or
			// my-location flag is computed.
			if(wasPaused)
			{
				long now = System.currentTimeMillis();
				ReviewableDestination dest = (currentDestination instanceof ReviewableDestination) ? (ReviewableDestination)currentDestination : null;
				GeoPosition position = currentDestination.position;
			
				if ((now > weatherTimestamp + 60*60*1000L) ||
				    (weatherPosition != null && position != null &&
					   weatherPosition.distanceTo(position) > 5*1000.0f ))
				{
						weatherBitmap = null;
						weatherPosition = null;
				}

				float distanceFromLastPosition = ((lastPosition != null) && (position != null)) ? 
				          lastPosition.distanceTo(position) : 0.0f;

				if (currentDestination.image != null && !currentDestination.image.isValid())
				{
					App.logger.log("Reset destination image");
					currentDestination.image = null;
				}
			
				if (!currentDestination.imageChecked)
				{
					currentDestination.imageChecked = true;
				}

				if ((currentDestination.imageId != 0) && (currentDestination.image == null)) {
					session.isOffline();
				}
				boolean needReview = (dest != null && (dest.reviewCount != 0));
				boolean needSearch = (currentDestination instanceof SearchResultDestination) &&
						currentDestination.reviewCount != 0;
				boolean needAddress = (currentDestination.address == null) &&
					(position != null) &&
					currentDestination.hasFeature("address");
				boolean needWeatherStuff = (position != null) && weatherBitmap == null && 
					currentDestination.hasFeature("weather") &&
					!session.isOffline();

				// Unlike in onCreate, a request is created whenever none is pending, even when
				// nothing is missing, and the current location is passed whenever a fix exists.
				if (request == null) {
					showAddressPlaceholder = needAddress;
					Location location = AppContext.getInstance().gps.hasLocation() ? AppContext
							.getInstance().gps.getLocation() : null;
					int width = getWindowManager().getDefaultDisplay().getWidth();
					TextView dummy = new TextView(this);
					int textSize = (int) dummy.getTextSize();
					request = ConsumeRequest.create(currentDestination, width,
							location, session.units,
						needReview, needSearch, currentDestination.position != null && currentDestination.address == null, needWeatherStuff, width,
							textSize,
							ColorUtil.toColor(getResources().getColor(
									R.color.COL_FG)), ColorUtil.toColor(
											getResources().getColor(
													R.color.COL_DESTINFO_IMAGE_OUTLINE)),
													session.getPreferences(), this);
				}
				// Rebuilds the layout so data that arrived or changed during the pause is shown.
				showInfo(currentDestination);
			}
			else if (App.logger!=null) {
				App.logger.log("No destination found!");
			}
		}

	}

	/**
	 * The directions view may have been rebuilt, so the toggle for the stored routeType is checked
	 * again. b is null when no directions view is on screen, for example while a route is active.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		BottomBarButton b = (BottomBarButton) findViewById(R.id.driveButton);
		if (routeType == 1) {
			b = (BottomBarButton) findViewById(R.id.walkButton);
		} else if (routeType == 2) {
			b = (BottomBarButton) findViewById(R.id.publicTransportButton);
		}
		if (b != null) {
			b.setChecked(true);
		}
	}

	private boolean retainedState;
	/**
	 * Hands retainedState to the next instance across a configuration change; it is autoboxed to a
	 * Boolean, and onCreate unboxes it the same way.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return retainedState;
	}
	
	/**
	 * Stops location work and clears the static handler while the screen is not in front.
	 * wasPaused makes the next onResume refresh the data.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		currentHandler = null;

		ClientSession.getInstance().hasLicense();
		
		if (locationUpdater != null) {
			locationUpdater.stop();
		}
		
		if (currentDestination != null) {
			wasPaused = true;			
		}

	}

	@Override
	protected void  onStop()
	{
		super.onStop();
		
		// Dropping the share progress dialog here means a later EVENT_SHARE finds it null and
		// skips the dismiss.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// Detaches from GuidanceDelegate, which also holds the route dialog that
		// onSaveInstanceState inspects.
		GuidanceDelegate.getInstance().detachActivity(this);
		// The static callback lets go of this screen unless another has taken it; onStart sets
		// it again.
		if (LocationUpdater.callback == this) {
			LocationUpdater.callback = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		ClientSession.getInstance().hasLicense();
	}

	// ----------------------------------------
	// LocationCallback
	// ----------------------------------------

	/**
	 * The location is updated
	 */
	@Override
	public final void onLocationUpdate() {
		runOnUiThread(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(1);
			}
		});
	}

	/**
	 * Get activity used by location updater
	 * 
	 * @return current activity
	 */
	@Override
	public final Activity getActivity() {
		return this;
	}

	@Override
	public final void onLocationError() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (locationUpdater != null) {
					locationUpdater.stop();
				}
			}
		});
	}

	/**
	 * Serializes the destination into the intent and records its class in the static
	 * destinationType for loadDestination. The comparisons use exact classes, so an object of any
	 * other subclass leaves destinationType unchanged. On IOException the error is logged and
	 * destinationType is not updated.
	 */
	public static void putDestination(Intent intent, Destination destination) {
		try {
			IntentUtil.putObject(intent, "se.pridatra.android.client.destination",
					destination);
			if (destination.getClass() == ReviewableDestination.class) {
				destinationType = 1;
			} else if (destination.getClass() == SearchResultDestination.class) {
				destinationType = 2;
			} else if (destination.getClass() == Destination.class) {
				destinationType = 0;
			}
			else if (destination.getClass() == ImportedDestination.class) {
				destinationType = 3;
			}
		} catch (IOException e) {
			App.logger.error("Failed to put Destination in intent", e);
		}
	}

	/**
	 * Decodes the intent object as the class named by destinationType. It returns null on
	 * IOException or an unknown type, and onCreate then logs that no destination was found.
	 */
	private Destination loadDestination() {
		try {
			if (destinationType == 1) {
				return IntentUtil.getObject(getIntent(),
						"se.pridatra.android.client.destination",
						ReviewableDestination.class);
			} else if (destinationType == 2) {
				return IntentUtil.getObject(getIntent(),
						"se.pridatra.android.client.destination",
						SearchResultDestination.class);
			} else if (destinationType == 0) {
				return IntentUtil.getObject(getIntent(),
						"se.pridatra.android.client.destination",
						Destination.class);
			} else if (destinationType == 3) {
				return IntentUtil.getObject(getIntent(),
						"se.pridatra.android.client.destination",
						ImportedDestination.class);
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Show routing information in GUI
	 */
	private void showInfo(final Destination destination) {
		GeoPosition position = destination.position;
		Address address = destination.address;
		LayoutInflater inflater;
		LinearLayout layout;
		LinearLayout infoLayout;

		((LinearLayout) findViewById(R.id.destinationInfoInnerLayout)).removeAllViews();

		setTitle(destination.getName());

		// Received destinations (type 6) and old search results (type 5) get a notice; favourites
		// (type 4) get none.
		if (destination.type != 4) {
			if (destination.type == 6) {
				showMessage(getString(R.string.FAVOURITES_RECEIVED_DESTINATION));
			} else if (destination.type == 5) {
				showMessage(getString(R.string.FAVOURITES_OLD_SEARCH_RESULT));
			}
		}

		Vector fields = destination.getFieldOrder();

		for (int i = 0, n = fields.size(); i < n; i++) {
			String key = (String) fields.get(i);
			App.logger.log("Destination Info Layout: " + key);
			// The keys "foote" and "foo" are both handled as "footer".
			if (key.equals("foote") || key.equals("foo")) {
				key = "footer";
			}
			// Route buttons need a valid position. The category and rating row is added only for a
			// ReviewableDestination with a non-blank category, and only when "noTopIcon" is not in
			// the field order.
			if (key.equals("routeButtons") && position != null
					&& position.isValid()) {
				addRouteButtons();
				if (!fields.contains("noTopIcon") && destination != null) {
					infoLayout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
					LinearLayout category_andRating_layout = (LinearLayout) getLayoutInflater()
							.inflate(
									R.layout.composite_destination_info_category_and_rating,
									infoLayout, false);
					if (destination instanceof ReviewableDestination) {
						String category = ((ReviewableDestination) destination)
								.getCategory();
						TextView categoryTextView = (TextView) category_andRating_layout
								.findViewById(R.id.text1);
						categoryTextView.setText(category);
						if (category != null) {
							if (!category.trim().equals("")) {
								categoryTextView.setVisibility(View.VISIBLE);
								infoLayout.addView(category_andRating_layout);
							}
						}
					}
				}
				// The rating reuses the rating bar from the category row when that row was added
				// above, since findViewById searches the inner layout's children; otherwise a
				// fresh category row is inflated just for the rating.
				if (fields.contains("review")) {
					Review review = destination.getReview();
					if (review != null) {
						infoLayout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
						RatingBar ratingBar = (RatingBar) infoLayout
								.findViewById(R.id.ratingBar);
						TextView nrOfReviewsTextView = (TextView) infoLayout
								.findViewById(R.id.nrOfReviews);
						if(ratingBar==null) {
							LinearLayout category_andRating_layout = (LinearLayout) getLayoutInflater()
							.inflate(
									R.layout.composite_destination_info_category_and_rating,
									infoLayout, false);
							infoLayout.addView(category_andRating_layout);
							ratingBar = (RatingBar) category_andRating_layout.findViewById(R.id.ratingBar);
							nrOfReviewsTextView = (TextView) category_andRating_layout.findViewById(R.id.nrOfReviews);
						}
						ratingBar.setNumStars(review.getStars());
						ratingBar.setRating(review.getRating());
						ratingBar.setVisibility(View.VISIBLE);
						nrOfReviewsTextView.setText(review.getCountText());
						nrOfReviewsTextView.setVisibility(View.VISIBLE);
					}
				}
			} else if (key.equals("image")) {
				showImage(destination);
			} else if (key.equals("info")) {
				addInfoText(destination);
			} else if (key.equals("address")) {
				// Address row text: the address label, else resource 328 plus "..." while a lookup
				// is pending, else resource 447.
				String addressString = (address != null) ? address.getLabel()
						: (showAddressPlaceholder ? (Util.getString(328) + "...")
								: Util.getString(447));
				inflater = getLayoutInflater();
				layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
				addSeparator();
				infoLayout = (LinearLayout) inflater.inflate(R.layout.composite_destination_info_address,
						layout, false);
				layout.addView(infoLayout);
				// Setup listeners
				if (position != null && position.isValid() && !getIntent().getBooleanExtra("disableMap", false)) {
					infoLayout.setClickable(true);
					infoLayout.setFocusable(true);
					infoLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = IntentUtil.createIntent(DestinationInfoActivity.this,
									ShowMapActivity.class);
							intent.putExtra("doNotEndGuide", true);
							// -1 means no destination could be registered, and then the map is
							// opened without the "Destination" extra.
							int destinationId = -1;
							if (currentDestination != null) {
								System.out.println("destination available");
								destinationId = DestinationIdMap.put(currentDestination);
							} else if (item != null && item instanceof DestinationHolder) {
								destinationId = DestinationIdMap.put(((DestinationHolder) item)
										.getDestination());
							}
							if (destinationId >= 0) {
								intent.putExtra("Destination", destinationId);
							}
							startActivityForResult(intent, 0);
						}
					});
				} else {
					infoLayout.findViewById(R.id.arrow1).setVisibility(View.INVISIBLE);
				}
				// Set street address name
				TextView addressTextView = (TextView) infoLayout
						.findViewById(R.id.addressTextView);
				addressTextView.setText(addressString);

			} else if (key.equals("weather")) {
				layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
				// With a cached image the weather is shown. Tapping it clears the cache and
				// rebuilds, so the row disappears (or becomes the offline button) until a later
				// onCreate, onResume or the offline button fetches it again.
				if (destination.position != null) {
					if (weatherBitmap != null) {

						addHeader(layout, R.string.WEATHER_WEATHER);

						LinearLayout topLL = new LinearLayout(this);
						layout.addView(topLL);

						ImageView imageView = new ImageView(this);
						imageView.setImageBitmap(weatherBitmap);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.weight = 1;
						imageView.setLayoutParams(params);
						topLL.setBackgroundResource(R.drawable.destination_info_address_button_background);
						topLL.addView(imageView);

						topLL.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										weatherBitmap = null;
										weatherPosition = null;
										showInfo(destination);
									}									
								}
								);
						
						// Show/Hide More Weather Info
						ImageView buttonIcon = (ImageView) getLayoutInflater()
								.inflate(
										R.layout.composite_destination_info_more_button,
										null);
						FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.MATCH_PARENT,
								Gravity.CENTER_VERTICAL);
						buttonIcon.setLayoutParams(mParams);
						// 8 dp in pixels; at density 2.0 this gives 16 px of right padding.
						int px_8 = (int) (8 * getResources()
								.getDisplayMetrics().density);
						buttonIcon.setPadding(0, 0, px_8, 0);
						topLL.addView(buttonIcon);

					} else if (session.isOffline()) {
						
						addHeader(layout, R.string.WEATHER_WEATHER);

						Button btn = new Button(this);
						btn.setText(R.string.BUTTON_GET_WEATHER_24H);
						btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								// Asks for the weather alone, which onCreate and onResume do not
								// ask for while offline; onEvent shows it when it comes.
								request = ConsumeRequest.create(destination, getWindowManager().getDefaultDisplay().getWidth(),
										null, session.units, false, false, false, true,
										getWindowManager().getDefaultDisplay().getWidth(),
										(int) new TextView(DestinationInfoActivity.this).getTextSize(),
										ColorUtil.toColor(getResources().getColor(R.color.COL_FG)),
										ColorUtil.toColor(getResources().getColor(R.color.COL_DESTINFO_IMAGE_OUTLINE)),
										session.getPreferences(), DestinationInfoActivity.this);
								showInfo(destination);
							}
						});
						btn.setBackgroundColor(Color.WHITE);
						layout.addView(btn);

					}
				}
			} else if (key.equals("footer")) {
				addFooter(destination, position);
			} else if (key.equals("contact")) {
				addContactInfo(destination);
			} else if (key.equals("couponButt")) {
				if (destination != null) {
					layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
					LinearLayout topLL = (LinearLayout) getLayoutInflater()
							.inflate(
									R.layout.composite_destination_info_coupon,
									null);
					topLL.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ImportedDestination imported = (ImportedDestination) destination;
							imported.coupon.setName(imported.getName());
							LocationUpdater couponUpdater = new LocationUpdater(imported);
							LocationUpdater.callback = DestinationInfoActivity.this;
							couponUpdater.send((short) 2408, null);
						}
					});
					addSeparator();
					layout.addView(topLL);
				}
			}
			else if (key.equals("noShare")) {
				shareEnabled = false;
			}

		}

		// With an empty field order only the image and the info text are shown.
		if (fields.size() <= 0) {
			showImage(destination);
			addInfoText(destination);
		}
	}

	/**
	 * With typed fields, types 3, 4 and 2 give the left, centre and right images; a later valid
	 * field of the same type replaces an earlier one, and they are added left, centre, right.
	 * Without fields the destination's own image is used, and for an imported destination its
	 * thumbnail when thumbnail data exists.
	 */
	private void showImage(Destination destination) {

		LinearLayout imageLayout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
		DestinationImage image;
		DestinationImage imageLeft;
		DestinationImage imageRight;

		imageLeft = null;
		imageRight = null;
		image = null;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// An 8 dp margin on every side, with each image centred horizontally.
		int px_8 = (int) (8 * getResources().getDisplayMetrics().density);
		params.setMargins(px_8, px_8, px_8, px_8);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		if (destination.fields != null) {
			int fieldNr, fieldLen;
			for (fieldNr = 0, fieldLen = destination.fields.length; fieldNr < fieldLen; fieldNr++) {
				DestinationField field;

				field = destination.fields[fieldNr];
				if (field == null) {
					continue;
				}

				if (!field.isValid()) {
					continue;
				}

				switch (field.type) {
				case 2:
					imageRight = field.getImage();
					break;
				case 3:
					imageLeft = field.getImage();
					break;
				case 4:
					image = field.getImage();
					break;
				}
			}
			if (imageLeft != null) {
				addImage(imageLayout, params,
						(ImageHolder) imageLeft.holder);
			}
			if (image != null) {
				addImage(imageLayout, params,
						(ImageHolder) image.holder);
			}
			if (imageRight != null) {
				addImage(imageLayout, params,
						(ImageHolder) imageRight.holder);
			}

		} else if (destination.image != null) {
			addImage(imageLayout, params, (ImageHolder) destination.image.holder);
		} else if (destinationType == 3
				&& destination instanceof ImportedDestination) {
			ImportedDestination importedDestination = (ImportedDestination) destination;
			if (importedDestination.thumbnailData != null) {
				addImage(imageLayout, params, (ImageHolder) importedDestination.thumbnail.holder);
			}
		}
	}

	/**
	 * A null holder adds nothing, so a missing image leaves no empty view.
	 */
	private void addImage(LinearLayout layout, LinearLayout.LayoutParams params, ImageHolder imageHolder) {

		if (imageHolder != null) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(params);
			imageView.setImageBitmap(imageHolder.getBitmap());
			layout.addView(imageView);
		}
	}

	/**
	 * During an active route it offers "add stop" unless the destination is already a stop;
	 * without a route it shows the drive, walk and public-transport toggles. The inner layout is
	 * made visible before anything is added.
	 */
	private void addRouteButtons() {
		final LayoutInflater inflater = getLayoutInflater();
		final LinearLayout layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);

		layout.setVisibility(View.VISIBLE);
		Route route = AppContext.getInstance().guidance.getRoute();
		if (route != null) {
			for (Iterator j = AppContext.getInstance().guidance.getRoute()
					.getStops().iterator(); j.hasNext();) {
				Destination stop = (Destination) j.next();
				// If the destination is already on the route, no route button is shown.
				if (stop.equals(currentDestination)) {
					return;
				}
			}
			// Adding a stop needs the session permission and room on the route; tapping adds the
			// stop and finishes the screen.
			if (session.canAddStop && !route.isFull()) {
				View addStopButton = inflater.inflate(
						R.layout.composite_destination_info_route_button,
						layout, false);
				TextView textRouteButtonTextView = (TextView) addStopButton
						.findViewById(R.id.buttonText);
				textRouteButtonTextView
						.setText(R.string.BUTTON_ADD_STOP);
				textRouteButtonTextView.setGravity(Gravity.CENTER);
				addStopButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Route currentRoute = AppContext.getInstance().guidance.getRoute();
						if (currentRoute != null) {
							currentRoute.addStop(currentDestination);
						}
						finish();
					}
				});
				layout.addView(addStopButton);
			}
		} else {
			final View directionsView = inflater.inflate(
					R.layout.destination_info_directions_view, layout, false);
			BottomBarButton mRouteDriveAction = (BottomBarButton) directionsView
					.findViewById(R.id.driveButton);
			BottomBarButton mRouteWalkAction = (BottomBarButton) directionsView
					.findViewById(R.id.walkButton);
			BottomBarButton mRoutePublicAction = (BottomBarButton) directionsView
					.findViewById(R.id.publicTransportButton);
			final TextView routeTypeText = (TextView) directionsView
					.findViewById(R.id.routeTypeText);
			if (session.showPublicTransport) {
				mRoutePublicAction.setVisibility(View.VISIBLE);
			}

			final View.OnClickListener driveRouteListener = new View.OnClickListener() {
				public void onClick(View v) {
					GuidanceDelegate.getInstance().showRouteDialog(
							DestinationInfoActivity.this, currentDestination, false, 0);
				}
			};

			final View.OnClickListener walkRouteListener = new View.OnClickListener() {
				public void onClick(View v) {
					GuidanceDelegate.getInstance().showRouteDialog(
							DestinationInfoActivity.this, currentDestination, true, 0);
				}
			};

			// Each toggle, when checked, stores its routeType and sets the whole directions view's
			// click listener. The public-transport toggle also uses the driving dialog listener.
			mRouteDriveAction
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								routeType = 0;
								routeTypeText.setText("");
								directionsView.setOnClickListener(driveRouteListener);
							}
						}
					});
			mRouteWalkAction
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								routeType = 1;
								routeTypeText.setText("");
								directionsView.setOnClickListener(walkRouteListener);
							}
						}
					});

			mRoutePublicAction
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								routeType = 2;
								routeTypeText.setText("");
								directionsView.setOnClickListener(driveRouteListener);
							}
						}
					});

			// Checking the stored type fires that toggle's listener when its state changes, and
			// that is what gives the directions view its click listener.
			if (routeType == 0) {
				mRouteDriveAction.setChecked(true);
			} else if (routeType == 1) {
				mRouteWalkAction.setChecked(true);
			} else if (routeType == 2) {
				mRoutePublicAction.setChecked(true);
			}

			layout.addView(directionsView);

		}
	}

	/**
	 * Adds a contact header and then phone and URL rows when either exists.
	 */
	private void addContactInfo(Destination destination) {

		String phone = destination.phone;
		String url = destination.url;
		if (phone != null || url != null) {
			LinearLayout contactLayout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
			LayoutInflater mInflater = getLayoutInflater();
			addHeader(contactLayout, R.string.DESTINATIONINFO_CONTACT_DETAILS);

			if (phone != null) {

				// The phone field is split on ';' and at most five rows are made; for example
				// seven numbers give five rows, each taking one getNumber() call.
				PhoneNumberList phoneNumberList = new PhoneNumberList(destination.phone, ';');
				int nrOfPhones = phoneNumberList.count();
				int maxWidgets = 5;
				if (nrOfPhones > maxWidgets)
					nrOfPhones = maxWidgets;

				for (int i = 0; i < nrOfPhones; i++) {
					LinearLayout topLL = (LinearLayout) mInflater
							.inflate(
									R.layout.composite_destination_info_phone,
									null);
					contactLayout.addView(topLL);
					topLL.setClickable(true);
					topLL.setFocusable(true);
					// The dial intent uses the text of the tapped row, so each row dials the
					// number it shows.
					topLL.setOnClickListener(new View.OnClickListener() {
						// Dials the number shown on this row.
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_DIAL,
									Uri.parse("tel:" + ((TextView) v.findViewById(R.id.addressTextView)).getText()));
							startActivity(intent);
						}
					});

					ImageView imageView = (ImageView) topLL
							.findViewById(R.id.buttonIcon);
					imageView.setImageResource(R.drawable.call);

					TextView addressTextView = (TextView) topLL
							.findViewById(R.id.addressTextView);
					addressTextView.setText(phoneNumberList
							.getNumber());

				}

			}

			if (url != null) {
				// A separator is added between the phone rows and the URL row only when phone rows
				// came first.
				if (phone != null) {
					addSeparator();
				}
				LinearLayout topLL = (LinearLayout) mInflater
						.inflate(R.layout.composite_destination_info_url,
								null);
				contactLayout.addView(topLL);

				topLL.setClickable(true);
				topLL.setFocusable(true);
				topLL.setOnClickListener(new View.OnClickListener() {
					// Opens currentDestination.url, the screen's destination rather than the
					// argument.
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(currentDestination.url));
						startActivity(i);
					}
				});

				ImageView imageView = (ImageView) topLL
						.findViewById(R.id.buttonIcon);
				imageView.setImageResource(R.drawable.open_url);

				TextView addressTextView = (TextView) topLL
						.findViewById(R.id.addressTextView);
				addressTextView.setText(url);

			}
		}
	}
	
	/**
	 * With typed fields, each field type adds its own row. Without fields, info is split on <b>
	 * markers into text rows and headers.
	 */
	private void addInfoText(Destination destination) {
		String infoText = destination.info;
		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
		if (destination.fields != null) {
			int fieldNr, fieldLen;
			for (fieldNr = 0, fieldLen = destination.fields.length; fieldNr < fieldLen; fieldNr++) {
				final DestinationField field = destination.fields[fieldNr];
				if (field == null) {
					continue;
				}
				// An empty container is built for each non-null field and added after the switch;
				// only type 8 puts a text view into it.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout textViewLayout = new LinearLayout(this);
				textViewLayout.setLayoutParams(params);
				TextView textView = new TextView(this);
				textView.setTextColor(getResources().getColorStateList(R.drawable.destination_info_address_button_textcolor));
				switch (field.type) {
				// Type 0 is a header named by the field's value with its text below; type 1 is the
				// text after a separator.
				case 0:
					addHeader(infoLayout, field.value);
					addTextField(field);
					break;

				case 1:
					addSeparator();
					addTextField(field);
					break;

				// Type 7 shows the value as a row, and tapping it opens a dialog titled with the
				// value and showing the text.
				case 7: {
					addSeparator();
					LayoutInflater inflater = getLayoutInflater();
					LinearLayout layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
					LinearLayout textLayout = (LinearLayout) inflater.inflate(R.layout.composite_destination_info_text,
							layout, false);
					layout.addView(textLayout);
					textLayout.setClickable(true);
					textLayout.setFocusable(true);
					textLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							createDialog(field.value, field.text,
									R.string.BUTTON_OK, null).show();
						}
					});
					TextView addressTextView = (TextView) textLayout
							.findViewById(R.id.TestTextView);
					addressTextView.setText(field.value);
					break;
				}

				case 8:
					addHeader(infoLayout, field.value);
					textView.setText(field.text);
					textViewLayout.addView(textView);
					break;

				// Type 9 shows the trimmed value as a row that opens ReviewActivity for this
				// screen's destination.
				case 9: {
					addSeparator();
					String valueText = field.value.trim();
					LayoutInflater inflater = getLayoutInflater();
					LinearLayout layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
					LinearLayout textLayout = (LinearLayout) inflater.inflate(R.layout.composite_destination_info_text,
							layout, false);
					layout.addView(textLayout);
					textLayout.setClickable(true);
					textLayout.setFocusable(true);
					textLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = IntentUtil.createIntent(DestinationInfoActivity.this,
									ReviewActivity.class);
							ReviewActivity.putDestination(intent, currentDestination);
							startActivityForResult(intent, 0);
						}
					});
					TextView valueTextView = (TextView) textLayout
							.findViewById(R.id.TestTextView);
					valueTextView.setText(valueText);
					break;
				}

				default:
					break;
				}

				infoLayout.addView(textViewLayout);
			}
		} else {

			if (infoText != null) {
				// Simple destinations get no "more information" header.
				if (!destination.isSimple()) {
					addHeader(infoLayout, R.string.DESTINATIONINFO_MORE_INFORMATION);
				}

				// Text before each <b>...</b> block becomes a text row, the bold part a header
				while (true) {
					int startIdx = infoText.indexOf("<b>", 0);
					// Text before the first <b> becomes a row without an arrow. With no <b> left,
					// the whole remaining text is used, and the loop returns after it.
					if (startIdx != 0) {
						String leadingText = startIdx == -1 ? infoText : infoText
								.substring(0, startIdx).trim();

						if (leadingText.length() > 0) {
							LayoutInflater inflater = getLayoutInflater();
							LinearLayout textLayout = (LinearLayout) inflater.inflate(
									R.layout.composite_destination_info_text,
									infoLayout, false);

							TextView tt = (TextView) textLayout
									.findViewById(R.id.TestTextView);
							tt.setText(leadingText);

							ImageView imageView = (ImageView) textLayout
									.findViewById(R.id.arrowImage);
							imageView.setVisibility(View.GONE);
							infoLayout.addView(textLayout);
						}
					}
					if (startIdx == -1) {
						return;
					}
					// Each <b> needs a matching </b> after it. For example "Open
					// daily<b>Prices</b>Free" gives the row "Open daily", the header "Prices" and
					// then the row "Free".
					int endIdx = infoText.indexOf("</b>", startIdx);
					/* To skip the <b> in the beginning of the string */
					String header = infoText.substring(startIdx + 3, endIdx);

					addHeader(infoLayout,header);

					// The text after "</b>" (4 characters) is trimmed and scanned again on the
					// next pass.
					infoText = infoText.substring(endIdx + 4).trim();
				}
			}
		}
	}

	/**
	 * A full-width line of the separator height with the standard side margins.
	 */
	private void addSeparator() {
		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
		View separator = new View(this);
		separator.setBackgroundResource(R.color.COL_LIST_SEPARATOR);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.list_item_separator_height));
		params.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_side_standard);
		params.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_side_standard);
		
		infoLayout.addView(separator,params);
	}

	/**
	 * Adds the field's trimmed text as a row. Text longer than 280 characters is cut to 277 plus
	 * "...", which is 280 in all, and tapping the row shows the full text in a dialog.
	 */
	private void addTextField(DestinationField field) {
		final String plainText = field.text.trim();

		// Get view layout
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
		LinearLayout infoLayout = (LinearLayout) inflater.inflate(
				R.layout.composite_destination_info_text, layout, false);
		layout.addView(infoLayout);

		// Setup listeners
		infoLayout.setClickable(true);
		infoLayout.setFocusable(true);
		infoLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createDialog(getString(R.string.GENERAL_INFORMATION), plainText,
						R.string.BUTTON_OK, null).show();
			}
		});

		TextView tt = (TextView) infoLayout.findViewById(R.id.TestTextView);
		if (plainText != null) {
			int limit = 280;
			if (plainText.length() > limit) {
				tt.setText(plainText.substring(0, limit - 3) + "...");
			} else {
				// Text that fits is shown whole, so the row is made inert and its arrow hidden.
				tt.setText(plainText);

				// Remove onClick when the text is short.
				infoLayout.setClickable(false);
				infoLayout.setFocusable(false);

				// Set arrow
				ImageView imageView = (ImageView) infoLayout
						.findViewById(R.id.arrowImage);
				imageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Inflates the header-with-line layout with text from a string resource.
	 */
	private void addHeader(LinearLayout infoLayout,int stringId) {
		// Get view layout
		LayoutInflater inflater = getLayoutInflater();
		View textViewLayout = inflater.inflate(
				R.layout.composite_header_with_line, infoLayout, false);

		// Set header text
		TextView tt = (TextView) textViewLayout
				.findViewById(R.id.headerTextView);

		tt.setText(stringId);
		infoLayout.addView(textViewLayout);
	}

	/**
	 * Same as the resource version, but with literal text, used for field values and <b> headers.
	 */
	private void addHeader(LinearLayout infoLayout, String text) {
		// Get view layout
		LayoutInflater inflater = getLayoutInflater();
		View textViewLayout = inflater.inflate(
				R.layout.composite_header_with_line, infoLayout, false);

		// Set header text
		TextView tt = (TextView) textViewLayout
				.findViewById(R.id.headerTextView);

		tt.setText(text);
		infoLayout.addView(textViewLayout);
	}

	private void addFooter(Destination destination, GeoPosition position) {
		StringBuffer buf_info = new StringBuffer();

		// Coordinates are shown for info modes 0 and 2, and for mode 3 only when the destination
		// is a shareable ImportedDestination.
		if ((infoMode == 0) || (infoMode == 2) || (infoMode == 3 && destination instanceof ImportedDestination && ((ImportedDestination)destination).isShareable())) {
			if ((position != null) && position.isValid()) {
				// A position at exactly 0, 0 is left out of the footer.
				if (position.latitude != 0.0 || position.longitude != 0.0) {
					String pos = position.formatLatitude() + ", "
							+ position.formatLongitude();
					buf_info.append(pos);
				}
			} else if (destination instanceof SearchResultDestination
					&& ((SearchResultDestination) destination).searchable
					&& destination.reviewCount == 0) {
				buf_info.append(App.translator.get(335) + "...");
				ConsumeRequest.forAddress(destination.address, position,
						true, destination, this);
			} else {
				buf_info.append(App.translator.get(595));
			}
		}

		if (destination instanceof ImportedDestination) {
			ImportedDestination imported = (ImportedDestination) destination;
			// An import date is added only when it has a positive time.
			if (imported.getDate() != null
					&& imported.getDate().getMillis() > 0L) {
				buf_info.append("\n\n"
						+ Util.formatResource(843,
								Util.formatDate(imported.getDate(), true)));
			}
		}

		String source = null;
		String sourceUrl = null;

		if (destination != null) {
			source = destination.getSource();
			sourceUrl = destination.getSourceUrl();
		}

		DestinationImage image_footer_icon = null;

		// The footer icon is the last valid field of type 6.
		if (destination != null && destination.fields != null) {
			int fieldNr, fieldLen;
			for (fieldNr = 0, fieldLen = destination.fields.length; fieldNr < fieldLen; fieldNr++) {
				DestinationField field;

				field = destination.fields[fieldNr];
				if (field == null) {
					continue;
				}
				switch (field.type) {
				case 6: // Icon to the right in the footer
					if (field.isValid()) {
						image_footer_icon = field.getImage();
					}
					break;
				}
			}
		}

		ImageHolder footerIconHolder = null;
		if (image_footer_icon != null) {
			footerIconHolder = (ImageHolder) image_footer_icon.holder;
		}

		// The footer, with its source and icon, is added only when the footer text is non-empty.
		if (buf_info.length() > 0) {
			String footerInfo = buf_info.toString();
			LinearLayout layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
			addSeparator();
			LinearLayout infoLayout = (LinearLayout) getLayoutInflater()
					.inflate(
							R.layout.composite_destination_info_footer,
							null);

			TextView tt = (TextView) infoLayout
					.findViewById(R.id.footerLocation);
			tt.setText(footerInfo);

			LinearLayout footerSourceButtonLayout = (LinearLayout) infoLayout
					.findViewById(R.id.destinationInfoFooterSourceButton);
			TextView footerSourceTextView = (TextView) infoLayout
					.findViewById(R.id.footerSource);
			// Set the source text
			if (source != null) {
				footerSourceTextView.setText(App.translator.get(64) + ": "
						+ source);
				// If url exists
				if (sourceUrl != null) {
					SpannableString content = new SpannableString(
							App.translator.get(64) + ": " + source);
					content.setSpan(new UnderlineSpan(), 0,
							content.length(), 0);
					footerSourceTextView.setText(content);
					final String url = sourceUrl;
					footerSourceButtonLayout
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(i);
								}
							});

					footerSourceButtonLayout.setFocusable(true);
				}
			} else {
				footerSourceTextView.setVisibility(View.GONE);
			}

			ImageView imageView = (ImageView) infoLayout
					.findViewById(R.id.footerImage);
			if (footerIconHolder != null) {
				imageView.setImageBitmap(footerIconHolder.getBitmap());
			} else {
				imageView.setVisibility(View.GONE);
			}

			layout.addView(infoLayout);
		}
	}

	@Override
	public final void onEvent(ConsumeRequest sender, int event, Object param) {
		switch (event) {
		case ConsumeRequest.EVENT_ADDRESS: {
			// The first destination found gives its position to the search result, and searchable
			// is set false so addFooter does not start another lookup. The screen is only rebuilt
			// when that search result is the item object itself.
			Object[] a = (Object[]) param;
			Destination found = ((DestinationList) a[0]).get(0);
			SearchResultDestination searched = (SearchResultDestination) a[1];
			GeoPosition position = found.position;
			Destination itemDestination = (Destination) item;
			searched.searchable = false;
			searched.position = position;
			if (searched == itemDestination) {
				handler.sendEmptyMessage(1);
				itemDestination.onPositionUpdated();
			}
			break;
		}
		case 11: {
			// An edit-task result updates name and address only when the task held in item has the
			// same id.
			Object[] values = (Object[]) param;
			int id = ((Integer) values[0]).intValue();
			String name = (String) values[1];
			String address = (String) values[2];
			((Boolean) values[3]).booleanValue();
			if (item instanceof FavouriteEditTask) {
				FavouriteEditTask task = (FavouriteEditTask) item;
				if (task.id == id) {
					task.name = name;
					task.address = address;
				}
			}
			break;
		}
		case ConsumeRequest.EVENT_INFO: {
			// A non-null param carries one result, selected by a[1]; it is stored, the screen is
			// rebuilt, and the break skips the reset below.
			if (param != null) {
				Object[] a = (Object[]) param;
				Destination d = (Destination) a[0];
				switch (((Integer) a[1]).intValue()) {
				case ConsumeRequest.INFO_ADDRESS: {
					showAddressPlaceholder = false;
					// The logged text is the name followed by the short address label when there
					// is one; for example name "Cafe" and label "Main St" give "Cafe Main St".
					// Type 10 destinations are not written back to the store.
					String label = d.address != null ? d.address.getShortLabel() : null;
					String text = d.getName() + (label != null ? " " + label : "");
					AddressLog.instance.add(text);
					if (d.type != 10) {
						DestinationStore.getInstance().update(d);
					}
					break;
					}
				case 4: {
					loadingInfo = false;
					pendingName = (String) a[2];
					pendingAddress = (String) a[3];
					pendingNote = (String) a[4];
					pendingCount = ((Integer) a[5]).intValue();
					break;
					}
				case ConsumeRequest.INFO_SEARCH: {
					loadingSearch = false;
					searchName = (String) a[2];
					searchAddress = (String) a[3];
					searchNote = (String) a[4];
					searchCount = ((Integer) a[5]).intValue();
					break;
					}
				case ConsumeRequest.INFO_WEATHER: {
					// The image bytes are decoded, and the position and time are stored for the
					// one-hour / 5 km cache rule in onCreate and onResume.
					byte[] imageBytes = (byte[]) a[2];
					weatherBitmap = BitmapFactory.decodeByteArray(imageBytes,0,imageBytes.length);  
					weatherPosition = d.position;
					weatherTimestamp = System.currentTimeMillis();
					break;
					}
				case ConsumeRequest.INFO_REVIEW:
					if (d instanceof ReviewableDestination) {
						((ReviewableDestination) d).setReview((Review) a[2]);
					}
					break;
				default:
					break;
				}
				handler.sendEmptyMessage(1);
				break;
			}
			// A null param marks the end of the request: the loading flags and the placeholder are
			// cleared and request becomes null, so a later onResume can issue a new one.
			loadingInfo = false;
			loadingSearch = false;
			showAddressPlaceholder = false;
			request = null;
			break;
		}
		case ConsumeRequest.EVENT_SHARE: {
			// The share result closes the progress dialog and opens a chooser with the subject and
			// a body built from shareResult[5].
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			Object[] shareResult = (Object[]) param;

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			String subject = ShareText.getSubject(currentDestination);
			String text = ShareText.getBody(currentDestination, (String) shareResult[5]);
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(Intent.createChooser(i,
					Util.getString(286)));
			break;
		}
		case 25: {
			// A non-empty list of destinations is added to the store.
			Vector list = (Vector) param;
			if (list.size() > 0) {
				DestinationStore.getInstance().addAll(list);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;

		if (currentDestination != null)
		{

			boolean isSavedDestination = currentDestination.hasFeature("routeButtons");
			boolean isFavourite = currentDestination.type == 4;
			boolean canBeEdited = currentDestination.type == 6;
			boolean canBeFoundNearby = currentDestination.position != null;
			
			if (currentDestination.canAddToFavourites()) {
				menu.add(R.string.BUTTON_ADD_TO_FAVOURITES);
			}
			
			currentDestination.refresh();

			// Edit and Delete need a position and a favourite (type 4) or received (type 6)
			// destination; Find nearby needs a position and route buttons.
			if (canBeFoundNearby && (isFavourite || canBeEdited)) {
				menu.add(R.string.BUTTON_EDIT_INFO);
				menu.add(R.string.BUTTON_DELETE);
			}

			if (canBeFoundNearby && isSavedDestination) {
				menu.add(R.string.BUTTON_FIND_NEARBY);
			}
			
			if (currentDestination.canSetAsStart()) {
				menu.add(R.string.BUTTON_SET_AS_START);
			}

            if (shareEnabled) {
			    menu.add(R.string.BUTTON_SHARE);
            }

			if ((isFavourite || canBeEdited) && !Application.hideShortcut)
				menu.add(R.string.BUTTON_PIN_TO_HOME_SCREEN);

			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The item is identified by its title text, so each branch compares it with a string
		// resource.
		String selectedItemString = item.toString();
		Resources resources = getResources();
		if (selectedItemString
				.equals(resources.getString(R.string.BUTTON_EDIT_INFO))) {

			Intent intent = new Intent(DestinationInfoActivity.this, EditInfoActivity.class);
			intent.putExtra("Destination", DestinationIdMap.put(currentDestination));
			startActivityForResult(intent, 0);

		} else if (selectedItemString.equals(resources
				.getString(R.string.BUTTON_SET_AS_START))) {
			// Moves the GPS location to the destination as a user-set location, and clears the
			// pending and search names and addresses that described the old position.
			AppContext.getInstance().gps.set(new Location(
					currentDestination.position.latitude,
					currentDestination.position.longitude, 0), 
					Location.SOURCE_USER);
			pendingName = null;
			pendingAddress = null;
			searchName = null;
			searchAddress = null;
			showMessage(R.string.SETASSTART_CURRENT_POSITION_HAS_BEEN_MOVED);

		} else if (selectedItemString.equals(resources
				.getString(R.string.BUTTON_ADD_TO_FAVOURITES))) {
			Intent intent = new Intent(DestinationInfoActivity.this, EditInfoActivity.class);
			intent.putExtra("Destination", DestinationIdMap.put(currentDestination));
			startActivityForResult(intent, 0);

		} else if (selectedItemString.equals(resources
				.getString(R.string.BUTTON_SHARE))) {

			// The share request runs in the background; cancelling the progress dialog cancels it,
			// and its result arrives as EVENT_SHARE.
			final ConsumeRequest shareRequest = ConsumeRequest.createShare(this, currentDestination, "", "");
			progressDialog = showProgressDialog(this, null, Util.getString(326), false, true, new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					shareRequest.cancel();
				}

			});
			
		} else if (selectedItemString.equals(resources
				.getString(R.string.BUTTON_FIND_NEARBY))) {

			Intent i = IntentUtil.createIntent(this, FindPlacesActivity.class);
			FindPlacesActivity.putDestination(i,currentDestination);
			startActivityForResult(i, 0);
			
		} else if (selectedItemString.equals(resources
				.getString(R.string.BUTTON_PIN_TO_HOME_SCREEN))) {
			// Asks the launcher to add a home-screen shortcut with "duplicate" false. The
			// shortcut's intent uses the SHOW.DESTINATION action with FavId, which onCreate
			// resolves through the favourites list.
			Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, currentDestination.getName());
			shortcutIntent.putExtra("duplicate", false);

			Intent launchShortcutIntent = new Intent("se.pridatra.android.client.intent.action.SHOW.DESTINATION");
			launchShortcutIntent.addCategory("android.intent.category.DEFAULT");
			launchShortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchShortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			launchShortcutIntent.putExtra("FavId", currentDestination.id);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchShortcutIntent);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				        Intent.ShortcutIconResource.fromContext(DestinationInfoActivity.this, R.drawable.largeicon));
			
			sendBroadcast(shortcutIntent);

		} else if (selectedItemString.equals(resources
				.getString(R.string.BUTTON_DELETE))) {
			// Deletion is confirmed in a dialog first; on confirm the destination is removed from
			// the store and the screen finishes.
			createDialog(getString(R.string.DELETEDESTINATION_DELETE_DESTINATION),
					Util.formatResource(806, currentDestination.getName()),
					R.string.BUTTON_CANCEL, null, R.string.BUTTON_DELETE,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DestinationStore.getInstance().remove(currentDestination);
							finish();
						}
					}).show();

		}
		return super.onOptionsItemSelected(item);
	}

	/** Called when the activity is finished waiting. */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_SAVED from EditInfoActivity is handled; other results are ignored.
		switch (resultCode) {
		case EditInfoActivity.RESULT_SAVED:
			
			// The edited destination is fetched by id and replaced by its matching favourite when
			// there is one. The screen is rebuilt, and the destination is written back into the
			// intent so that a recreated screen decodes the saved version.
			currentDestination = (Destination)DestinationIdMap.get(data.getIntExtra("Destination", -1));
			if (currentDestination!=null) {
				Destination favourite = DestinationStore.getFavourites().findMatch(currentDestination);
				
				currentDestination = (favourite!=null) ? favourite : currentDestination;
				
				handler.sendEmptyMessage(1);
				putDestination(getIntent(), currentDestination);
			}
			
			// The message is kept in a field so that onSaveInstanceState can restore the dialog
			// after recreation.
			saveDialogMessage = data.getStringExtra("SaveDialogMessage");
			showSaveDialog(saveDialogMessage);
			break;
		default:
			break;
		}
	}

	@Override
	public void eventsOccurred(GGlympseLite glympse_obj, int events, Object event_obj, Object listener_obj) {

		// Only the first matching bit is logged, checked in the order 4, 0x200, 8, 2, 0x10, 1; for
		// example events = 6 logs only "Ticket created".
		if ((events & 4) != 0) {
			Log.e("DestinationInfoActivity", "Ticket created");
		} else if ((events & 0x200) != 0) {
			Log.e("", "Invite updated");
		} else if ((events & 8) != 0) {
			Log.e("", "Ticket expired");
		} else if ((events & 2) != 0) {
			Log.e("", "Synced with server");
		} else if ((events & 0x10) != 0) {
			Log.e("",
					"Ticket removed (most likely ownership transferred)"
					);
		} else if ((events & 1) != 0) {
			Log.e("",
					"Authentication error: Please check that you are using a valid API key");
		}
	}
}
