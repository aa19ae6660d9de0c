/*
 * Shows nearby items of one type (project, asset or landmark) as markers on a Google map and
 * refreshes them every five seconds while the screen is visible. onCreate first checks the cache
 * and reads filter lists from cached search parameters. It then connects the location client; once
 * connected, the map is requested, and once ready, location permission is requested and the first
 * fetch runs. Each fetch reads the last known location, posts it with the saved search radius, and
 * replaces all markers with the response. The camera is re-fitted only when the item count
 * changes. The seekbar radius (1 to 5 km) is stored locally and read back on every request.
 */
package com.lorvinia.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Project;
import com.lorvinia.android.model.SearchParam;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.ui.IconGenerator;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends MyActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Bounds for the seekbar radius in km; the bar runs from 0 to MAX_DISTANCE-1 and one is added
     * to the progress, so 0..4 maps to 1..5 km.
     */
    private final int MIN_DISTANCE = 1;
    private final int MAX_DISTANCE = 5; //km

    /**
     * Assigned only in getToolbarTitle and read later in onCreate, getNearbyProjects and
     * addMarker, so those reads rely on the title having been set first.
     */
    String type;

    FloatingActionButton listFab, addFab;

    GoogleMap mMap;
    boolean isMapReady = false;

    boolean mLocationPermissionGranted = false;
    Location mLastKnownLocation;
    CameraPosition mCameraPosition;

    List<Marker> markers = new ArrayList<>();
    ArrayList<Project> schemeList = new ArrayList<>();
    ArrayList<SearchParam> categoryList = new ArrayList<>();
    ArrayList<SearchParam> financialYearList = new ArrayList<>();
    ArrayList<SearchParam> deptList = new ArrayList<>();
    ArrayList<SearchParam> statusList = new ArrayList<>();

    /**
     * Item count from the previous response; it is compared with the new count so a poll that
     * brings the same number of items does not re-animate the camera.
     */
    int projectCount = 0;
    private GoogleApiClient mGoogleApiClient;

    public final int PERMISSION_FINE_LOCATION = 106;
    TextView distanceTextView;
    AppCompatSeekBar distanceSeekbar;
    Handler handler;
    /**
     * Interval between fetchLocation runs while the activity is resumed.
     */
    int delay = 5000; //milliseconds

    @Override
    protected String getToolbarTitle() {
        type = getIntent().getStringExtra("type");
        return Utils.beautifyString(type) + "s";
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        if(requestCode == PERMISSION_FINE_LOCATION) {
            getUserLocation();
        }
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_map;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without cached data the screen cannot build its filters, so it opens ErrorActivity with
        // type "caching" and returns before the location client, buttons or handler are created.
        if(!isAllDataCached()) {
            Intent cacheIntent = new Intent(myContext, ErrorActivity.class);
            cacheIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            cacheIntent.putExtra("type", "caching");
            startActivity(cacheIntent);
            finish();
            return;
        }

        getSearchParams();

        mGoogleApiClient = new GoogleApiClient.Builder(myContext)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();

        addFab = findViewById(R.id.main_add_fab);
        addFab.setImageDrawable(new IconicsDrawable(myContext).icon(GoogleMaterial.Icon.gmd_add).color(Color.WHITE));
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent listIntent = new Intent(myContext, DynamicFormActivity.class);
                listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                listIntent.putExtra("type", "geotag_office");
                startActivity(listIntent);
            }
        });

        // The add button, which opens the office geotag form, is shown only on the landmark map.
        if(type.equals("landmark"))
            addFab.setVisibility(View.VISIBLE);
        else
            addFab.setVisibility(View.GONE);

        listFab = findViewById(R.id.main_list_fab);
        listFab.setImageDrawable(new IconicsDrawable(myContext).icon(GoogleMaterial.Icon.gmd_list).color(Color.WHITE));
        listFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent listIntent = new Intent(myContext, MasterActivity.class);
                listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                listIntent.putExtra("type", "search");
                listIntent.putExtra("subType", type);
                // The filter lists built by getSearchParams are passed along, so the list screen
                // sees the same options; they are empty if the cached JSON failed to parse.
                listIntent.putExtra("categoryList", categoryList);
                listIntent.putExtra("deptList", deptList);
                listIntent.putExtra("statusList", statusList);
                startActivity(listIntent);
            }
        });

        listFab.setVisibility(View.VISIBLE);

        distanceTextView = findViewById(R.id.main_distance_text);

        distanceSeekbar = findViewById(R.id.main_distance_seekbar);
        distanceSeekbar.setMax(MAX_DISTANCE-1);
        distanceSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the zero-based progress to km, e.g. progress 2 becomes 3 km, which is
                // saved and shown at once.
                int distance = progress + 1;
                Utils.logger("Saved Distance: " + distance);
                Utils.saveDistance(myContext, distance);
                distanceTextView.setText(distance + " km");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A new fetch is made only when the drag ends, not on every step, and only once
                // the map exists.
                if(isMapReady) getLocationData();
            }
        });
        // Restores the saved radius, e.g. a saved 4 km gives progress 3. The label is set
        // explicitly on the next line because no change callback fires when the progress already
        // equals the restored value.
        distanceSeekbar.setProgress(Utils.loadDistance(myContext)-1);
        distanceTextView.setText(Utils.loadDistance(myContext) + " km");
        // Created last in onCreate; the early return above leaves it null, which is why onDestroy
        // checks for null.
        handler = new Handler();
    }

    private void getSearchParams() {
        JSONObject searchObject = null;
        try {
            // The search parameters are read from the local cache stored under the endpoint name;
            // a parse failure leaves searchObject null and every filter list empty.
            searchObject = new JSONObject(Utils.loadJSONObject(myContext, "getAllSearchParametersAdvance/v2/searchparams"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(searchObject == null) return;

        JSONArray categoryArray = searchObject.optJSONArray("category");
        JSONArray financialYearArray = searchObject.optJSONArray("financial_year");
        JSONArray deptArray = searchObject.optJSONArray("departments");
        JSONObject statusObject = searchObject.optJSONObject("project_status");

        if(categoryArray != null) {
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject categoryObject = categoryArray.optJSONObject(i);
                categoryList.add(new SearchParam(categoryObject.optString("cat_ID"), categoryObject.optString("cat_name")));
            }
        }

        if(financialYearArray != null) {
            for (int i = 0; i < financialYearArray.length(); i++) {
                JSONObject financialYearObject = financialYearArray.optJSONObject(i);
                financialYearList.add(new SearchParam(financialYearObject.optString("ID"), financialYearObject.optString("post_title")));
            }
        }

        if(deptArray != null) {
            for (int i = 0; i < deptArray.length(); i++) {
                JSONObject deptObject = deptArray.optJSONObject(i);
                deptList.add(new SearchParam(deptObject.optString("departments_ID"), deptObject.optString("departments_title")));
            }
        }

        if(statusObject != null) {
            // A leading "All Status" entry is added before the real statuses, one per key of the
            // project_status object.
            statusList.add(new SearchParam("All Status", "Select"));
            Iterator<?> keys = statusObject.keys();
            while( keys.hasNext() ) {
                String key = (String)keys.next();
                String value = statusObject.optString(key);
                statusList.add(new SearchParam(key, value));
            }
        }
    }

    /**
     * Fetches, then re-posts itself, so it runs every delay milliseconds until onPause or
     * onDestroy removes it from the handler.
     */
    Runnable fetchLocation = new Runnable() {
        @Override
        public void run() {
            getLocationData();
            handler.postDelayed(this, delay);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        //start handler as activity become visible

        handler.post(fetchLocation);

    }

    @Override
    protected void onPause() {

        handler.removeCallbacks(fetchLocation); //stop handler when activity not visible
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) handler.removeCallbacks(fetchLocation);
        // Disconnects the location client built in onCreate; it is null when onCreate returned
        // early.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_project_map);
        // The map is requested only after the location client connects, so getUserLocation in
        // onMapReady can query the last location from a connected client.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        isMapReady = true;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Intent detailIntent = new Intent(myContext, DetailsActivity.class);
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                detailIntent.putExtra("type", "scheme");
                // Each marker carries its Project as a tag (set in addMarker), which is passed to
                // the details screen.
                detailIntent.putExtra("scheme", (Project)marker.getTag());
                startActivity(detailIntent);
            }
        });

        // Permission is requested and data fetched in the same step. Without permission yet, the
        // fetch stops at the missing location, and later polls or onPermissionsGranted pick it up.
        requestAppPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, R.string.permissions_location, PERMISSION_FINE_LOCATION);
        getLocationData();
    }

    public void getLocationData() {
        Utils.logger("getting position and data");
        getUserLocation();

        getNearbyProjects();
    }

    private void getNearbyProjects() {
        // Both map and location must be known; until then each poll returns without a request and
        // the next poll tries again.
        if(mMap == null) return;
        if(mLastKnownLocation == null) return;

        String latitude = String.valueOf(mLastKnownLocation.getLatitude());
        String longitude = String.valueOf(mLastKnownLocation.getLongitude());

        Utils.logger("Loaded Distance: " + Utils.loadDistance(myContext));
        RequestParams params = new RequestParams();
        // The radius sent is the km value last saved by the seekbar, read fresh on every request.
        params.add("search_radius", "" + Utils.loadDistance(myContext));
        params.add("mylat", latitude);
        params.add("mylong", longitude);
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));
        params.add("scheme", Utils.loadSectorId(myContext));
        params.add("sector", Utils.loadSubSectorId(myContext));

        String projectInspectionStatusName = "nearbyproject";
        // Defaults describe ongoing projects. Asset and landmark types switch the query name and
        // ask for completed items instead.
        String projectStatus = "In Complete";
        if (type.equalsIgnoreCase("asset")) {
            projectInspectionStatusName = "nearbyassets";
            projectStatus = "Complete";
        } else if (type.equalsIgnoreCase("landmark")) {
            projectInspectionStatusName = "nearbylandmark";
            projectStatus = "Complete";
        }

        params.add("project_inspection_status_name", projectInspectionStatusName);
        params.add("status", projectStatus);

        Utils.logger(params.toString());
        RESTClient.post(myContext, "projectByLatLongDistance/v2/user", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.logger(response.toString());
                JSONArray projectArray = response.optJSONArray("projects");

                // Each response replaces the previous one entirely: the list and all markers are
                // cleared before the new items are added.
                schemeList.clear();
                removeAllMarkers();

                for(int i = 0; i < projectArray.length(); i++) {
                    JSONObject projectObject = projectArray.optJSONObject(i);
                    Project scheme = new GsonBuilder()
                            .serializeNulls()
                            .create()
                            .fromJson(projectObject.toString(), new TypeToken<Project>(){}.getType());
                    // The raw JSON of each item is kept on the model alongside the fields Gson
                    // filled.
                    scheme.setJsonObject(projectObject.toString());

                    schemeList.add(scheme);
                    // Items are kept in the list but get no marker when either coordinate is
                    // exactly 0.
                    if(scheme.getProjectInfo().getLatitude() != 0 && scheme.getProjectInfo().getLongitude() != 0) {
                        addMarker(new LatLng(scheme.getProjectInfo().getLatitude(), scheme.getProjectInfo().getLongitude()), scheme.getName(), scheme);
                    }
                }

                if(schemeList.size() <= 0) {
                    // An empty result shows the snackbar on every poll; projectCount becomes 0, so
                    // the next non-empty result re-fits the camera.
                    showSnackbar("No " + type + " nearby", -1);
                } else {
                    try {
                        // Re-fits only when the count differs from the last response, e.g. 0 then
                        // 3 items animates once, and a later poll with 3 items leaves the user's
                        // view alone.
                        if(projectCount != schemeList.size())
                            updateCamera();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Utils.logger("Snackbar Null");
                    }
                }

                projectCount = schemeList.size();
                Utils.logger("projectCount: " + projectCount);
            }
        });
    }
                                                                            
    private void updateCamera() {
        if(mLastKnownLocation == null) return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The bounds always include the user's position, so the camera frames the user together
        // with every marker.
        builder.include(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()));
        for(Marker marker : markers) {
            builder.include(marker.getPosition());
        }

        LatLngBounds bounds = builder.build();

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Padding is 20% of the screen width, e.g. a 1080 px wide screen leaves 216 px on each
        // side.
        int padding = (int) (width * 0.2);

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        mMap.animateCamera(cu);
    }

    private void addMarker(LatLng latLng, String title, Project project) {
        IconGenerator iconFactory = new IconGenerator(myContext);
        // Landmarks always use the blue style. Other items are coloured by status, matched
        // case-insensitively: started and unknown are blue, running is orange, complete is green,
        // nonexistent is red.
        if(type.equalsIgnoreCase("landmark")) {
            iconFactory.setStyle(IconGenerator.STYLE_BLUE);
        } else {
            if (project.getProjectInfo().getStatus().equalsIgnoreCase("started")) {
                iconFactory.setStyle(IconGenerator.STYLE_BLUE);
            } else if (project.getProjectInfo().getStatus().equalsIgnoreCase("running")) {
                iconFactory.setStyle(IconGenerator.STYLE_ORANGE);
            } else if (project.getProjectInfo().getStatus().equalsIgnoreCase("complete")) {
                iconFactory.setStyle(IconGenerator.STYLE_GREEN);
            } else if (project.getProjectInfo().getStatus().equalsIgnoreCase("nonexistent")) {
                iconFactory.setStyle(IconGenerator.STYLE_RED);
            } else {
                iconFactory.setStyle(IconGenerator.STYLE_BLUE);
            }
        }

        MarkerOptions options = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(title))).
                position(latLng).
                title(title).
                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        Marker marker = mMap.addMarker(options);
        marker.setTag(project);
        // Markers are tracked here so removeAllMarkers and updateCamera can reach them.
        markers.add(marker);
    }

    private void removeAllMarkers() {
        for(Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    public void getUserLocation() {
        if(mMap == null) return;

        // Only fine location is checked. A granted result sets the flag to true, and nothing in
        // this method sets it back to false.
        if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        }

        if (mLocationPermissionGranted) {
            //noinspection MissingPermission
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
        } else {
            mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Without permission the location is cleared, so getNearbyProjects skips the request.
            mLastKnownLocation = null;
        }

        if(mLocationPermissionGranted) {
            mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        // A saved camera position takes precedence over the user's location. The camera is moved
        // only while no items are loaded, so it does not undo the bounds fit from updateCamera.
        if (mCameraPosition != null) {
            if(schemeList.size() < 1)
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
        } else if (mLastKnownLocation != null) {
            if(schemeList.size() < 1)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()), 14f));
        } else {
            // With neither a saved position nor a location there is nothing to centre on, so the
            // my-location button is hidden.
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    private LatLng getLocation(double x0, double y0, int radius) {
        Random random = new Random();

        // Convert radius from meters to degrees
        double radiusInDegrees = radius / 111000f;

        double u = random.nextDouble();
        double v = random.nextDouble();
        double w = radiusInDegrees * Math.sqrt(u);
        double t = 2 * Math.PI * v;
        double x = w * Math.cos(t);
        double y = w * Math.sin(t);

        // Adjust the x-coordinate for the shrinking of the east-west distances
        double new_x = x / Math.cos(Math.toRadians(x0));

        double foundLongitude = new_x + y0;
        double foundLatitude = y + x0;
        Utils.logger("Longitude: " + foundLongitude  + "  Latitude: " + foundLatitude );

        return new LatLng(foundLatitude, foundLongitude);
    }
}
