/*
 * Shows a map drawn by MapController on a GLSurfaceViewTouch, and picks what to show from the
 * launching intent or from saved state. A VIEW intent's URI is parsed into coordinates, which
 * either start a route calculation or center the map; failing that, it is turned into a search
 * query. Any other launch reads integer keys from the bundle or extras and looks them up in
 * DestinationIdMap to show a destination, traffic item, detour, route or the alternative-route
 * overview panel. onSaveInstanceState writes those keys back, so a recreated activity takes the
 * same path. onStart/onStop, onResume/onPause and the overview's broadcast receiver set up and
 * tear down the location callback, GL view, map controller, event dispatcher and receiver in
 * matching pairs.
 */
package se.pridatra.android.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.actionbar.ActionBarHelperCompat;
import se.pridatra.android.client.actionbar.ActionBarHelperHideable;
import se.pridatra.android.client.actionbar.ActionBarHelperNative;
import se.pridatra.android.client.ads.AdSpace;
import se.pridatra.android.client.location.LocationCallback;
import se.pridatra.android.client.location.LocationUpdater;
import se.pridatra.android.client.billing.googleplay.ConsumerHelper;
import se.pridatra.android.client.debug.DebugSettings;
import se.pridatra.android.client.opengl.GLSurfaceViewTouch;
import se.pridatra.android.client.opengl.MapController;
import se.pridatra.android.client.opengl.MapStateListener;
import se.pridatra.android.client.reports.ReportManager;
import se.pridatra.android.client.util.DestinationIdMap;
import se.pridatra.android.client.util.IntentUtil;
import se.pridatra.android.client.util.TypedResult;
import se.pridatra.android.client.util.config.DeviceConfig;
import se.pridatra.android.client.view.MapScreen;
import se.pridatra.android.client.widget.AutoResizeTextView;
import se.pridatra.android.client.widget.EllipsisListener;
import se.pridatra.android.client.widget.EllipsisTextView;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.android.poi.data.PoiConfig;
import se.pridatra.android.poi.data.PoiLoader;
import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.ClientSession;
import se.pridatra.guidance.model.Address;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.route.Route;
import se.pridatra.guidance.model.traffic.DetourInfo;
import se.pridatra.guidance.model.edit.FavouriteEditTask;
import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.guidance.service.DestinationListener;
import se.pridatra.util.Util;

public class ShowMapActivity extends BaseActivity implements DestinationListener, LocationCallback,
        MapScreen, MapStateListener {

    /**
     * Created in onCreate only if still null, then handed to glView and set as this screen's
     * listener on every onResume; onSaveInstanceState and onRetainCustomNonConfigurationInstance
     * read its center.
     */
    public MapController mapController;

    private GLSurfaceViewTouch glView;

    private AdView adView;

    ImageButton addButton;

    Button zoomInButton, zoomOutButton;

    private FrameLayout adContainer;

    private RadioButton radioButton1;

    private static int defaultIndex = -1;

    /**
     * Built in onCreate around this activity's handler. onResume starts it only outside the
     * overview and without a license, and onPause stops it.
     */
    LocationUpdater eventDispatcher;

    private static final String TAG = "ShowMapActivity";

    /**
     * Action the overview panel's receiver listens for; onCreate posts it once itself when no
     * traffic result has to be awaited.
     */
    public static String trafficUpdateAction = "BROADCAST_ALTERNATIVE_ROUTE_TRAFFIC_UPDATE";

    ArrayList<String> items = new ArrayList<String>();
    /**
     * -1 matches no Configuration orientation constant, so the first onConfigurationChanged always
     * counts as a change.
     */
    private int orientation = -1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;

        // Config changes that keep the orientation, such as keyboard changes, skip the relayout.
        if (newOrientation != orientation) {
            orientation = newOrientation;
            if (mapController != null) {
                mapController.invalidateLayout(false);
            }
            // The layout listener removes itself after one pass, so it has to be installed again
            // for the new orientation.
            setupLayoutListener();
        }
    }

    /**
     * Enables the zoom buttons according to the current zoom level.
     */
    private boolean updateZoomButtons() {
        boolean bothEnabled = false;
        // With min 0 and max 10, level 10 disables zoom-in, level 0 disables zoom-out, and level 5
        // enables both and returns true.
        if (mapController.getZoomLevel() >= mapController.maxZoomLevel) {
            zoomInButton.setEnabled(false);
        } else if (mapController.getZoomLevel() <= mapController.minZoomLevel) {
            zoomOutButton.setEnabled(false);
        } else {
            zoomOutButton.setEnabled(true);
            zoomInButton.setEnabled(true);
            bothEnabled = true;
        }
        return bothEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // If the requirement check fails, onCreate stops here, and no views, controller or
        // dispatcher are set up.
        if (!checkRequirements(true))
            return;

        if (actionBarHelper instanceof ActionBarHelperNative)
            getActionBar().setDisplayShowTitleEnabled(false);

        // Sends the user to the home screen, but this activity still goes on to build its map.
        if (getIntent().getBooleanExtra("GoToLauncher", false)) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);

        }

        // Billing setup runs again only when it is not skipped and the helper reports its last
        // setup as stale.
        if ( !se.pridatra.android.client.Application.skipBillingSetup && ConsumerHelper.isSetupStale()){
            new ConsumerHelper(this, null).startSetup();
        }

        // Build fingerprints starting with "generic", as emulator images commonly report, skip map
        // initialization.
        if (!Build.FINGERPRINT.startsWith("generic")) {
            Application.initMaps(this);
        }

        Intent mIntent = getIntent();
        if (mIntent != null) {
            mIntent.getBooleanExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", false);
        }

        // requestWindowFeature must come before setContentView, which is why this check precedes
        // the layout call below.
        if (!DeviceConfig.keepTitleBar && getIntent().getBooleanExtra("showAlternativeRouteOverview", false)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        super.setContentView(R.layout.activity_show_map);

        if (actionBarHelper instanceof ActionBarHelperNative) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
            if (DeviceConfig.homeButtonEnabled) {
                getActionBar().setHomeButtonEnabled(true);
            }
            View home = findViewById(android.R.id.home);

            // The home icon shows the reports variant while ReportManager holds at least one
            // report.
            if (ReportManager.getInstance(this).getReportCount() > 0) {
                ((ImageView) home).setImageResource(R.drawable.menu_reports_actionbar);
            } else {
                ((ImageView) home).setImageResource(R.drawable.menu_actionbar);
            }

        }

        initScreen(getClass().getSimpleName(), -1);


        // A controller kept from an earlier create is reused rather than replaced.
        if (mapController == null)
            mapController = new MapController(this);
        glView = (GLSurfaceViewTouch) findViewById(R.id.navigation_view);

        // Keeps the display from sleeping while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final View noteLabel = findViewById(R.id.map_note_label);
        // The popup view given here is what hideRouteList and setListIcon later get back through
        // getPopupView.
        mapController.setPopupView((MapPopupView) noteLabel);

        zoomInButton = (Button) findViewById(R.id.zoom_in_button);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {

                mapController.zoomIn();
                // The buttons are recomputed after each zoom step, so a button turns off once a
                // limit is reached.
                updateZoomButtons();

            }

        });

        zoomOutButton = (Button) findViewById(R.id.zoom_out_button);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {

                mapController.zoomOut();
                updateZoomButtons();

            }

        });


        Button mapButton = (Button) findViewById(R.id.map_layer_button);
        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {

                startActivity(new Intent(ShowMapActivity.this, SettingsMapActivity.class));
            }
        });

        RelativeLayout rlMapLayers = (RelativeLayout) findViewById(R.id.mapButtonsLayout);

        if (rlMapLayers != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlMapLayers.getLayoutParams();
            // Only the bottom margin is changed, to zero; the left, top and right margins are
            // kept.
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, 0);
        }


        Button myPositionButton = (Button) findViewById(R.id.myposition_button);
        myPositionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                mapController.centerOnMyPosition(true);
            }
        });

        addButton = (ImageButton) findViewById(R.id.main_addIbtn);


        // The click handler reads eventDispatcher when clicked, by which time the assignment a few
        // lines below has run.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventDispatcher.send((short) 2403, null);
            }
        });

        eventDispatcher = new LocationUpdater(handler);


        // Initialize banner ad if enabled
        adContainer = (FrameLayout) findViewById(R.id.clientAdSpace);
        // The banner is created only for an enabled ad space; onStart hides the container again
        // for licensed users.
        if (AdSpace.MAP_TOP_BANNER_AD_SPACE.isEnabled()) {
            // Create a AdMob banner
            adView = new AdView(this);
            adView.setAdUnitId(AdSpace.MAP_TOP_BANNER_AD_SPACE.getAdUnitId());
            adView.setAdSize(AdSize.BANNER);
            adContainer.addView(adView);
        }



        mapController.setMapMode(0, false);

        // A URL passed in this extra is opened with a separate VIEW intent before the map content
        // is chosen.
        if (getIntent().getStringExtra("blackberry_url") != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("blackberry_url"))));
        }


        // Parse intent data
        Intent intent = getIntent();
        // VIEW intents are handled only through URI parsing; every other launch uses the bundle
        // keys below.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            handleIntent(getIntent());

        } else {

            // Without saved state the launch extras are read as if they were one, so callers use
            // the same keys that onSaveInstanceState writes.
            if (savedInstanceState == null)
                savedInstanceState = getIntent().getExtras();
            Destination destination = null;
            if (savedInstanceState != null) {
                // -1 marks a missing key; otherwise the int is a DestinationIdMap key for the
                // object to show.
                int destinationKey = savedInstanceState.getInt("Destination", -1);
                if (destinationKey != -1)
                    destination = (Destination) DestinationIdMap.get(destinationKey);
            }

            // The else-if chain picks one view in priority order. For example, a bundle with both
            // a Destination key and showRoute shows only the destination.
            if (destination != null) {
                if (destination.type != 4) {
                    mapController.showDestination(destination);
                } else {
                    mapController.showCurrentPosition(destination);
                }
            }
            else if (savedInstanceState != null && savedInstanceState.getInt("trafficMessage", -1) != -1) {
                FavouriteEditTask task = (FavouriteEditTask) DestinationIdMap.get(savedInstanceState.getInt("trafficMessage"));
                // While navigating with a route, the traffic item is shown on that route's data at
                // the item's position; otherwise the message is shown alone.
                if (AppContext.getInstance().guidance.isNavigating() && AppContext.getInstance().guidance.getRoute() != null) {
                    mapController.showTrafficOnRoute(AppContext.getInstance().guidance.getRoute().getRouteData(), task.getPosition());
                } else
                    mapController.showTrafficMessage(task);
            } else if (savedInstanceState != null && savedInstanceState.getInt("detourInfo", -1) != -1) {
                DetourInfo detour = (DetourInfo) DestinationIdMap.get(savedInstanceState.getInt("detourInfo"));
                mapController.showDetour(detour);
            } else if (savedInstanceState != null && savedInstanceState.getBoolean("showRoute", false)) {
                mapController.setAutoZoom(false);
                mapController.showRoute();
            }
            else if (savedInstanceState != null && savedInstanceState.getBoolean("showAlternativeRouteOverview", false)) {


                // The overview needs a route. Without one the activity finishes, and the return
                // also skips the centerPosition and bottom bar handling below.
                if (AppContext.getInstance().guidance.getRoute() == null) {
                    finish();
                    return;
                }
                if (actionBarHelper instanceof ActionBarHelperHideable)
                    getActionBar().hide();

                mapController.enterOverviewMode();

                LinearLayout alternativeRoutesView = (LinearLayout) findViewById(R.id.alternativeRoutesView);
                alternativeRoutesView.setVisibility(View.VISIBLE);

                // Update metrics
                TextView loadingText = (TextView) alternativeRoutesView.findViewById(R.id.loadingText);
                AutoResizeTextView metrics = (AutoResizeTextView) alternativeRoutesView.findViewById(R.id.routeTimeLength);
                TextView via = (TextView) alternativeRoutesView.findViewById(R.id.routeVia);
                ImageView routeButton = (ImageView) alternativeRoutesView.findViewById(R.id.routeButton);
                // These first metrics use formatDistance; the receiver later rewrites them with
                // formatDistanceFull and hides the loading text shown here.
                String distance = Util.formatDistance(AppContext.getInstance().guidance.getDistance(), false);
                String duration = Util.formatElapsed(AppContext.getInstance().guidance.getDuration());
                loadingText.setText(getString(R.string.GENERAL_LOADING) + "...");
                loadingText.setVisibility(View.VISIBLE);


                String viaString = "";
                Route route = AppContext.getInstance().guidance.getRoute();
                if (route != null)
                    viaString = route.via;

                metrics.setText(Html.fromHtml("<b>" + duration + "</b>" + " (" + distance + ")"));
                via.setText(viaString);

                // When no traffic result needs to be awaited, the panel's own update broadcast is
                // posted. The post runs after onCreate returns, by which time onResume has
                // registered the receiver. Otherwise "Loading..." stays until something else sends
                // trafficUpdateAction.
                if (AppContext.getInstance().guidance.isOfflineRoute() || !ClientSession.getInstance().isTrafficEnabled() || (AppContext.getInstance().guidance.getRoute().getRouteData() != null)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendBroadcast(new Intent(trafficUpdateAction));
                        }
                    });
                }

                routeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Route route = AppContext.getInstance().guidance.getRoute();
                        // Picking the panel's button selects alternative 0 and replaces this
                        // screen with GuidanceActivity.
                        route.selectAlternative(0);

                        startActivity(new Intent(ShowMapActivity.this, GuidanceActivity.class));
                        finish();

                    }
                });

                // Update margins
                LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
                LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
                TextView mapCopyrightText = (TextView) findViewById(R.id.mapCopyrightText);

                Resources res = getResources();
                float padding = 9;
                // 9dp is converted to pixels and added to the bottom view height. At density 2.0
                // that gives 18px, and with a 60px bottom view height extraPadding is 78.
                padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, res.getDisplayMetrics());
                int extraPadding = (int) (padding + res.getDimension(R.dimen.alternative_routes_bottom_view_height));

                linearLayout1.setPadding(linearLayout1.getPaddingLeft(), linearLayout1.getPaddingTop(), linearLayout1.getPaddingRight(), extraPadding);
                linearLayout2.setPadding(linearLayout2.getPaddingLeft(), linearLayout2.getPaddingTop(), linearLayout2.getPaddingRight(), extraPadding);
                mapCopyrightText.setPadding(mapCopyrightText.getPaddingLeft(), mapCopyrightText.getPaddingTop(), mapCopyrightText.getPaddingRight(), extraPadding);

                mapController.showRoute();

            } else if ((GeoPosition) getLastCustomNonConfigurationInstance() != null) {
                // The center kept by onRetainCustomNonConfigurationInstance is used only when none
                // of the keys above matched, as after a configuration change.
                GeoPosition pos = (GeoPosition) getLastCustomNonConfigurationInstance();
                mapController.setCenter(pos);
                mapController.refresh();
            }

            // This check runs apart from the chain above, so a saved center re-centers the map
            // even after a destination or route has been shown.
            if (savedInstanceState != null && savedInstanceState.getInt("centerPosition", -1) != -1) {
                int key = savedInstanceState.getInt("centerPosition");
                Object keyObject = DestinationIdMap.get(key);
                 // Only a GeoPosition is applied; a value of another type or a missing key is only
                 // logged.
                 if (keyObject instanceof GeoPosition) {
                    GeoPosition position = (GeoPosition) keyObject;
                    mapController.setCenter(position);
                    mapController.refresh();
                    if (DebugSettings.logEnabled) Log.d(TAG, "Found center position " + keyObject);
                }  else if (keyObject != null) {
                    Log.w(TAG, "Did not get a Position as centerPosition " + keyObject.getClass().getCanonicalName());
                } else {
                    Log.w(TAG, "No centerPosition found for key" + key);
                }
            }

            // The bottom bar appears only when showBottomBar is true; hideBottomBar writes it as
            // false.
            if (savedInstanceState != null && savedInstanceState.getBoolean("showBottomBar", false)) {
                this.findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
                radioButton1 = (RadioButton) this.findViewById(R.id.bottom_bar).findViewById(R.id.radio1);

                this.findViewById(R.id.bottom_bar).findViewById(R.id.radio1).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)  {
                    }

                });

                this.findViewById(R.id.bottom_bar).findViewById(R.id.radio2).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)  {
                    }

                });
            }

            // Check again for the search intent
            if (intent != null && intent.getBooleanExtra("showOLS", false)) {
                // onPause resets showOLS in the intent, so a later create from the same intent
                // does not open the search again.
                onSearchRequested();
            }
        }
    }

    /**
     * Takes the scheme-specific part, drops a leading "q=" or else three characters, then reads
     * "lat,lon". Given "q=59.124282,18.32327&mode=w", the longitude "18.32327&mode=w" is cut at
     * "&" to 18.32327. It returns null when a number does not parse or both values are 0.
     */
    private float[] parseGeoUri(Uri intentData)
    {

        float[] ll = null;
        // Format: google.navigation:q=59.124282,18.32327&mode=w
        String navData = intentData.getSchemeSpecificPart();
        String dest;
        if (navData.startsWith("q=")) {
            dest = navData.substring(2);
        } else {
            dest = navData.substring(3);
        }

        if (dest != null && dest.contains(",")) {
            String[] split = dest.split(",");
            if (split.length >= 2) {
                String sLat = split[0];
                String sLong = split[1];
                if (sLong.contains("&")) {
                    sLong = sLong.substring(0, sLong.indexOf("&"));

                }

                try {
                    float lat = Float.valueOf(sLat.trim());
                    float lon = Float.valueOf(sLong.trim());
                    float[] coordinates = {lat, lon};
                    // (0,0) is rejected, leaving ll null so handleIntent tries its fallbacks.
                    if (isValidPosition(lat, lon)) {
                        ll = coordinates;
                    }
                } catch (NumberFormatException nfe) {
                    Log.d(TAG, "Position could not be formated");
                    return null;

                }
            }
        }
        return ll;

    }

    /**
     * For an http URI on the maps host it reads "lat,lon" from the daddr parameter. For any other
     * URI it reads the scheme-specific part, so "geo:59.3,18.0?q=x" gives "59.3,18.0" once split
     * at "?" and ",". It returns null when parsing fails or the point is (0,0).
     */
    private float[] parseMapsUri(Uri intentData)
    {
        float[] ll = null;
        if (intentData.getScheme().equals("http") && intentData.getHost().equals("maps.google.com")) {
            String dest = intentData.getQueryParameter("daddr");
            if (dest != null && dest.contains(",")) {
                String[] split = dest.split(",");

                String sLat = split[0];
                String sLong = split[1];
                try {
                    float lat = Float.valueOf(sLat.trim());
                    float lon = Float.valueOf(sLong.trim());
                    float[] coordinates = {lat, lon};
                    if (isValidPosition(lat, lon)) {
                        ll = coordinates;
                    }

                } catch (NumberFormatException nfe) {
                    Log.d(TAG, "Position could not be formated");
                    return null;

                }
            }
        } else { // is a geo or google navigation data uri
            String data = intentData.getSchemeSpecificPart();

            if (data != null && data.contains(",")) {

                // "?" is a regex metacharacter, so it is escaped for split.
                String[] dataSplit = data.split("\\?");
                String[] split = dataSplit[0].split(",");
                // A part holding one value before the comma cannot give both coordinates.
                if (split.length < 2) {
                    return null;
                }
                String sLat = split[0];
                String sLong = split[1];
                if (DebugSettings.logEnabled) Log.d(TAG, "Try to parse: " + sLat + " , " + sLong);
                try {
                    float lat = Float.valueOf(sLat.trim());
                    float lon = Float.valueOf(sLong.trim());

                    if (isValidPosition(lat, lon)) {
                        float[] coordinates = {lat, lon};
                        ll = coordinates;
                    }
                } catch (NumberFormatException nfe) {
                    Log.d(TAG, "Position could not be formated");
                    return null;

                }
            }

        }
        return ll;
    }

    /**
     * Handles a VIEW intent in three ways. A navigation-scheme URI with coordinates starts a route
     * calculation, other coordinates center the map on a destination marker, and a URI with no
     * coordinates becomes a search query.
     */
    private void handleIntent(Intent intent) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Intent Data", intent.getDataString());
        Set<String> categories = intent.getCategories();
        StringBuilder categoryList = new StringBuilder();
        if (categories != null) {
            for (String category : categories)
                categoryList.append(category).append(",");
        }
        params.put("Intent Categories", categoryList.toString());

        if (DebugSettings.logEnabled) Log.d(TAG, "Map intent data received:" + intent.getDataString());

        // The scheme is compared case-insensitively, so "Google.Navigation" also counts.
        boolean googleNavigationSelected = intent.getScheme() != null && intent.getScheme().equalsIgnoreCase("google.navigation");
        GeoPosition position = null;
        Uri intentUri = intent.getData();
        float[] ll = null;
        if ((googleNavigationSelected && intentUri != null)) {
            ll = parseGeoUri(intentUri);
        } else if (intentUri != null) {
            ll = parseMapsUri(intentUri);
        }

        // When the parsers give nothing, the map-view center parameter "ll" is tried instead.
        if (ll == null && intentUri != null) {
            String centerPosition = null;
            try {
                // android.net.Uri throws UnsupportedOperationException for query lookups on opaque
                // URIs such as geo: ones, which is caught here.
                centerPosition = intentUri.getQueryParameter("ll");
            } catch (UnsupportedOperationException e) {
                Log.e(TAG, "Failed to parse intent URI " + intentUri);
            }
            // "ll=lat,lon" (center of requested map view.)
            if (centerPosition != null && centerPosition.contains(",")) {
                String[] latLon = centerPosition.split(",");
                if (latLon != null && latLon.length >= 2) {
                    try {
                        ll = new float[] {Float.parseFloat(latLon[0]), Float.parseFloat(latLon[1])};
                    } catch (NumberFormatException nfe) {
                        Log.d(TAG, "Position could not be formated");
                    }
                }
            }
        }
        if (ll != null && googleNavigationSelected) {
            // Calculate a route to the received position
            GeoPosition pos = new GeoPosition(ll[0], ll[1]);
            String name = null;
            if (intent.getData() != null && intent.getData().isHierarchical())
                name = intent.getData().getQueryParameter("q");
            if (DebugSettings.logEnabled) Log.d(TAG, "Driving to " + pos);
            // The name comes from the q parameter; a missing value or one of two characters or
            // fewer, such as "ab", gives the label "Received".
            Destination destination = new Destination((byte) 6, name == null || name.length() <= 2 ? "Received" : name, new Address(), pos);
            Vector<Destination> destinations = new Vector<Destination>();
            destinations.add(destination);
            selectedDestination = destination;

            // Route type 7 never considers traffic
            boolean considerTraffic = ClientSession.getInstance().isTrafficEnabled() && (ClientSession.getInstance().routeType != Route.ROUTE_TYPE_WALKING);
            // Routes to just the one received destination; the request is then handed to
            // showDetourDialog, which gets the outcome.
            ConsumeRequest request = AppContext.getInstance().guidance.calculateRoute(null, destinations,
                    ClientSession.getInstance().routeType, false, null,
                    considerTraffic, false, false, 0, false);

            GuidanceDelegate.getInstance().showDetourDialog(this, request);

        }
        else if (ll != null) {
            if (DebugSettings.logEnabled) Log.d(TAG, "Tries to center on position: " + ll[0] + " " + ll[1]);
            position = new GeoPosition(ll[0], ll[1]);
        } else if (intentUri != null) {
            // The retained center, if any, is shown as a marker while the search for the query
            // runs.
            position = (GeoPosition) getLastCustomNonConfigurationInstance();
            String q = null;
            try {
                // Opaque URIs make getQueryParameter throw; q then stays null and is taken from
                // the raw URI text below.
                if (intentUri.getScheme().equals("http") && intentUri.getHost().equals("maps.google.com")) {
                    q = intentUri.getQueryParameter("daddr");
                } else {
                    q = intentUri.getQueryParameter("q");
                }
            } catch (UnsupportedOperationException e) {
                // ignore
            }

            // try to parse uri
            if (q == null && googleNavigationSelected) {
                String query = intentUri.getSchemeSpecificPart();
                // replace removes every "q=", so "q=coffee" becomes "coffee".
                q = query != null ? query.replace("q=", "") : null;
            } else if (q == null) {
                String query = intentUri.getQuery();
                q = query != null ? query.replace("q=", "") : null;
            }
            try {
                if (q != null) {
                    // If triggerSearch throws, the same query is passed to startSearch instead.
                    this.triggerSearch(q, null);
                }

            } catch (java.lang.Exception e) {
                this.startSearch(q, false, null, false);
                Log.d(TAG, "Failed to start search ", e);
            }

        }
        if (position != null) {

            // Any position found above is shown as a destination labelled with the general
            // destination string, and following is switched off first.
            Destination target = new Destination((byte) 10, getString(R.string.GENERAL_DESTINATION), null, position);
            mapController.setFollowPosition(false);
            mapController.showDestination(target);

        }
    }

    /**
     * Only the exact point (0,0) is rejected; (0, 18.3) passes.
     */
    private static boolean isValidPosition(float lat, float lon) {
        return lat != 0 || lon != 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The static callback points at the latest started instance; onStop clears it only if it
        // still points here.
        LocationUpdater.callback = this;

        ClientSession.getInstance().hasLicense();
        // Licensed users lose the ad container and add button. The views are looked up again when
        // null, as after an onCreate that returned early.
        if (ClientSession.getInstance().hasLicense()) {
            if (adContainer == null)
                adContainer = (FrameLayout) findViewById(R.id.clientAdSpace);

            if (adContainer != null)
                adContainer.setVisibility(View.GONE);

            if (addButton == null)
                addButton = (ImageButton) findViewById(R.id.main_addIbtn);

            if (addButton != null)
                addButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart makes it the callback again.
        if (LocationUpdater.callback == this)
            LocationUpdater.callback = null;
        // Paired with the callback reset above: a stopped activity is detached from
        // GuidanceDelegate.
        GuidanceDelegate.getInstance().detachActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ClientSession.getInstance().hasLicense();
        // clear flag after pause
        getIntent().putExtra("showOLS", false);
        // Mirrors onResume: the GL view and controller are paused, and the dispatcher is stopped.
        if (glView != null)
            glView.onPause();

        if (mapController != null)
            mapController.pause();
        if (eventDispatcher != null) {
            eventDispatcher.stop();
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // That happens outside the overview.
        try {
            // Outside the overview the receiver was never registered, so the exception is expected
            // there.
            unregisterReceiver(alternativeRouteReceiver);
        } catch ( IllegalArgumentException iae) {}

    }

    private static boolean promptShown = false;

    @Override
    protected void onResume()
    {
        super.onResume();

        // The method returns before any resume work while restarting or when the requirement check
        // fails.
        if (restarting || !checkRequirements(true))
            return;

        ClientSession.getInstance().hasLicense();
        // The presentation prompt comes before the purchase suggestion. The static promptShown
        // lets the suggestion appear at most once per process.
        if (ClientSession.getInstance().showPresentationPrompt) {
            promptShown = true;
            ConsumeRequest.showPrompt(this, 1);
        } else if (!Application.purchaseSuggestionDisabled && !promptShown && !AppContext.getInstance().settings.suggestionDismissed) {
            promptShown = true;
            ConsumeRequest.showPrompt(this, 0);
        }

        // The failed-purchase prompt is shown again on each resume while its session flag stays
        // set.
        if (ClientSession.getInstance().showFailedPurchasePrompt) {
            ConsumeRequest.showPrompt(this, 2);
        }

        // The compat home icon is refreshed on each resume outside the overview, so it matches the
        // current report count.
        if (actionBarHelper instanceof ActionBarHelperCompat) {
            Intent intent = getIntent();
            if (!intent.getBooleanExtra("showAlternativeRouteOverview", false)) {
                View home = findViewById(R.id.actionbar_compat_home_item);
                home.setEnabled(true);
                if (ReportManager.getInstance(this).getReportCount() > 0) {
                    ((ImageButton) home).setImageResource(R.drawable.menu_reports_actionbar);
                } else {
                    ((ImageButton) home).setImageResource(R.drawable.menu_actionbar);
                }
            }
        }

        // Focus moves to the content view, and an AutoCompleteTextView that still holds it is
        // cleared.
        findViewById(android.R.id.content).requestFocus();

        View focusedView = getCurrentFocus();
        if (focusedView != null && focusedView instanceof AutoCompleteTextView) {
            focusedView.clearFocus();
        }

        // POI loading starts only when enabled, connected and not already started, with a progress
        // dialog while it runs.
        if (PoiConfig.isEnabled()) {
            if (se.pridatra.android.client.core.NetworkUtil.isConnected()) {
                boolean isStarted = PoiLoader.getInstance().isStarted();
                if (!isStarted) {
                    CharSequence title = getText(R.string.GENERAL_LOADING);
                    progressDialog = showProgressDialog(this, title, null);
                    PoiLoader.getInstance().start(handler);
                }
            }
        }

        inBackground = false;

        initAddButton(mapController, addButton);
        ConsumeRequest.lastResumeTime = System.currentTimeMillis();

        if (glView == null) {
            glView = (GLSurfaceViewTouch) findViewById(R.id.navigation_view);
        }

        // The controller and listener are bound before glView.onResume resumes drawing.
        mapController.setListener(this);
        glView.setMapController(mapController);

        glView.onResume();

        boolean alternativeRoutesOverviewShown = getIntent().getBooleanExtra("showAlternativeRouteOverview", false);
        if (alternativeRoutesOverviewShown) {
            // Registered on every resume, since onPause unregisters it.
            IntentFilter filter = new IntentFilter(trafficUpdateAction);
            // Registered on each resume of the overview, and undone in onPause.
            registerReceiver(alternativeRouteReceiver, filter);
            ((TextView) findViewById(R.id.routeMode)).setText(Route.getRouteTypeName(AppContext.getInstance().guidance.getRouteType()).toUpperCase());
            TextView considerTraffic = (TextView) findViewById(R.id.considerTraffic);
            if (ClientSession.getInstance().isTrafficEnabled()) {
                considerTraffic.setText(getResources().getString(R.string.NAVIGATIONSETTINGS_CONSIDER_TRAFFIC).toUpperCase());
                considerTraffic.setVisibility(View.VISIBLE);
            } else {
                considerTraffic.setVisibility(View.GONE);
            }
        }

        // frameLayout1 is hidden in the overview or with a license, and shown otherwise.
        if (alternativeRoutesOverviewShown || ClientSession.getInstance().hasLicense()) {
            if (findViewById(R.id.frameLayout1) != null) {
                ((FrameLayout) findViewById(R.id.frameLayout1)).setVisibility(View.GONE);
            }
        } else if (findViewById(R.id.frameLayout1) != null) {
            ((FrameLayout) findViewById(R.id.frameLayout1)).setVisibility(View.VISIBLE);
        }


        if (mapController != null)
            mapController.refresh();

        // The dispatcher runs only outside the overview and without a license, the same condition
        // onPause reverses by stopping it.
        if (!alternativeRoutesOverviewShown) {
            if (!ClientSession.getInstance().hasLicense() && eventDispatcher != null) {
                eventDispatcher.start();
            }
        }

        setupLayoutListener();
    }

    /**
     * Installs a one-shot global layout listener on the root view. On its first pass it removes
     * itself, and with a native action bar it sets frameLayout1's top margin to the standard side
     * margin. Errors are logged rather than thrown.
     */
    private void setupLayoutListener() {
        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout1);
        if (frameLayout != null) {
            final View rootView = frameLayout.getRootView();
            final ViewTreeObserver vto = rootView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        try {

                            Resources r = getResources();

                            int mainMargin = (int) r.getDimension(R.dimen.margin_side_standard);

                            int addMargin = 0;
                            // Removed right away, so later layout passes do not set the margin
                            // again.
                            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            if (actionBarHelper instanceof ActionBarHelperNative) {
                                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams();
                                mainMargin += addMargin;

                                p.topMargin = mainMargin;

                            }

                            boolean isLandscape = getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                            if (isLandscape) {
                                int width = Math.max(rootView.getWidth(), rootView.getHeight());
                            } else {
                                int width = Math.min(rootView.getWidth(), rootView.getHeight());
                            }

                            frameLayout.getWidth();

                        } catch (Exception e) {
                            Log.e(TAG, "Failed to do dynamic layout", e);
                        }
                    }

                });
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        ClientSession.getInstance().hasLicense();
        // The Throwable catch keeps a failure in GCMRegistrar.onDestroy from escaping onDestroy.
        if (se.pridatra.android.client.Application.gcmEnabled) {
            try {
                com.google.android.gcm.GCMRegistrar.onDestroy(this);
            } catch (Throwable t) {
                Log.w("HomeActivity", "Failed to unregister receiver.", t);
            }
        }

        if (mapController != null)
            mapController.queueTask(new Runnable() {

                @Override
                public void run() {
                }
            });

    }


    /**
     * Fills the overview panel once route data is ready. It hides the loading text, writes
     * duration, full distance and via text, and shows the traffic delay only for online routes
     * with traffic enabled.
     */
    private BroadcastReceiver alternativeRouteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LinearLayout alternativeRoutesView = (LinearLayout) findViewById(R.id.alternativeRoutesView);
            AutoResizeTextView metrics = (AutoResizeTextView) alternativeRoutesView.findViewById(R.id.routeTimeLength);
            TextView via = (TextView) alternativeRoutesView.findViewById(R.id.routeVia);
            final EllipsisTextView trafficDelay = (EllipsisTextView) alternativeRoutesView.findViewById(R.id.routeTrafficDelay);

            TextView loadingText = (TextView) alternativeRoutesView.findViewById(R.id.loadingText);
            loadingText.clearAnimation();
            loadingText.setVisibility(View.GONE);


            String distance = Util.formatDistanceFull(AppContext.getInstance().guidance.getDistance(), false, false, false);
            String duration = Util.formatElapsed(AppContext.getInstance().guidance.getDuration());

            String viaString = "";
            Route route = AppContext.getInstance().guidance.getRoute();
            if (route != null)
                viaString = route.via;

            metrics.setText(Html.fromHtml("<b>" + duration + "</b>" + " (" + distance + ")"));
            metrics.setVisibility(View.VISIBLE);
            via.setText(viaString);
            via.setVisibility(View.VISIBLE);

            // Show the traffic delay only if traffic is active
            if (!AppContext.getInstance().guidance.isOfflineRoute() && ClientSession.getInstance().isTrafficEnabled()) {
                int delay = AppContext.getInstance().guidance.getTrafficDelay();
                // A delay below 60 shows the no-delays text; 60 or more is formatted and inserted
                // into the delay resource.
                if (delay < 60) {
                    trafficDelay.setText(getResources().getString(R.string.TRAFFIC_NO_TRAFFIC_DELAYS));
                } else {
                    final String formattedDelay = Util.formatElapsed(delay);
                    trafficDelay.setText(Util.formatResource(859, formattedDelay));
                    trafficDelay.setEllipsisListener(new EllipsisListener() {

                        @Override
                        public void onEllipsisChanged(boolean isEllipsized) {
                            // Use the shorter label when the text does not fit
                            if (isEllipsized)
                                trafficDelay.setText(Util.formatResource(858, formattedDelay));
                        }
                    });
                }
                trafficDelay.setVisibility(View.VISIBLE);
            } else {
                trafficDelay.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Writes showBottomBar as false into the intent, which onCreate reads to decide whether to
     * show the bottom bar.
     */
    public static void hideBottomBar(Intent intent, boolean hide) {
        intent.putExtra("showBottomBar", false);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean val = true;

        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.map_menu, menu);

        }
        // The menu is shown only when the superclass also agrees.
        return super.onCreateOptionsMenu(menu) && val;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item != null) {
            CharSequence itemTitle = item.getTitle();
            if (itemTitle != null) {
                Map < String, String > params = new HashMap<String, String>();
                params.put("Item", itemTitle.toString());
            }

            switch (item.getItemId()) {

                case R.id.menu_favourites:
                    Intent intent = IntentUtil.createIntent(this, FavouritesActivity.class);
                    // CLEAR_TOP reuses an existing favourites activity in the task instead of
                    // stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 0);

                    result = true;
                    break;

                default:
                    result = super.onOptionsItemSelected(item);
                    break;

            }
        }

        return result;
    }

    public void onClickMap(View v) {
    }

    public void onClickItinerary(View v) {
    }

    public void onClickTurn(View v) {
    }

    /**
     * Hides the popup view set in onCreate, if the controller has one.
     */
    public final void hideRouteList() {
        if (mapController != null && mapController.getPopupView() != null) {
            mapController.getPopupView().setVisibility(View.GONE);
        }
    }

    /**
     * Needs the popup view from onCreate; it puts the icon into that view's listIcon image.
     */
    public final void setListIcon(Drawable icon) {
        ((ImageView) mapController.getPopupView().findViewById(R.id.listIcon)).setImageDrawable(icon);
    }

    @Override
    public void onBackPressed() {
        // A route that was calculated but never started stops guiding when the user confirms
        // leaving.
        final Route currentRoute = AppContext.getInstance().guidance != null ? AppContext.getInstance().guidance.getRoute() : null;

        // back pressed during guide
        if ((AppContext.getInstance().guidance != null) && ((AppContext.getInstance().guidance.isNavigating() || AppContext.getInstance().guidance.getRoute() != null))) {
            if (!getIntent().getBooleanExtra("doNotEndGuide", false)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the BUTTON2 choice acts: it stops guiding for a route that was
                        // never started and finishes. The other choice only closes the dialog.
                        if (which == DialogInterface.BUTTON2) {
                            if (currentRoute != null && !currentRoute.isStarted()) {
                                AppContext.getInstance().guidance.setGuiding(false);
                            }
                            ShowMapActivity.this.finish();
                        }
                    }
                };

                AlertDialog dialog = createDialog(null, getString(R.string.INFO_DO_YOU_WISH_TO_STOP_NAVIGATION), R.string.BUTTON_NO, listener, R.string.BUTTON_YES, listener);
                dialog.show();
                return;
            }
        }

        // With an AutoCompleteTextView focused, back first moves focus to the content view instead
        // of leaving.
        View focusedView = getCurrentFocus();
        if (focusedView != null && focusedView instanceof AutoCompleteTextView) {
            findViewById(android.R.id.content).requestFocus();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This center is what onCreate and handleIntent get back from
        // getLastCustomNonConfigurationInstance.
        return mapController.getCenter();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (DebugSettings.logEnabled) Log.d(TAG, "trying to save center position");
        if (mapController != null) {
            // Objects are stored in DestinationIdMap and only their int keys go in the bundle;
            // onCreate reads the same three keys back.
            savedInstanceState.putInt("centerPosition", DestinationIdMap.put(mapController.getCenter()));
            if (DebugSettings.logEnabled) Log.d(TAG, "center position saved " + mapController.getCenter());
            Destination destination = mapController.getDestination();

            if (destination != null) {
                savedInstanceState.putInt("Destination", DestinationIdMap.put(destination));
            }

            FavouriteEditTask trafficItem = mapController.getTrafficMessage();
            if (trafficItem != null) {
                savedInstanceState.putInt("trafficMessage", DestinationIdMap.put(trafficItem));
            }

        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * May be called off the UI thread. hideAds also posts to the UI thread itself.
     */
    @Override
    public final void onMapInitialized() {
        try {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Runs on the UI thread, so the views toggled in hideAds are touched there.
                    ShowMapActivity.this.hideAds();
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "Exception in mapIsInitialized", t);
        }
    }

    @Override
    public final void showAds() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The reverse of hideAds: the map frame is hidden and the ad space shown.
                findViewById(R.id.frameLayout1).setVisibility(View.GONE);
                findViewById(R.id.clientAdSpace).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    /**
     * Created while the activity is constructed, so it runs on the main thread. It is given to
     * LocationUpdater and PoiLoader and also used for posts and delayed messages here.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Swaps the ad space out for the map frame, the reverse of showAds.
     */
    @Override
    public final void hideAds() {
        runOnUiThread(new Runnable() {
            public void run() {
                // After the swap, an empty message is queued to handler with a 3000 ms delay.
                findViewById(R.id.clientAdSpace).setVisibility(View.GONE);
                findViewById(R.id.frameLayout1).setVisibility(View.VISIBLE);
                Message msg = new Message();
                handler.sendMessageDelayed(msg, 3000);

            }
        });
    }
    public final void resetMap() {
        mapController.reset();
    }

    /**
     * Only event 73 is handled. request.tag must then hold an Integer, and the result is forwarded
     * to BaseActivity.mainHandler as message 9 together with that type.
     */
    @Override
    public final void onEvent(ConsumeRequest request, int event, Object info)
    {
        if (event == ConsumeRequest.EVENT_PROMPT) {
            final int type = (Integer) request.tag;
            // A null info sends nothing; otherwise the info and type are wrapped in a TypedResult.
            if (info != null) {
                Message msg = new Message();
                msg.what = 9;
                msg.obj = new TypedResult(info, type);
                BaseActivity.mainHandler.sendMessage(msg);
            }
        }
    }



}
