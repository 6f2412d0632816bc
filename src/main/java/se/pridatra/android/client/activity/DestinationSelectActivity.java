/*
 * Shows a list of destinations gathered from one of several sources, chosen by the mode that
 * getMode() returns. The sources are a saved bundle, a list passed in the intent, an incremental
 * AsyncSearchManager search, or a ConsumeRequest for an intersection, address, position or YWP
 * lookup. The static start and fill methods write intent extras under extraName keys, and onCreate
 * reads them back under the same keys. Results come in through onEvent, which stores them in
 * destinationList and refills the shared adapter through updateAdapter, often by posting to the
 * list view's queue; the sort spinner, the load-more footer and the map view all read that same
 * field. Caches passed in the intent are committed and removed once a non-empty result arrives,
 * and the progressDialog field is shared by the progress helpers and cleared whenever they dismiss
 * it.
 */
package se.pridatra.android.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.android.client.ads.AdSpace;
import se.pridatra.android.client.location.LocationCallback;
import se.pridatra.android.client.location.LocationUpdater;
import se.pridatra.android.client.util.AddCacheContainer;
import se.pridatra.android.client.util.BundleUtil;
import se.pridatra.android.client.util.DestinationListAdapter;
import se.pridatra.android.client.util.IntentUtil;
import se.pridatra.android.client.opengl.MapController;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.widget.BottomBarButton;
import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.ClientSession;
import se.pridatra.guidance.core.App;
import se.pridatra.guidance.model.Address;
import se.pridatra.guidance.model.AsyncSearchManager;
import se.pridatra.guidance.model.BusinessDestination;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.DestinationList;
import se.pridatra.guidance.model.FavouriteList;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.LocalSearchRequest;
import se.pridatra.guidance.model.MapHelper;
import se.pridatra.guidance.model.SearchHistory;
import se.pridatra.guidance.model.SearchResultDestination;
import se.pridatra.guidance.model.SearchSuggestion;
import se.pridatra.guidance.model.YwpResponse;
import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.guidance.service.DestinationListener;
import se.pridatra.guidance.service.DestinationStore;
import se.pridatra.util.Util;

/**
 * Activity that displays a list of destinations.
 */
public class DestinationSelectActivity extends BaseActivity implements DestinationListener,
        LocationCallback {
    
    /** Favourite destinations matching the search string. */
    private ArrayList<Destination> favouriteMatches = null;
    
    /** The list of destinations to display. */
    DestinationList destinationList = null;
    
    /** Lets us know if we are in list or map view. */
    private boolean showingMap = false;

    /** Which sorting is selected. -1 means sorting hasn't been initialized */
    int sortCriteria = -1;

    /** The button which we click to add a new destination. */
    ImageButton addButton;

    /** Footer shown beneath the list when more results can be loaded. */
    View footerView;

    /** Spinner that shows sort menu. */
    Spinner sortSpinner;

    /** The list where the search results are shown. */
    ListView listView;
    
    /** An adapter for displaying the destinations in the list */
    DestinationListAdapter<Destination> adapter;

    /** The progress dialog that is displayed when we're fetching data */
    private ProgressDialog progressDialog;

    /**
     * Last popup created by MessageDialogTask, which assigns it directly and so needs package
     * access; onEvent dismisses and clears it when an empty result arrives with no message, and
     * onDestroy dismisses it.
     */
    AlertDialog alertDialog;

    /** For switching between list and map view. */
    private ViewSwitcher viewSwitcher;

    /** Sends events to the handler. */
    LocationUpdater messageSender;

    /** Time in milliseconds when the previous list update was delivered. */
    long lastDeliveryTime;

    /** Ad view container. */
    private FrameLayout adContainer;
    
    /** Relative layout holding the ad */
    private RelativeLayout adRelativeContainer;
    
    /**
     * Banner created in onCreate only when the search-list bottom ad space is enabled; otherwise
     * it stays null and nothing is added to adContainer.
     */
    private AdView adView;

    /**
     * Created on the first onClickMap and null before that, which is why
     * onRetainCustomNonConfigurationInstance and onClickList check it; onPause and onResume only
     * use it while showingMap is true, and that flag is set only after creation.
     */
    private MapController mapController;

    /**
     * Built by a field initializer, so it already exists when onCreate passes it to the
     * LocationUpdater; events sent through messageSender are delivered to this handler.
     */
    Handler handler = new AdEventHandler(this);

    /**
     * Called when the activity is first created. This is where we initialize the required values
     * and start fetching data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the requirements check fails, no layout is set and every view field stays null, so
        // later lifecycle code guards messageSender and adRelativeContainer against null.
        if (checkRequirements(true)) {
            setContentView(R.layout.activity_destination_select);
            setTitle(getString(R.string.INFO_SEARCH_RESULTS));

            sortSpinner = (Spinner)findViewById(R.id.activity_destination_select_spinner);
            listView = (ListView)findViewById(android.R.id.list);
            // Inflated with the list as parent only for its layout parameters and not attached
            // here; scheduleFooterUpdate adds or removes it as paging state changes.
            footerView = getLayoutInflater().inflate(R.layout.destination_select_list_footer,
                    listView, false);
            
            viewSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher1);
            
            addButton = (ImageButton)findViewById(R.id.main_addIbtn);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The click can only arrive after onCreate returns, by which point
                    // messageSender has been assigned a few lines below, so the send does not see
                    // null.
                    messageSender.send((short) 2403, null);
                }
            });

            messageSender = new LocationUpdater(handler);
            
            adContainer = (FrameLayout) findViewById(R.id.clientAdSpace);
            
            adRelativeContainer = (RelativeLayout) findViewById(R.id.relativeAdSpace);
            
            // The banner is only built when this ad space is enabled; whether the surrounding
            // container is visible is decided separately by the license check in onStart.
            if (AdSpace.SEARCH_LIST_BOTTOM_BANNER_AD_SPACE.isEnabled()) {
                adView = new AdView(this);
                adView.setAdUnitId(AdSpace.SEARCH_LIST_BOTTOM_BANNER_AD_SPACE.getAdUnitId());
                adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
                adContainer.addView(adView);
            }

            if(savedInstanceState != null) {
                // Restores the values written by onSaveInstanceState under the same two keys; the
                // spinner position is applied only after the sort adapter is rebuilt below.
                sortCriteria = savedInstanceState.getInt(extraName("sortCriteria"));
                int sortBy = savedInstanceState.getInt("sortBy.getSelectedItemPosition()");

                try {
                    // Modes 4 and 6 saved a YwpResponse under "destinationList" and every other
                    // mode saved a plain DestinationList, so the mode picks the class to
                    // deserialize.
                    switch (getMode()) {                
                    case 4: case 6:
                        applyDestinationList(BundleUtil.getObject(
                                savedInstanceState, "destinationList", YwpResponse.class));
                        break;                
                    default:
                        DestinationList restoredList = BundleUtil.getObject(
                                savedInstanceState, "destinationList", DestinationList.class);
                        
                        // finish only schedules closing, so an empty or missing restored list is
                        // still applied and the code below still runs.
                        if (restoredList == null || restoredList.getCount() == 0) {
                            finish();
                        }
                        applyDestinationList(restoredList);
                    }

                    // Built synchronously (updateUI false) so the spinner already has its entries
                    // when the restored position is selected on the next line; setSortAdapter
                    // itself returns early for a null list.
                    setSortAdapter(destinationList, false);
                    sortSpinner.setSelection(sortBy);
                
                } catch (IOException e) {
                    // A failed restore is only logged; the activity keeps whatever list was
                    // applied before the exception.
                    App.logger.error("Failed to restore saved instance state", e);
                }

            } else {
                // Fill the list with data depending on how this activity was initiated.
                AsyncSearchManager searchManager;
                
                // Fresh start: the mode stored by the static start methods decides the source.
                // Mode 3 is a search, 7 an intersection, 4 and 6 a YWP response, 5 an address and
                // 9 a position; any other mode shows the list carried in the intent.
                switch (getMode()) {
                case 3:
                    // One-line search: the text comes straight from the intent and the search
                    // manager is created here rather than deserialized.
                    if (getIntent().getStringExtra(extraName("oneLineSearchText")) != null) {
                        setTitle(getString(R.string.INFO_SEARCH_RESULTS));
                        setHeaderVisible(false);
                        String searchText = getIntent().getStringExtra(extraName("oneLineSearchText"));
                        String description = Util.formatResource(334, searchText);
                        searchManager = new AsyncSearchManager(this, description, false);
                        
                        // Collects at most two favourites. Case-insensitive exact name matches are
                        // taken first, and partial matches fill any remaining slots. Example for
                        // "home" with favourites Home, Home office, My home and Work: Home is
                        // exact, the next two are partial, giving [Home, Home office].
                        if (getIntent().getBooleanExtra(extraName("favouritesSearch"), false)) {
                            ArrayList<Destination> partialMatches = null;
                            
                            FavouriteList favourites = DestinationStore.getFavourites();
                            // The loop stops early once two exact matches are found, since at that
                            // point favouriteMatches.size() reaches 2.
                            for (int i=0, count = favourites.getCount();
                                    i < count && (favouriteMatches == null || favouriteMatches.size() < 2);
                                    i++) {
                                Destination d = favourites.get(i);
                                
                                if (d.getName().equalsIgnoreCase(searchText)) {
                                    if (favouriteMatches == null) {
                                        favouriteMatches = new ArrayList<Destination>();
                                    }
                                    favouriteMatches.add(d);
                                    
                                } else if (d.getName().toLowerCase().contains(searchText.toLowerCase())) {
                                    if (partialMatches == null) {
                                        partialMatches = new ArrayList<Destination>();
                                    }
                                    partialMatches.add(d);
                                }
                            }
                            // Runs only when fewer than two exact matches were found; partials are
                            // appended in favourites order until the list holds two.
                            if ((favouriteMatches == null || favouriteMatches.size() < 2)
                                    && partialMatches != null && !partialMatches.isEmpty()) {
                                if (favouriteMatches == null) {
                                    favouriteMatches = new ArrayList<Destination>();
                                }
                                for (Destination d : partialMatches) {
                                    favouriteMatches.add(d);
                                    if (favouriteMatches.size() == 2) {
                                        break;
                                    }
                                }
                            }
                            
                        } else {
                            // Without the favourites flag, no favourite rows are placed above the
                            // search results by updateAdapter.
                            favouriteMatches = null;
                        }
                        // The search uses the current GPS location and the default request
                        // options; incremental mode lets onEvent show partial results as they
                        // arrive.
                        searchManager.setIncremental(true);
                        searchManager.search(searchText, AppContext.getInstance().gps.getLocation(),
                                App.RequestOptions.getDefault());
                    } else {
                        // Search built by startWithSearchManager: both the manager and the request
                        // are deserialized from the intent, and the subtitle comes from its
                        // description extra.
                        searchManager = getSearchManagerFromIntent();
                        LocalSearchRequest req = getLocalSearchRequestFromIntent();
                        setSubtitle(getIntent().getStringExtra(extraName("subtitle")));
                        // Registers this activity so the manager's results reach onEvent.
                        searchManager.setListener(this);
                        searchManager.search(req, App.RequestOptions.getDefault());
                    }
                    
                    // The click listener keeps this manager so that a tap on the load-more footer
                    // can resume or page the same search.
                    listView.setOnItemClickListener(createItemClickListener(searchManager));
                    
                    // Shows a cancellable dialog that pauses the search instead of closing the
                    // activity; see showSearchProgress.
                    showSearchProgress(searchManager);
                    break;
                case 7:
                    String countryCode = getIntent().getStringExtra(extraName("countryCode"));
                    String city = getIntent().getStringExtra(extraName("city"));
                    String streetName = getIntent().getStringExtra(extraName("streetName"));
                    String crossStreetName = getIntent().getStringExtra(extraName("crossStreetName"));
                    
                    // Only the country code is checked; city and street names are passed on even
                    // when null.
                    if (countryCode != null) {
                        ConsumeRequest task = ConsumeRequest.forIntersection(countryCode, city, streetName,
                                crossStreetName, this);

                        showProgress(getString(R.string.PROGRESSPOPUP_SEARCHING),
                                getString(R.string.PROGRESSPOPUP_GETTING_INTERSECTION), task);
                        
                        // A null manager means taps on a footer row are ignored.
                        listView.setOnItemClickListener(createItemClickListener(null));
                    } else {
                        App.logger.warn("Failed to initialize intersection search");
                    }
                    
                    break;
                case 4:
                    // The boolean only picks the progress text: false shows the companies message
                    // and true the persons message.
                    startYwpSearch(false, getYwpResponseFromIntent());
                    break;
                    
                case 6:
                    startYwpSearch(true, getYwpResponseFromIntent());
                    break;
                    
                case 5:
                    Address address = getAddressFromIntent();
                    
                    // A null address means it could not be read from the intent; a warning is
                    // logged and the list stays empty.
                    if (address != null) {
                        ConsumeRequest task = ConsumeRequest.forAddress(address,
                                AppContext.getInstance().gps.getLocation(), false, null, this);

                        showProgress(getString(R.string.PROGRESSPOPUP_SEARCHING),
                                getString(R.string.PROGRESSPOPUP_GETTING_ADDRESS), task);
                        
                        listView.setOnItemClickListener(createItemClickListener(null));
                    } else {
                        App.logger.warn("Failed to initialize address search");
                    }
                    
                    break;
                case 9:
                    String lat = getIntent().getStringExtra(extraName("lat"));
                    String lon = getIntent().getStringExtra(extraName("lon"));
                    
                    // Both coordinates must be present; they are passed on as strings.
                    if (lat != null && lon != null) {
                        ConsumeRequest task = ConsumeRequest.forPosition(lat, lon, this);
                        
                        showProgress(getString(R.string.PROGRESSPOPUP_SEARCHING),
                                getString(R.string.PROGRESSPOPUP_GETTING_POSITION), task);
                        
                        listView.setOnItemClickListener(createItemClickListener(null));
                    } else {
                        App.logger.warn("Failed to initialize position search");
                    }
                    
                    break;
                
                default:
                    // Lists passed in directly are shown at once, with no request and no progress
                    // dialog.
                    applyDestinationList(getDestinationListFromIntent());
                }
            }
            
            sortSpinner.setPrompt(getString(R.string.BUTTON_SORT_BY));
            // The selection listener is attached from a message posted to the spinner's queue, so
            // it is not in place while onCreate is still configuring the spinner.
            sortSpinner.post(new Runnable() {
                @Override
                public void run() {
                    sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Without the relevance entry the positions are shifted by one
                            if (parent.getCount() == 2) {
                                position++;
                            }
                            
                            switch (position) {
                            case 1:
                                sortCriteria = DestinationList.SORT_DISTANCE;
                                break;
                                
                            case 2:
                                sortCriteria = DestinationList.SORT_NAME;
                                break;
                                
                            default:
                                sortCriteria = DestinationList.SORT_RELEVANCE;
                            }
                            
                            // Sorts only when the requested order differs from the list's current
                            // sortOrder; the adapter is refreshed either way.
                            if (destinationList != null && sortCriteria != -1 &&
                                    sortCriteria != destinationList.sortOrder) {
                                destinationList.sort(sortCriteria);
                            }
                            updateAdapter(destinationList);
                        }
                        
                        @Override
                        public final void onNothingSelected(AdapterView<?> parent) {}
                    });
                }
            });
        }
    }
    
    /**
     * Stores the list and refills the adapter. The listener has no search manager, so taps on a
     * footer row do nothing for lists shown this way.
     */
    private void applyDestinationList(DestinationList destinationList) {
        this.destinationList = destinationList;
        updateAdapter(destinationList);
        
        listView.setOnItemClickListener(createItemClickListener(null));
    }
    
    /**
     * Starts a YWP search by creating a ConsumeRequest and showing the progress dialog.
     * 
     * @param personSearch If true, load persons instead of companies.
     * @param ywpResponse The YWP response to request.
     */
    private void startYwpSearch(boolean personSearch, YwpResponse ywpResponse) {
        // A null response means it could not be read from the intent; a warning is logged and no
        // request starts.
        if (ywpResponse != null) {
            ConsumeRequest task;
            
            // The qualifier is present when this screen was opened from a SearchSuggestion tap
            // through fillDestinationIntent.
            String qualifier = getYwpQualifier();
            if (qualifier != null) {
                // Copy YWP response when applying qualifier
                ywpResponse = new YwpResponse(ywpResponse, qualifier);
            }
            
            // The task reports back to this activity, so its result arrives in onEvent or
            // onTaskFailed.
            task = ConsumeRequest.forYwp(ywpResponse, 0, App.RequestOptions.getDefault(), this);
            
            // Only the dialog text depends on personSearch; the request itself is the same.
            String message = personSearch ? 
                    getString(R.string.PROGRESSPOPUP_GETTING_PERSONS) : getString(R.string.PROGRESSPOPUP_GETTING_COMPANIES);
            
            showProgress(getString(R.string.PROGRESSPOPUP_SEARCHING), message, task);
            
            listView.setOnItemClickListener(createItemClickListener(null));
        } else {
            App.logger.warn("Failed to initialize YWP search");
        }
    }

    /**
     * Called when the user hits the home button or similar to leave the activity.
     */
    @Override
    protected void onPause() {
        // A failed save is logged and swallowed so the rest of onPause, including super.onPause,
        // still runs.
        try {
            ClientSession.getInstance().saveSettings();
            
        } catch (Exception e) {
            Log.w("DestinationSelectActivity", "Failed to trigger save settings", e);
        }
        ClientSession.getInstance().hasLicense();

        // Null when onCreate skipped setup because the requirements check failed.
        if (messageSender != null) {
            messageSender.stop();
        }

        // showingMap is only set to true after onClickMap has created mapController, so it is
        // non-null here.
        if (showingMap) {
            mapController.pause();
        }
        
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Dismissed on stop and the field cleared, so a later dismissProgress or onEvent does not
        // act on a dialog that belongs to a stopped screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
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
        
        // Dismisses any popup left by MessageDialogTask and drops the reference.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Called when the application returned to this activity after being placed in the background.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Makes this screen the static location callback from now on; onStop clears it only if no
        // other screen has replaced it.
        LocationUpdater.callback = this;
        
        ClientSession.getInstance().hasLicense();

        // The ad container is shown only without a license and hidden otherwise; it is null when
        // onCreate skipped setup.
        if (!ClientSession.getInstance().hasLicense() && adRelativeContainer != null) {
            // No license; show ads
            adRelativeContainer.setVisibility(View.VISIBLE);
        } else if (adRelativeContainer != null) {
            adRelativeContainer.setVisibility(View.GONE);
        }
        
    }

    /**
     * Called when the application has returned to this activity after being placed in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Stops here when the base class reports a fixed layout or the requirements check fails,
        // so none of the map or ad handling below runs.
        if(isFixedLayout || !checkRequirements(true)) {
            return;
        }
        ClientSession.getInstance().hasLicense();
        
        if (showingMap) {
            mapController.resume();
            // Applies a map center retained across a configuration change, if one was returned by
            // onRetainCustomNonConfigurationInstance, and refreshes the map to draw it.
            GeoPosition retainedCenter = (GeoPosition) getLastCustomNonConfigurationInstance();
            if (retainedCenter != null) {
                mapController.getMapView().setCenter(retainedCenter);
                mapController.getMapView().refresh();
            }
            // showAddButton is read by the base class; it is false while the map is showing and
            // true in list view, matching onClickMap and onClickList.
            showAddButton = false;
            attachMapView(mapController.getMapView(), null);
        } else {
            showAddButton = true;
        }
        
        // Location events are only started without a license, but onPause stops the sender in
        // every case.
        if (!ClientSession.getInstance().hasLicense() && messageSender != null) {
            messageSender.start();
        }

        /* if the map button is checked, switch to the map view */
        if (((BottomBarButton) findViewById(R.id.radio2)).isChecked()) {
            onClickMap(null);
        }
    }

    /**
     * Save the instance state of the activity in case that we're paused.
     *
     * @param outState The bundle that we want to save the search result in.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both keys match the reads in onCreate; the position is saved separately because the
        // criterion alone does not tell which spinner entry was selected.
        outState.putInt(extraName("sortCriteria"), sortCriteria);
        outState.putInt("sortBy.getSelectedItemPosition()", sortSpinner.getSelectedItemPosition());
        
        try {
            // The list may be a YwpResponse or a plain DestinationList; both go under one key, and
            // onCreate picks the class from the mode. A failed write is only logged.
            BundleUtil.putObject(outState, "destinationList", destinationList);
            
        } catch (IOException e) {
            if (destinationList instanceof YwpResponse) {
                App.logger.error("Failed to add YwpResponse to instance state", e);
                
            } else {
                App.logger.error("Failed to add DestinationList to instance state", e);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.destination_select, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sortItem = menu.findItem(R.id.menu_item_sortby);
        MenuItem mapItem = menu.findItem(R.id.menu_map_settings);
        
        // Sorting is offered only in list view and map settings only in map view.
        if (!showingMap) {
            sortItem.setVisible(true);
            mapItem.setVisible(false);
        } else {
            sortItem.setVisible(false);
            mapItem.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.menu_item_sortby:
            // Opens the sort spinner's dropdown rather than a separate menu, so the choice goes
            // through the spinner's selection listener.
            sortSpinner.performClick();
            break;
        case R.id.menu_map_settings:
            Intent settingsIntent = new Intent(this, SettingsMapActivity.class);
            if(destinationList != null) {
                // The list's toString value is passed as the listName extra only when a list
                // exists.
                settingsIntent.putExtra("listName", destinationList.toString());
            }
            startActivity(settingsIntent);
            break;

        default:
            // do nothing
            break;
        }

        // Handled items still fall through to the base class.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Fills an intent for the address source: onCreate reads the address back when the mode is 5.
     * A serialization failure is logged, and the intent still gets the other extras.
     */
    public static void startWithAddress(Intent intent, int mode, Address address, boolean fix, AddCacheContainer[] cachesToAdd) {
        putMode(intent, mode);
        try {
            IntentUtil.putObject(intent, extraName("address"), address);
        } catch (IOException e) {
            App.logger.error("Failed to add Address to intent", e);
        }
        putInitiateSearch(intent, true);
        putCachesToAdd(intent, cachesToAdd);
    }
    
    public static void startWithDestinationList(Intent intent, int mode, DestinationList destinationList, AddCacheContainer[] cachesToAdd, boolean animate) {
        // Delegates with no YWP qualifier.
        fillDestinationIntent(intent, mode, destinationList, cachesToAdd, animate, null);
    }

    /**
     * A YwpResponse and a DestinationList are both stored under the "destinationList" key, and the
     * readers pick the class to deserialize. The mode, initiateSearch flag and caches are written
     * even when the list is null or fails to serialize.
     */
    private static void fillDestinationIntent(Intent intent, int mode, DestinationList destinationList, Parcelable[] cachesToAdd, boolean animate, String qualifier) {
        putMode(intent, mode);
        
        if (destinationList != null) {        
            try {
                IntentUtil.putObject(intent, extraName("destinationList"), destinationList);
                
            } catch (IOException e) {
                if (destinationList instanceof YwpResponse) {
                    App.logger.error("Failed to add YwpResponse to intent", e);
                    
                } else {
                    App.logger.error("Failed to add DestinationList to intent", e);
                }
            }
        }
        
        // The animate value is stored as the initiateSearch extra.
        putInitiateSearch(intent, animate);
        putCachesToAdd(intent, cachesToAdd);
        
        // The qualifier is written only when non-null; startYwpSearch reads it back and copies the
        // response with it.
        if (qualifier != null) {
            intent.putExtra(extraName("ywpQualifier"), qualifier);
        }
    }
    
    /**
     * Sets mode 3 without a one-line search text, so onCreate takes the branch that deserializes
     * this manager and request. The caption and description go into the title and subtitle extras.
     */
    public static void startWithSearchManager(Intent intent, AsyncSearchManager searchManager,
            LocalSearchRequest req, String caption, String description, AddCacheContainer[] cachesToAdd) {
        putMode(intent, 3);
        
        try {
            IntentUtil.putObject(intent, extraName("searchManager"), searchManager);
        } catch (IOException e) {
            App.logger.error("Failed to put AsyncSearchManager", e);
        }
        try {
            IntentUtil.putObject(intent, extraName("localSearchRequest"), req);
        } catch (IOException e) {
            App.logger.error("Failed to put LocalSearchRequest", e);
        }
        
        putCachesToAdd(intent, cachesToAdd);
        intent.putExtra(extraName("title"), caption);
        intent.putExtra(extraName("subtitle"), description);
    }
    
    public static void startWithOneLineSearch(Intent intent, String oneLineSearchText, AddCacheContainer[] cachesToAdd) {
        // Mode 3 with the text set, so onCreate creates its own AsyncSearchManager from it.
        putMode(intent, 3);  

        intent.putExtra(extraName("oneLineSearchText"), oneLineSearchText);
        
        putCachesToAdd(intent, cachesToAdd);
    }
    
    /**
     * Flags the intent so a one-line search also matches favourites by name; onCreate reads the
     * flag only in the one-line branch.
     */
    public static void markFavouritesSearch(Intent intent) {
        intent.putExtra(extraName("favouritesSearch"), true);
    }
    
    public static void startWithIntersection(Intent intent, String country, String city,
            String street, String crossStreet, AddCacheContainer[] cachesToAdd) {
        // Mode 7; onCreate starts the intersection request only when the country is non-null.
        putMode(intent, 7);
        
        putCachesToAdd(intent, cachesToAdd);
        intent.putExtra(extraName("countryCode"), country);
        intent.putExtra(extraName("city"), city);
        intent.putExtra(extraName("streetName"), street);
        intent.putExtra(extraName("crossStreetName"), crossStreet);
    }
    
    public static void startWithPosition(Intent intent, String lat, String lon, AddCacheContainer[] cachesToAdd) {
        putMode(intent, 9);
        
        putCachesToAdd(intent, cachesToAdd);
        intent.putExtra(extraName("lat"), lat);
        intent.putExtra(extraName("lon"), lon);
        // The no-history flag keeps this screen out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    }
    
    private static void putInitiateSearch(Intent intent, boolean animate) {
        // Stores the caller's animate value under the initiateSearch extra.
        intent.putExtra(extraName("initiateSearch"), animate);
    }
    
    private String getYwpQualifier() {
        return getIntent().getStringExtra(extraName("ywpQualifier"));
    }
    
    private Address getAddressFromIntent() {
        try {
            // Returns null on a deserialization failure after logging it; onCreate treats null as
            // a failed address search.
            return IntentUtil.getObject(getIntent(), extraName("address"), Address.class);
            
        } catch (IOException e) {
            App.logger.error("Failed to get Address from intent", e);
            return null;
        }
    }
    
    private DestinationList getDestinationListFromIntent() {
        try {
            // Returns null on failure after logging it; the default branch of onCreate then
            // applies null.
            return IntentUtil.getObject(getIntent(), extraName("destinationList"), DestinationList.class);
            
        } catch (IOException e) {
            App.logger.error("Failed to get DestinationList from intent", e);
            return null;
        }
    }
    
    private YwpResponse getYwpResponseFromIntent() {
        try {
            // Reads the same key as getDestinationListFromIntent, but as a YwpResponse; returns
            // null on failure after logging.
            return IntentUtil.getObject(getIntent(), extraName("destinationList"), YwpResponse.class);
            
        } catch (IOException e) {
            App.logger.error("Failed to get YwpResponse from intent", e);
            return null;
        }
    }
    
    private AsyncSearchManager getSearchManagerFromIntent() {
        try {
            // Unlike the readers above, failures here return null without logging.
            return IntentUtil.getObject(getIntent(), extraName("searchManager"), AsyncSearchManager.class);
            
        } catch (IOException e) {
            return null;
        }
    }
    
    private LocalSearchRequest getLocalSearchRequestFromIntent() {
        try {
            // Failures return null without logging.
            return IntentUtil.getObject(getIntent(), extraName("localSearchRequest"), LocalSearchRequest.class);
            
        } catch (IOException e) {
            return null;
        }
    }

    private static void putCachesToAdd(Intent intent, Parcelable[] cachesToAdd) {
        // Nothing is written when there are no caches, so takeCachesFromIntent then returns null.
        if (cachesToAdd != null) {
            intent.putExtra(extraName("cachesToAdd"), cachesToAdd);
        }
    }
    
    private Parcelable[] takeCachesFromIntent(boolean remove) {
        // With remove true the extra is deleted, so a second call returns null and each cache is
        // handed out once. The SearchSuggestion path passes false so the caches stay here while
        // also being forwarded.
        Parcelable[] caches = getIntent().getParcelableArrayExtra(extraName("cachesToAdd"));
        if (remove) {
            getIntent().removeExtra(extraName("cachesToAdd"));
        }
        return caches;
    }

    /**
     * Creates and returns the on item click listener for the list view.
     *
     * @param searchManager In case of a paged search, a reference to the initiating AsyncSearchManager. May be null.
     * @return An OnItemClickListener for the list view. Will never return null.
     */
    private AdapterView.OnItemClickListener createItemClickListener(final AsyncSearchManager searchManager) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Don't handle click on footer
                ListView listView = (ListView)adapterView;
                // Rows at or past count minus footer count are footers. Example: 10 results and
                // one footer give a count of 11, so position 10 is the load-more row.
                if (position >= listView.getCount() - listView.getFooterViewsCount()) {
                    // Last item is load more item
                    if (searchManager != null) {
                        // A paused search is resumed, and the progress dialog reappears only if it
                        // still has work to do.
                        if (searchManager.isPaused()) {
                            searchManager.resume();
                            
                            if (!searchManager.isComplete()) {
                                showSearchProgress(searchManager);
                            }
                        }
                        searchManager.setIncremental(true);
                        // Takes the manager's current results and lets scheduleFooterUpdate redraw
                        // the list and decide whether the footer stays.
                        destinationList = searchManager.getResults();
                        scheduleFooterUpdate(searchManager);
                    }
                    return;
                }
                
                Object item = adapterView.getItemAtPosition(position);
                
                if (item instanceof Destination) {
                    Destination destination;
                    // An exact SearchResultDestination is converted to a plain Destination with
                    // its type before handleDestination; the getClass comparison does not match
                    // subclasses.
                    if (item.getClass() == SearchResultDestination.class) {
                        destination = new Destination((SearchResultDestination) item, ((SearchResultDestination) item).type);
                    } else {
                        destination = (Destination) item;
                    }
                    
                    // Check for skipping info view
                    boolean shouldShowInfo = destination.position != null;
                    if (shouldShowInfo && handleDestination(destination)) {
                        IntentUtil.returnToCaller(DestinationSelectActivity.this);
                        
                    } else {
                        if (!shouldShowInfo) {
                            // Receivers registered for this destination class need a position, so
                            // a destination without one is refused with a message and the screen
                            // stays open.
                            ResultReceiver[] receivers = IntentUtil.getResultReceivers(getIntent(), destination.getClass());
                            boolean hasReceivers = receivers != null && receivers.length > 0;
                            
                            if (hasReceivers) {
                                // Destination does not contain any location data and cannot be processed. Inform
                                // the user that this operation is not allowed and let him choose another destination. 
                                showMessage(getString(R.string.YWP_NO_POSITION_INFO));
                                return;
                            }
                        }
                        
                        // Not skipping info view
                        if (item.getClass() == SearchResultDestination.class) {
                            destination = (Destination) item;
                        }
                        
                        // Only the exact BusinessDestination class sends event 2403 through a new
                        // LocationUpdater built around it; every other class opens the info
                        // screen.
                        if (destination.getClass() == BusinessDestination.class) {
                            BusinessDestination companyDestination = (BusinessDestination)destination;
                            new LocationUpdater(companyDestination).send((short) 2403, null);
                        } else {
                            openDestinationInfo(destination);
                        }
                    }
                    
                } else if (item instanceof SearchSuggestion) {
                    // Opens another instance of this screen with the same mode, the current list,
                    // the caches (not removed) and the suggestion's qualifier; the qualifier is
                    // read back by startYwpSearch in modes 4 and 6.
                    Intent intent = IntentUtil.createIntent(DestinationSelectActivity.this, DestinationSelectActivity.class);
                    fillDestinationIntent(intent, getMode(), destinationList, takeCachesFromIntent(false), true,
                            ((SearchSuggestion) item).qualifier);
                    startActivityForResult(intent, 0);
                }
            }
        };
    }
    
    private void openDestinationInfo(Destination destination) {
        Intent intent = IntentUtil.createIntent(this, DestinationInfoActivity.class);
        DestinationInfoActivity.putDestination(intent, destination);
        // Opened for a result with request code 0.
        startActivityForResult(intent, 0);
    }
    
    // ************************************************
    // DestinationListener-interface
    // ************************************************

    @Override
    public final void onTaskFailed(ConsumeRequest consumeRequest, int responseCode,
            final byte errorCode, final Object errorDetails) {
        
        // Error codes 16 and 61 don't close the activity here
        if (errorCode != 16 && errorCode != 61) {
            // For any code other than 16 or 61, the progress dialog is dismissed and the screen
            // finished before the base handler also runs. Code 16 goes to the base handler only.
            dismissProgress();
            finish();
        }

        if (errorCode == 61) {
            dismissProgress();

            // The dialog is built on the UI thread, so this callback may be called from any
            // thread. Cancel finishes the screen and Continue opens ShopActivity first.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    DialogInterface.OnClickListener cmdCancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            DestinationSelectActivity.this.finish();
                        }
                    };

                    DialogInterface.OnClickListener cmdContinueListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Intent intent = IntentUtil.createIntent(
                                    DestinationSelectActivity.this,
                                    ShopActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    };

                    try {
                        createDialog(
                                null,
                                Util.getErrorMessage(errorCode, errorDetails),
                                R.string.BUTTON_CANCEL,
                                cmdCancelListener,
                                R.string.GENERAL_CONTINUE,
                                cmdContinueListener).show();

                    } catch (Throwable t) {
                        // Dialog might be dismissed by FINISH before this due to
                        // asynchronous nature but since we don't know we can not safely check for this.
                    }
                }
            });

            // Code 61 returns here, so the base handler never sees it.
            return;
        }

        super.onTaskFailed(consumeRequest, responseCode, errorCode, errorDetails);
    }
    
    @Override
    protected final void showError(String msg) {
        // Skipped while finishing; otherwise OK closes the screen. Any failure to show the dialog
        // is swallowed.
        if (!isFinishing()) {
            try {
                createDialog(msg, null, R.string.BUTTON_OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).show();
            } catch (Throwable t) {
                // Dialog might be dismissed by FINISH before this due to
                // asynchronous nature but since we don't know we can not safely check for this.
            }
        }
    }

    
    /**
     * Refills the list adapter, creating it and attaching it to the list view if needed.
     * 
     * @param destinations The list of destinations to display
     */
    private void updateAdapter(DestinationList destinations) {
        // Created lazily and attached once. scheduleFooterUpdate nulls the field right after
        // adding the footer, so the next call attaches a fresh adapter after the footer is in
        // place.
        if (adapter == null) {
            adapter = new DestinationListAdapter<Destination>(this,
                    R.layout.composite_list_item_two_row_with_dist);
            listView.setAdapter(adapter);
        }
        // Favourite matches come first, then the results. Example: two favourites and five results
        // give seven rows, with the favourites at positions 0 and 1.
        adapter.clearItems();
        if (favouriteMatches != null) {
            adapter.addDestinations(favouriteMatches);
        }
        adapter.addDestinations(destinations);
        adapter.notifyDataSetChanged();
    }
    
    
    /**
     * Runs on the list's queue. The footer stays when a paused search has cached results or a
     * complete search has more pages, and is removed otherwise.
     */
    private void scheduleFooterUpdate(final AsyncSearchManager searchManager) {
        listView.post(new Runnable() {
            @Override
            public final void run() {
                if ((searchManager.isPaused() && searchManager.hasMoreCached())
                        || (searchManager.isComplete() && searchManager.hasMorePages())) {
                    // Adding is skipped when a footer already exists, so the footer is never added
                    // twice.
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footerView);
                        adapter = null;
                    }
                } else {
                    listView.removeFooterView(footerView);
                }
                updateAdapter(destinationList);
                // Read by onEvent's 300 ms throttle; this is where that throttle clock is reset.
                lastDeliveryTime = System.currentTimeMillis();
            }
        });
    }
    
    /**
     * A null list only logs a warning. The entries include relevance only when the list reports
     * it, and the spinner listener uses the resulting count of 2 or 3 to map positions.
     */
    private void setSortAdapter(final DestinationList list, boolean updateUI) {
        if (list == null) {
            App.logger.warn("DestinationList is null in setSortByAdapter");
            return;
        }
        
        Runnable action = new Runnable() {
            @Override
            public final void run() {
                String[] items = getResources().getStringArray(
                        list.hasRelevance() ? 
                        R.array.destination_select_sort_include_relevance :
                        R.array.destination_select_sort);
                
                ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(
                        DestinationSelectActivity.this,
                        android.R.layout.simple_spinner_dropdown_item,
                        items);
                sortAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
                sortSpinner.setAdapter(sortAdapter);
            }
        };
        
        // true posts the change to the spinner's queue, which onEvent uses; false applies it
        // immediately, as the restore path in onCreate needs.
        if (updateUI) {
            sortSpinner.post(action);
        } else {
            action.run();
        }
    }
    
    private void showMessageDialog(final String message, final boolean closeOnOk) {
        // Posted to the list view so the popup is built on its queue; closeOnOk decides whether OK
        // also finishes this screen.
        listView.post(new MessageDialogTask(this, message, closeOnOk));
    }
    
    @Override
    public final void onEvent(ConsumeRequest task, int responseCode, Object object) {
        if (object instanceof AsyncSearchManager) {
            AsyncSearchManager searchManager = (AsyncSearchManager) object;
            // Partial results are throttled. Example: with lastDeliveryTime 1000, an incomplete
            // update at 1200 is dropped and one at 1350 is processed. A complete search is always
            // processed.
            if (searchManager.isComplete() || System.currentTimeMillis() > lastDeliveryTime + 300) {
                destinationList = searchManager.getResults();
                String message = destinationList.message;
                int count = destinationList.getCount();
                
                if (message != null) {
                    Destination destination = searchManager.getCenter();
                    String dest = destination != null ? destination.getName() : getString(R.string.BUTTON_NEARBY_ME);
                    // The first "#destName" in the message becomes the search center's name, or
                    // the nearby-me label when there is no center.
                    message = Util.replaceFirst(message, "#destName", dest);
                    // An empty result also removes the latest search history entry, and its popup
                    // closes the screen on OK.
                    if (count == 0) {
                        try {
                            SearchHistory.instance.removeLatest();
                        } catch (Exception e) {
                            Log.i("DesetinationSelectActivity", "Failed to remove latest", e);
                        }
                    }
                    showMessageDialog(message, count == 0);
                }
                
                if (searchManager.isComplete() || searchManager.isPaused()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The sort adapter is set once, and only if at least one result has a type
                    // other than 11.
                    if (sortSpinner.getAdapter() == null) {
                        for (int i=0, size = destinationList.getCount(); i<size; i++) {
                            if (destinationList.get(i).type != 11) {
                                setSortAdapter(destinationList, true);
                                break;
                            }
                        }
                    }
                }
                
                // Non-empty results commit the pending caches and redraw through
                // scheduleFooterUpdate. An empty result with no message clears any leftover popup.
                if (count > 0) {
                    releaseCachesToAdd();
                    scheduleFooterUpdate(searchManager);
                } else if (message == null && alertDialog != null) {
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = null;
                }
            }
            
        } else if (object instanceof YwpResponse) {

            final YwpResponse ywpResponse = (YwpResponse) object;
            String message = null;
            
            dismissProgress();
            
            int count = ywpResponse.getCount();
            
            // The response's result type is set to that of its first entry whenever they differ.
            if (count > 0 && ywpResponse.get(0).type != ywpResponse.resultType) {
                // Align the response type with its first entry
                ywpResponse.resultType = ywpResponse.get(0).type;
            }
            
            // Count 0 without sub-results shows a mode-specific message and closes the screen on
            // OK, with an empty message for other modes. A negative count shows nothing.
            if (count <= 0 && ywpResponse.subResults == null) {
                if (count == 0) {
                    switch (getMode()) {
                    case 4:
                        message = getString(R.string.INFO_YWP_NO_COMPANY_FOUND);
                        break;
                    case 6:
                        message = getString(R.string.INFO_YWP_NO_PERSON_FOUND);
                        break;
                    default:
                        message = "";
                    }
                    showMessageDialog(message, true);
                }
                
            } else {
                releaseCachesToAdd();
                destinationList = ywpResponse;
                setSortAdapter(ywpResponse, true);
                
                listView.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Sub-results are shown through a new adapter set directly on the list;
                        // the adapter field is left unchanged.
                        if (ywpResponse.subResults != null) {
                            DestinationListAdapter<Destination> subResultsAdapter = new DestinationListAdapter<Destination>(DestinationSelectActivity.this, R.layout.composite_list_item_two_row_with_dist);
                            subResultsAdapter.addDestinations(ywpResponse.subResults);
                            listView.setAdapter(subResultsAdapter);
                        } else {
                            updateAdapter(ywpResponse);
                        }
                    }
                });
                
                // Posted after the response's own sort adapter, so the parent list's entries are
                // the ones the spinner ends up with.
                if (ywpResponse.parentList != null) {
                    // Apply the sort adapter of the parent list
                    setSortAdapter(ywpResponse.parentList, true);
                }
            }
            
        } else if (object instanceof GeoPosition) {
            GeoPosition geoPosition = (GeoPosition) object;
            
            dismissProgress();
            releaseCachesToAdd();
            // A position lookup skips the list and opens the info screen for a destination of type
            // 3 at that position.
            openDestinationInfo(new Destination((byte) 3,
                    getString(R.string.GENERAL_MAP_POSITION), null, geoPosition));
            
        } else {
            
            DestinationList destinationList = null;
            
            switch (getMode()) {
            case 7:              
            default:
                // An Object[] is accepted only in mode 5, where its first element is the list; a
                // DestinationList is taken as it is.
                if (object instanceof Object[]) {
                    if (getMode() == 5) {
                        Object[] objects = (Object[]) object;
                        destinationList = (DestinationList) objects[0];
                    }
                } else if (object instanceof DestinationList) {
                    destinationList = (DestinationList) object;
                }
            }
            
            if (destinationList != null) {
                if (destinationList != null) {
                    String message = null;

                    dismissProgress();
                    
                    switch (getMode()) {
                    case 5:
                    case 7:
                        // A non-zero excessCount asks the user to refine the search without
                        // closing the screen. Otherwise any list message is shown and closes the
                        // screen only when the list is empty.
                        if (destinationList.excessCount != 0) {
                            message = getString(R.string.INFO_PLEASE_REFINE_YOUR_SEARCH);
                            showMessageDialog(message, false);
                        } else if (destinationList.message != null) {
                            message = destinationList.message;
                            showMessageDialog(message, destinationList.getCount() == 0);
                        }
                        if (destinationList.getCount() > 0) {
                            // We got at least one destination, release caches
                            releaseCachesToAdd();
                            
                            Address address = destinationList.get(0).address;
                            // The first result's country and city set the map area, but only when
                            // it has an address with a city.
                            if (address != null && address.getCity() != null) {
                                MapHelper.setArea(address.getCountry(), address.getCity());
                            }
                            
                            // A final copy is needed so the posted runnable can capture the list.
                            final DestinationList finalDestinationList = destinationList;
                            this.destinationList = destinationList;
                            setSortAdapter(destinationList, true);
                            listView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    updateAdapter(finalDestinationList);
                                }
                            });
                        }
                        break;
                    default:
                        // Other modes reaching this point are only logged.
                        App.logger.error("DestinationSelectActivity.deliverData, Not implemented", new Exception());
                    }
                }
            } else {
                App.logger.warn("DestinationSelectActivity.deliverData, Unknown data type: " + object.getClass());
            }
        }
    }
    
    private void releaseCachesToAdd() {
        // Takes the caches out of the intent, so they are committed at most once. Settings are
        // saved once after the loop, and only when caches were present.
        Parcelable[] parcelables = takeCachesFromIntent(true);
        
        if (parcelables != null) {
            for (int i=0; i<parcelables.length; i++) {
                AddCacheContainer cache = (AddCacheContainer) parcelables[i];
                // Null entries in the array are skipped.
                if (cache != null) {
                    cache.commit();
                }
            }
            ClientSession.getInstance().saveSettings();                
        }
    }
    
    // ***************************************************************************
    // Progress dialog methods
    // ***************************************************************************

    /**
     * Shows a progress dialog with the specified texts. 
     * 
     * @param title The text that we want to show in the dialog's title bar
     * @param message The text that we want to show in the dialog's message area
     * @param task If provided we will call abort() on this task when the dialog is cancelled by the user 
     */
    private void showProgress(String title, String message, final ConsumeRequest task) {
        // Used for one-shot requests: cancelling stops the task, clears the field and closes the
        // screen.
        progressDialog = showProgressDialog(this, title, message, false, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (task != null) {
                            task.cancel();
                        }
                        progressDialog = null;
                        finish();
                    }
                });
    }
    
    /**
     * Shows the search progress dialog.
     * 
     * @param searchManager The search whose progress is shown; cancelling the dialog pauses it.
     */
    private void showSearchProgress(final AsyncSearchManager searchManager) {
        // Unlike showProgress, cancelling never closes the screen; a running search is paused and
        // the results found so far stay, with a load-more footer when there is more.
        progressDialog = createProgressDialog(
                getString(R.string.PROGRESSPOPUP_SEARCHING),
                searchManager.getDescription());
        
        progressDialog.setCancelable(true);
        
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Already complete or paused searches are left alone, so cancelling twice does not
                // pause twice.
                if (!searchManager.isComplete() && !searchManager.isPaused()) {
                    // Pause the search and keep the results loaded so far
                    searchManager.pause();
                    scheduleFooterUpdate(searchManager);
                }
            }
        });
        
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.BUTTON_CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The Cancel button behaves the same as cancelling the dialog.
                        if (!searchManager.isComplete() && !searchManager.isPaused()) {
                            // Pause the search and keep the results loaded so far
                            searchManager.pause();
                            scheduleFooterUpdate(searchManager);
                        }
                    }
                });
        
        progressDialog.show();
    }
    
    private void dismissProgress() {
        // Safe to call repeatedly: the null check and reset make extra calls do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    // ***************************************************************************
    // Map/list view methods
    // ***************************************************************************
    
    /** Method invoked by onClick from layout file. Shows the list view. */
    public void onClickList(View v) {
        // Does nothing when the list is already showing; otherwise it pauses the map and restores
        // the header, the shadow and the add button.
        if (showingMap) {
            viewSwitcher.showPrevious();
            if (mapController != null) {
                mapController.pause();
            }
            setHeaderVisible(true);
            findViewById(R.id.bottombarshadow).setVisibility(View.VISIBLE);
            showAddButton = true; // show add button in list view
            setAddButtonVisible(true);
            showingMap = false;
        }
    }
    
    /** Method invoked by onClick from layout file. Shows the map view. */
    public void onClickMap(@SuppressWarnings("unused") View ignored) {
        if (!showingMap) {
            // Created once and reused; the current list is passed on each switch, so the map
            // reflects the latest results.
            if (mapController == null) {
                mapController = MapController.create(this, viewSwitcher, false);
            }
            mapController.showDestinations(destinationList);
            viewSwitcher.showNext();
            setHeaderVisible(false);
            findViewById(R.id.bottombarshadow).setVisibility(View.GONE);
            showAddButton = false; // hide add button in map view
            setAddButtonVisible(false);
            showingMap = true;
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Keeps the map center across a configuration change, or null before any map exists;
        // onResume reads it back.
        return mapController == null ? null : mapController.getMapView().getCenter();
    }
    
    // ***************************************************************************
    // Implement LocationCallback
    // ***************************************************************************
    
    @Override
    public final Activity getActivity() {
        return this;
    }
    
    @Override
    public final void hideAds() {
        // Swaps the ad space for frameLayout1 on the UI thread; showAds reverses the swap.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                findViewById(R.id.clientAdSpace).setVisibility(View.GONE);
                findViewById(R.id.frameLayout1).setVisibility(View.VISIBLE);
            }
        });
    }
    
    @Override
    public final void showAds() {
        // Reverses hideAds on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                findViewById(R.id.frameLayout1).setVisibility(View.GONE);
                findViewById(R.id.clientAdSpace).setVisibility(View.VISIBLE);
            }
        });
    }

}
