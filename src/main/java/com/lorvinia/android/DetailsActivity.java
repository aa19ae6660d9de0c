/*
 * Shows a details screen for one of several kinds of record, chosen by the "type" intent extra: a
 * work item, its comments or progress entries, a leave application, a dynamic menu entry, a pushed
 * post or a notice. A prepareFor method fills the ordered infoMap and sets the shared coordinate,
 * marker and id fields, then populateTable turns each entry into a table row, or into the title,
 * HTML content, image, download link or map point. Map drawing is asynchronous: setMap asks for
 * the map and onMapReady later places markers from locations or from the single latitude/longitude
 * pair. Button handlers post approvals, leave decisions, location and image updates to a REST
 * client; slow or failed updates are queued locally. File downloads go through the system download
 * manager and finish in a broadcast receiver that is registered only while the activity is
 * resumed.
 */
package com.lorvinia.android;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvinia.android.adapter.GenericGridAdapter;
import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.custom.MyRequestParams;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Generic;
import com.lorvinia.android.model.Leave;
import com.lorvinia.android.model.LocalRequestParam;
import com.lorvinia.android.model.Menu;
import com.lorvinia.android.model.MyLatLng;
import com.lorvinia.android.model.Project;
import com.lorvinia.android.model.ProjectComment;
import com.lorvinia.android.model.ProjectInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map-ready callback so setMap can pass this activity to getMapAsync, and the
 * client connection callbacks because the location client built in onCreate registers this
 * activity as its listener.
 */
public class DetailsActivity extends MyActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code handed to requestAppPermissions in onDownload and matched in
     * onPermissionsGranted, so a grant with this code starts the pending download.
     */
    private final int PERMISSION_READ_EXTERNAL_STORAGE = 7771;
    /**
     * Label-to-value pairs in insertion order, so table rows appear in the order the prepareFor
     * methods put them.
     */
    LinkedHashMap<String, String> infoMap;
    GoogleMap mMap;
    TableLayout tableLayout;
    /**
     * Single map point used by onMapReady when locations is empty; a value of 0 on either axis
     * counts as absent.
     */
    double latitude, longitude;
    String type;
    Project scheme;
    GoogleApiClient mGoogleApiClient;
    boolean mLocationPermissionGranted = false;
    Location mLastKnownLocation;
    DownloadManager downloadManager;
    /**
     * Id returned by enqueue in startDownload; the receiver looks up only this download on older
     * platforms.
     */
    long downloadId;
    /**
     * Set only by setDownloadButton, and only to an http or https link; startDownload reads it.
     */
    String downloadUrl;
    Leave leave;
    Menu menu;
    /**
     * Computed in prepareForDynamic for attendance records; they pick the marker hue and the text
     * colour of the arrival and departure rows.
     */
    boolean isArrivalLate, isDepartureEarly;
    /**
     * Points for attendance and geo-fencing records; when non-empty, onMapReady draws these
     * instead of the single latitude/longitude point.
     */
    ArrayList<MyLatLng> locations = new ArrayList<>();
    /**
     * Markers currently on the map, kept so that each redraw removes the old ones before adding
     * new ones.
     */
    List<Marker> markers = new ArrayList<>();
    /**
     * Coordinates of an important-assets record kept as text; an empty string means no usable
     * coordinate and hides the map utility layout.
     */
    String projectLat = "", projectLng = "", projectId;
    /**
     * Centre of the geo-fence circle; stays null unless both fence coordinates parse to nonzero
     * numbers.
     */
    LatLng circleLatLng;
    /**
     * Resized image picked in onActivityResult; sendImage attaches it when it is not null.
     */
    File selectedImageFile;

    /**
     * Returns the toolbar title and, as a side effect, sets the type field, which is assigned
     * nowhere else and is read by onCreate and most handlers. Scheme and leave get fixed titles,
     * dynamic uses the menu's name plus " Details", and any other type is capitalized, so a type
     * of "notice" becomes the capitalized form of "notice".
     */
    @Override
    protected String getToolbarTitle() {
        type = getIntent().getStringExtra("type");
        return type.equalsIgnoreCase("scheme") ? "Work Details" : type.equalsIgnoreCase("leave") ? "Leave Application Details" : type.equalsIgnoreCase("dynamic") ? ((Menu) getIntent().getParcelableExtra("menu")).getName() + " Details" : Utils.capitalize(getIntent().getStringExtra("type"));
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_details;
    }

    /**
     * Called with the code that was passed to requestAppPermissions; only the storage code from
     * onDownload leads anywhere, into startDownload.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {
        if (requestCode == PERMISSION_READ_EXTERNAL_STORAGE)
            startDownload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tableLayout = findViewById(R.id.details_table);
        // enableAutoManage ties the location client to this activity's lifecycle; getUserLocation
        // needs it connected before getLastLocation can return a fix.
        mGoogleApiClient = new GoogleApiClient.Builder(myContext).enableAutoManage(this, this).addConnectionCallbacks(this).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
        // Must exist before the dispatch below, because every prepareFor method writes into this
        // map.
        infoMap = new LinkedHashMap<>();

        //init
        if (type.equalsIgnoreCase("scheme"))
            prepareForScheme();
        else if (type.equalsIgnoreCase("comment"))
            prepareForComment();
        else if (type.equalsIgnoreCase("progress"))
            prepareForProgress();
        else if (type.equalsIgnoreCase("leave"))
            prepareForLeave();
        else if (type.equalsIgnoreCase("dynamic"))
            prepareForDynamic();
        else if (type.equalsIgnoreCase("push"))
            prepareForPush();
        else if (type.equalsIgnoreCase("notice"))
            prepareForNotice();

        // For most types the map is full by now. For "push" it is still empty, because getDetails
        // fills and renders its own map when the response arrives. A type matching none of the
        // branches leaves the table empty.
        populateTable(infoMap);
    }

    /**
     * Fetches the post named by the "post_type" and "post_id" extras from the server instead of
     * reading a record from the intent.
     */
    private void prepareForPush() {
        String post_type = getIntent().getStringExtra("post_type");
        String post_id = getIntent().getStringExtra("post_id");
        getDetails(post_type, post_id);
    }

    /**
     * Copies every key of the notice JSON into infoMap with the "notice_" text removed, so
     * "notice_title" is stored under the beautified form of "title". In populateTable, keys
     * containing "title" or "content" go to the title view and the web view instead of becoming
     * rows. A parse failure leaves infoMap empty.
     */
    private void prepareForNotice() {
        try {
            String jsonStr = getIntent().getStringExtra("jsonObject");
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> iterator = jsonObject.keys();
            String key;
            String value;
            while (iterator.hasNext()) {
                key = iterator.next();
                value = jsonObject.optString(key);
                if (key.contains("notice_"))
                    key = key.replaceAll("notice_", "");
                infoMap.put(Utils.beautifyString(key), value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the table for a record of a configurable menu, whose keys carry the menu slug plus
     * "_" as a prefix. Before the rows are built, each slug gets its own handling: attendance
     * computes lateness and arrival/departure markers, geo_fencing collects the fence centre and
     * movement points, and important_assets sets the approve and update buttons. Coordinate and
     * movement values are then blanked, so populateTable leaves them out of the table and the map
     * relies on locations instead.
     */
    private void prepareForDynamic() {
        try {
            String jsonStr = getIntent().getStringExtra("jsonObject");
            menu = getIntent().getParcelableExtra("menu");

            // With the slug "attendance" this is "attendance_", so a key "attendance_status" is
            // stored under the beautified "status".
            String slug = menu.getSlug() + "_";
            Utils.logger(jsonStr);

            JSONObject jsonObject = new JSONObject(jsonStr);

            String key, value;
            Iterator<String> iterator;
            double arrivalLat = 0, arrivalLng = 0, departureLat = 0, departureLng = 0;

            if (menu.getSlug().equalsIgnoreCase("attendance")) {
                ///////////// Late arrival / early departure /////////////////
                try {
                    String arrival, departure, arrivalTime, departureTime;

                    arrival = jsonObject.optString("arrival");
                    if (arrival != null && !arrival.isEmpty()) {
                        // Drops the first 11 characters and keeps the rest as the time; a
                        // 19-character value keeps its last 8 characters. A value shorter than 11
                        // characters throws, and the surrounding catch then leaves both flags
                        // false.
                        arrivalTime = arrival.substring(11, arrival.length());
                        Utils.logger("arrivalTime: " + arrivalTime);

                        long arrivalDiff = Utils.getDiffBetweenTwoTimes(arrivalTime, Utils.loadOpeningTime(myContext));
                        Utils.logger("arrival Diff: " + arrivalDiff);
                        // Late only when the difference is strictly greater than the stored grace
                        // value: with a grace of "15", a difference of 20 is late and 15 is not.
                        if (arrivalDiff > Integer.parseInt(Utils.loadGraceTime(myContext))) {
                            isArrivalLate = true;
                        }
                    }

                    departure = jsonObject.optString("departure");
                    if (departure != null && !departure.isEmpty()) {
                        departureTime = departure.substring(11, departure.length());
                        Utils.logger("departureTime: " + departureTime);

                        long departureDiff = Utils.getDiffBetweenTwoTimes(departureTime, Utils.loadClosingTime(myContext));
                        Utils.logger("departure Diff: " + departureDiff);
                        // Early only when the difference is negative and its size exceeds the
                        // grace value: with a grace of "15", -20 is early, while -10 and +20 are
                        // not.
                        if (departureDiff < 0 && Math.abs(departureDiff) > Integer.parseInt(Utils.loadGraceTime(myContext))) {
                            isDepartureEarly = true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                ///////////// END: Late arrival / early departure /////////////////

                try {
                    // All four parses share one try, so the first failure leaves the remaining
                    // values at 0. A blank "longitude" therefore also drops the departure point,
                    // because departureLat and departureLng are never parsed.
                    arrivalLat = Double.parseDouble(jsonObject.optString("latitude"));
                    arrivalLng = Double.parseDouble(jsonObject.optString("longitude"));
                    departureLat = Double.parseDouble(jsonObject.optString("departure_latitude"));
                    departureLng = Double.parseDouble(jsonObject.optString("departure_longitude"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                Utils.logger("latitude1: " + arrivalLat);
                Utils.logger("longitude1: " + arrivalLng);
                Utils.logger("latitude2: " + departureLat);
                Utils.logger("longitude2: " + departureLng);

                // A coordinate exactly 0 on either axis counts as missing, so the point is
                // skipped; red marks a late arrival, green an on-time one.
                if (arrivalLat != 0 && arrivalLng != 0) {
                    float color = isArrivalLate ? BitmapDescriptorFactory.HUE_RED : BitmapDescriptorFactory.HUE_GREEN;
                    locations.add(new MyLatLng(arrivalLat, arrivalLng, color));
                }
                if (departureLat != 0 && departureLng != 0) {
                    float color = isDepartureEarly ? BitmapDescriptorFactory.HUE_RED : BitmapDescriptorFactory.HUE_GREEN;
                    locations.add(new MyLatLng(departureLat, departureLng, color));
                }
                // Requested after both points are added, because onMapReady draws whatever
                // locations holds when the map arrives.
                setMap();

                //on duty
                String isLocationException = jsonObject.optString("from_out_side_of_geo_fence");
                String onDuty = jsonObject.optString("on_duty");
                // The on-duty button is shown only to approvers, and only for records flagged "1"
                // as outside the fence and not already marked "yes" for on duty.
                boolean isException = isLocationException != null && isLocationException.equalsIgnoreCase("1");
                boolean isOnDuty = onDuty != null && onDuty.equalsIgnoreCase("yes");
                if (isException && !isOnDuty && Utils.loadIsApprover(myContext)) {
                    findViewById(R.id.details_onduty_button).setVisibility(View.VISIBLE);
                }

            } else if (menu.getSlug().equalsIgnoreCase("geo_fencing")) {
                String fenceLatitude = jsonObject.optString("geo_fencing_block_panchayat_latitude");
                String fenceLongitude = jsonObject.optString("geo_fencing_block_panchayat_longitude");
                double lat = 0, lng = 0;
                try {
                    lat = Double.parseDouble(fenceLatitude);
                    lng = Double.parseDouble(fenceLongitude);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The circle centre is kept only when both fence coordinates are nonzero;
                // otherwise addMarker draws no circle.
                if (lat != 0 && lng != 0) {
                    circleLatLng = new LatLng(lat, lng);
                }

                String movement = jsonObject.optString("movement");
                if (movement != null && !movement.isEmpty()) {
                    // "movement" holds a JSON object in string form; each of its values is an
                    // object with its own latitude and longitude, and each valid pair adds a green
                    // point.
                    JSONObject movementObj = new JSONObject(movement);
                    Iterator<String> movementKeys = movementObj.keys();
                    while (movementKeys.hasNext()) {
                        key = movementKeys.next();
                        JSONObject innerObj = movementObj.optJSONObject(key);

                        Utils.logger(key + "\n" + innerObj.toString());

                        double movementLat = 0, movementLng = 0;
                        try {
                            movementLat = Double.parseDouble(innerObj.optString("latitude"));
                            movementLng = Double.parseDouble(innerObj.optString("longitude"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        if (movementLat != 0 && movementLng != 0) {
                            locations.add(new MyLatLng(movementLat, movementLng, BitmapDescriptorFactory.HUE_GREEN));
                        }
                        // Runs once per movement entry; each resulting onMapReady redraws every
                        // collected point, so repeated requests do not stack duplicate markers.
                        setMap();
                    }
                }
            } else if (menu.getSlug().equalsIgnoreCase("important_assets")) {
                boolean isApproved = false;

                String verified = jsonObject.optString("verified");
                // Only the string "1" counts as verified; a missing field gives an empty string
                // and counts as unverified.
                isApproved = verified != null && verified.equalsIgnoreCase("1");
                if (Utils.loadIsApprover(myContext) && !isApproved) {
                    findViewById(R.id.details_approve_button).setVisibility(View.VISIBLE);
                }
                // The image and location update buttons show for any unverified asset, whether or
                // not the user is an approver.
                if (!isApproved) {
                    findViewById(R.id.details_update_image).setVisibility(View.VISIBLE);
                    findViewById(R.id.details_update_loc_button).setVisibility(View.VISIBLE);
                }
            }

            // The second pass over the keys builds the rows after the slug-specific handling above
            // has set the flags and map points they depend on.
            iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                key = iterator.next();
                value = jsonObject.optString(key);

                if (menu.getSlug().equalsIgnoreCase("important_assets")) {
                    if (key.equals("important_assets_ID"))
                        projectId = value;
                    // The literal text "null" is stored as empty, so the check after the try
                    // treats it as a missing coordinate.
                    if (key.equals("latitude"))
                        projectLat = value.equals("null") ? "" : value;
                    if (key.equals("longitude"))
                        projectLng = value.equals("null") ? "" : value;
                } else if (menu.getSlug().equalsIgnoreCase("attendance")) {
                    // Emptied values are skipped by populateTable, so coordinate keys never become
                    // rows or move the map for attendance records.
                    if (key.contains("latitude"))
                        value = "";
                    if (key.contains("longitude"))
                        value = "";
                } else if (menu.getSlug().equalsIgnoreCase("geo_fencing")) {
                    if (key.contains("latitude"))
                        value = "";
                    if (key.contains("longitude"))
                        value = "";
                    if (key.equals("movement"))
                        value = "";
                }
                // Removes every occurrence of the slug prefix, not just a leading one.
                if (key.contains(slug))
                    key = key.replaceAll(slug, "");
                infoMap.put(Utils.beautifyString(key), value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Placed after the try so it also runs when parsing failed, which leaves the coordinates
        // empty and hides the map utility layout.
        if (menu.getSlug().equalsIgnoreCase("important_assets")) {
            if (projectLat.isEmpty() || projectLng.isEmpty()) {
                findViewById(R.id.details_utility_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills fixed labels from the Leave parcelable, offers the attachment for download, and shows
     * the accept/reject layout only when the caller set "isLeaveApprover" and the status is
     * "pending". The leave balance JSON is shown as a three-column grid, with one cell per key not
     * containing "ID" (case-sensitive), labelled by the beautified key and showing its value.
     */
    private void prepareForLeave() {
        leave = getIntent().getParcelableExtra("leave");
        findViewById(R.id.details_button_layout).setVisibility(View.GONE);
        findViewById(R.id.details_name).setVisibility(View.GONE);
        infoMap.put("Leave Type", leave.getLeaveTypeReadable());
        infoMap.put("Half Day", leave.getDayType());
        infoMap.put("Start Date", leave.getStartDate());
        infoMap.put("End Date", leave.getEndDate());
        infoMap.put("No of days", "" + leave.getDays());
        infoMap.put("Excluded Dates", leave.getExcludedDates());
        infoMap.put("Block", leave.getPanchayat());
        infoMap.put("Status", Utils.capitalize(leave.getStatus()));
        infoMap.put("Name", leave.getName());
        infoMap.put("L.S.Authority", leave.getLeaveSanctioningAuthority());

        // Shows the download button only for an http or https attachment URL; other values leave
        // it hidden.
        setDownloadButton(leave.getAttachmentUrl());

        if (getIntent().getBooleanExtra("isLeaveApprover", false) && leave.getStatus().equalsIgnoreCase("pending"))
            findViewById(R.id.details_leave_layout).setVisibility(View.VISIBLE);

        try {
            JSONObject jsonObject = new JSONObject(leave.getLeaveBalanceStr());
            Iterator<String> iterator = jsonObject.keys();
            int i = 0;
            String balanceText = "Leave Balance:\n";
            ArrayList<Generic> arrayList = new ArrayList<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String val = jsonObject.optString(key);
                if (!key.contains("ID")) {
                    balanceText += i == 0 ? Utils.beautifyString(key) + ": " + val : "\n" + Utils.beautifyString(key) + ": " + val;
                    i++;

                    Generic generic = new Generic(Utils.beautifyString(key));
                    generic.setTextIcon(val);
                    arrayList.add(generic);
                }
            }
            findViewById(R.id.details_leave_balance).setVisibility(View.VISIBLE);
            RecyclerView recyclerView = findViewById(R.id.details_leave_balance);
            recyclerView.setLayoutManager(new GridLayoutManager(myContext, 3));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            GenericGridAdapter adapter = new GenericGridAdapter(myContext, arrayList);
            recyclerView.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void prepareForProgress() {
        // The table comes from the JSON entry at this index, while the image, verified flag and id
        // come from the parcelable array at the same index, so both must describe the same entry.
        Project project = getIntent().getParcelableExtra("scheme");
        // "index" picks which progress entry supplies the table, image, approval state and id. It
        // defaults to 0 and must be within the progress array.
        int progressPosition = getIntent().getIntExtra("index", 0);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(project.getJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray jsonArray = jsonObject.optJSONArray("project_progress_array");
        JSONObject innerObj = jsonArray.optJSONObject(progressPosition);
        Iterator<String> iterator = innerObj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = innerObj.optString(key);
            infoMap.put(Utils.beautifyString(key), value);
        }
        setImage(project.getProjectProgressArray()[progressPosition].getProjectProgressBannerImage());

        String isVerifiedStr = project.getProjectProgressArray()[progressPosition].getVerified();
        // The approve button appears only for approvers viewing an entry whose verified value is
        // not "1"; projectId then feeds the "project_progress" approval in onApprove.
        boolean isApproved = isVerifiedStr != null && isVerifiedStr.equalsIgnoreCase("1");
        if (Utils.loadIsApprover(myContext) && !isApproved)
            findViewById(R.id.details_approve_button).setVisibility(View.VISIBLE);
        projectId = project.getProjectProgressArray()[progressPosition].getProjectProgressId();
    }

    /**
     * Serializes the comment with Gson and reads the JSON back, so every serialized field becomes
     * a row keyed by its beautified field name.
     */
    private void prepareForComment() {
        ProjectComment comment = getIntent().getParcelableExtra("comment");
        try {
            JSONObject jsonObject = new JSONObject(new Gson().toJson(comment));
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String val = jsonObject.optString(key);
                infoMap.put(Utils.beautifyString(key), val);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setImage(comment.getImage());
    }

    /**
     * Shows the comment and progress buttons with their counts, for example "Check Comments (3)",
     * and sets the approve and update buttons from the verified flag. It fills the rows by
     * serializing ProjectInfo with Gson, requests the map for the work's coordinates, and shows or
     * hides the progress chart.
     */
    private void prepareForScheme() {
        scheme = getIntent().getParcelableExtra("scheme");
        Button buttonComment = findViewById(R.id.details_comment_button);
        buttonComment.setVisibility(View.VISIBLE);
        buttonComment.setText("Check Comments (" + scheme.getProjectCommentArray().length + ")");
        Button buttonProgress = findViewById(R.id.details_progress_button);
        buttonProgress.setVisibility(View.VISIBLE);
        buttonProgress.setText("Check Progress (" + scheme.getProjectProgressArray().length + ")");

        // Unlike the dynamic and progress cases, this compares directly, so it needs getVerified
        // to return a non-null string.
        boolean isApproved = scheme.getProjectInfo().getVerified().equalsIgnoreCase("1");
        if (Utils.loadIsApprover(myContext) && !isApproved)
            findViewById(R.id.details_approve_button).setVisibility(View.VISIBLE);

        if (!isApproved) {
            findViewById(R.id.details_update_image).setVisibility(View.VISIBLE);
            findViewById(R.id.details_update_loc_button).setVisibility(View.VISIBLE);
        }

        setTitle(scheme.getName());
        //add data to infoMap
        ProjectInfo projectInfo = scheme.getProjectInfo();
        try {
            JSONObject jsonObject = new JSONObject(new Gson().toJson(projectInfo));
            Iterator<String> iterator = jsonObject.keys();
            String key, value;
            while (iterator.hasNext()) {
                key = iterator.next();
                value = jsonObject.optString(key);
                infoMap.put(Utils.beautifyString(key), value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Any exception while reading the coordinates or requesting the map is caught, so the
            // buttons, image and progress chart are still set up.
            latitude = scheme.getProjectInfo().getLatitude();
            longitude = scheme.getProjectInfo().getLongitude();
            setMap();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        findViewById(R.id.details_button_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.details_name).setVisibility(View.VISIBLE);
        setImage(scheme.getBannerImage());

        //check for progress
        if (scheme.getProjectProgressArray().length <= 0) {
            findViewById(R.id.project_details_progress_chart).setVisibility(View.GONE);
            findViewById(R.id.project_details_progress_label).setVisibility(View.GONE);
        } else {
            findViewById(R.id.project_details_progress_chart).setVisibility(View.VISIBLE);
            findViewById(R.id.project_details_progress_label).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the post id and type to "listInfo/v2/all" with pagination off and builds the table
     * from the first element of the returned array. Keys lose the post_type + "_" prefix, so with
     * post_type "notice" a key "notice_title" becomes "title". An empty array leaves the table
     * untouched.
     */
    private void getDetails(String postType, String postId) {

        Utils.logger(postId);
        Utils.logger(postType);

        final RequestParams params = new RequestParams();
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));
        params.add("post_id", postId);
        params.add("post_type", postType);
        params.add("pagination", "false");
        final String slug = postType + "_";

        final String debugUrl = "listInfo/v2/all?" + params.toString();

        RESTClient.post(myContext, "listInfo/v2/all", params, new MyJsonHttpResponseHandler(myContext, getProgressDialog(), debugUrl, true) {

            @Override
            protected void action(JSONArray response) {

                Utils.logger(response.toString());

                if (response.length() > 0) {

                    JSONObject innerObj = response.optJSONObject(0);
                    // A new local map shadows the field, so the rows come only from this response.
                    LinkedHashMap<String, String> infoMap = new LinkedHashMap<>();
                    Iterator<String> iterator = innerObj.keys();
                    String key, val;

                    while (iterator.hasNext()) {
                        key = iterator.next();
                        val = innerObj.optString(key);

                        if (key.contains(slug))
                            key = key.replaceAll(slug, "");
                        infoMap.put(Utils.beautifyString(key), val);
                    }

                    populateTable(infoMap);
                }
            }
        });
    }

    /**
     * Opens the dynamic form in "scheme_update" mode for the work shown; scheme is only set for
     * the scheme type.
     */
    public void onUpdate(View view) {
        Intent intent = new Intent(myContext, DynamicFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "scheme_update");
        intent.putExtra("scheme", scheme);
        startActivity(intent);
    }

    /**
     * Same as onUpdate, but opens the form in "scheme_feedback" mode.
     */
    public void onFeedback(View view) {
        Intent intent = new Intent(myContext, DynamicFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "scheme_feedback");
        intent.putExtra("scheme", scheme);
        startActivity(intent);
    }

    /**
     * Routes each entry to one place, in this order: image keys to setImage; id, pic, movement and
     * verified keys, plus contact fields on work and asset screens, are dropped; then latitude,
     * longitude, content, title and link keys; every other entry becomes a bold key / value row.
     * Matching uses the lowercased key with contains, so any key holding "id" anywhere is dropped.
     * Keys still holding a latitude or longitude update the shared fields and can start a map
     * request.
     */
    private void populateTable(LinkedHashMap<String, String> infoMap) {

        // The label column keeps its width and the value column takes the rest of the row.
        tableLayout.setColumnStretchable(0, false);
        tableLayout.setColumnStretchable(1, true);

        for (Map.Entry<String, String> entry : infoMap.entrySet()) {

            // Empty values and the literal text "null" are skipped entirely, which is how blanked
            // keys from prepareForDynamic are kept out.
            if (!entry.getValue().isEmpty() && !entry.getValue().equalsIgnoreCase("null")) {

                // set details in textviews
                // OR set the image in the image holder

                if (entry.getKey().toLowerCase().contains("image")) {
                    Utils.logger("has image - " + entry.getKey().toLowerCase());
                    // Only values ending in jpg, jpeg or png are passed on, so an image key
                    // holding anything else is neither shown nor made into a row.
                    if (entry.getValue().trim().endsWith("jpg") || entry.getValue().trim().endsWith("png") || entry.getValue().trim().endsWith("jpeg")) {
                        Utils.logger("has valid image");
                        setImage(entry.getValue());
                    }
                } else if (entry.getKey().toLowerCase().contains("id") || entry.getKey().toLowerCase().contains("pic") || entry.getKey().toLowerCase().contains("movement") || entry.getKey().toLowerCase().contains("id")
                        || entry.getKey().toLowerCase().contains("verified")
                        || ((type.equalsIgnoreCase("scheme") || (type.equalsIgnoreCase("dynamic") && menu.getSlug().equalsIgnoreCase("important_assets"))) && (
                        entry.getKey().toLowerCase().equalsIgnoreCase("publish date")
                                || entry.getKey().toLowerCase().equalsIgnoreCase("email")
                                || entry.getKey().toLowerCase().equalsIgnoreCase("name")
                                || entry.getKey().toLowerCase().equalsIgnoreCase("mobile")
                                || entry.getKey().toLowerCase().equalsIgnoreCase("designation")))) {
                    //ignore
                } else if (entry.getKey().toLowerCase().contains("latitude")) {
                    // A value that fails to parse resets this axis to 0, which blocks the map
                    // request until both axes are nonzero.
                    try {
                        latitude = Double.parseDouble(entry.getValue());
                    } catch (NumberFormatException e) {
                        latitude = 0;
                        e.printStackTrace();
                    }
                    // The map is requested only once both axes are nonzero, so the first of the
                    // pair to arrive usually does nothing and the second triggers setMap.
                    if (latitude != 0 && longitude != 0) setMap();
                } else if (entry.getKey().toLowerCase().contains("longitude")) {
                    try {
                        longitude = Double.parseDouble(entry.getValue());
                    } catch (NumberFormatException e) {
                        longitude = 0;
                        e.printStackTrace();
                    }
                    if (latitude != 0 && longitude != 0) setMap();
                } else if (entry.getKey().toLowerCase().contains("content")) {
                    // Content is rendered as HTML in the web view instead of as a row; a later
                    // content key replaces the earlier one.
                    setContent(entry.getValue());
                } else if (entry.getKey().toLowerCase().contains("title")) {
                    setTitle(entry.getValue());
                } else if (entry.getKey().toLowerCase().contains("link")) {
                    setDownloadButton(entry.getValue());
                } else {
                    // Each row is built with the same padding on both cells.
                    int padding = getResources().getDimensionPixelSize(R.dimen._6sdp);

                    TableRow tableRow = new TableRow(this);
                    TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    tableRow.setLayoutParams(lp);

                    TextView keyTextView = new TextView(this);

                    String key = entry.getKey();
                    // Contact labels keep only their first word, so a label "Mobile Number" is
                    // shown as "Mobile".
                    if (key.toLowerCase().contains("phone") || key.toLowerCase().contains("mobile") || key.toLowerCase().contains("telephone") || key.toLowerCase().contains("email")) {
                        String[] splitStr = key.split("\\s");
                        key = splitStr[0];
                    }
                    keyTextView.setText(key);
                    keyTextView.setGravity(Gravity.RIGHT);
                    keyTextView.setTypeface(keyTextView.getTypeface(), Typeface.BOLD);
                    keyTextView.setPadding(padding, padding, padding, padding);
                    tableRow.addView(keyTextView);

                    TextView valueTextview = new TextView(this);

                    valueTextview.setText(entry.getValue());
                    valueTextview.setSingleLine(false);
                    // Caps the value width at 11 ems and allows wrapping, so long values take
                    // several lines.
                    valueTextview.setMaxEms(11);
                    valueTextview.setPadding(padding, padding, padding, padding);
                    tableRow.addView(valueTextview);

                    tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                    //ClickListener
                    if (entry.getKey().toLowerCase().contains("telephone") || entry.getKey().toLowerCase().contains("mobile") || entry.getKey().toLowerCase().contains("phone")) {
                        // The raw value is stored as the tag so the click listener can read it
                        // back without the row's captured entry.
                        valueTextview.setTag(entry.getValue());
                        valueTextview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callNumber(v.getTag().toString());
                            }
                        });

                        // Underlines phone values so they read as tappable; tapping opens the
                        // dialer with the number.
                        valueTextview.setPaintFlags(valueTextview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);  //underline
                    } else if (entry.getKey().toLowerCase().contains("email")) {
                        valueTextview.setTag(entry.getValue());
                        valueTextview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendEmail(v.getTag().toString());
                            }
                        });

                        valueTextview.setPaintFlags(valueTextview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }

                    //feature for arrival & departure
                    if (type.equalsIgnoreCase("dynamic") && menu.getSlug().equalsIgnoreCase("attendance")) {
                        // The beautified key must equal "arrival" ignoring case; red marks a late
                        // arrival and green an on-time one.
                        if (entry.getKey().equalsIgnoreCase("arrival")) {
                            if (isArrivalLate)
                                valueTextview.setTextColor(ContextCompat.getColor(myContext, R.color.md_red_500));
                            else
                                valueTextview.setTextColor(ContextCompat.getColor(myContext, R.color.md_green_500));
                            valueTextview.setTypeface(valueTextview.getTypeface(), Typeface.BOLD);
                        }
                        // Red marks an early departure, green an on-time one.
                        if (entry.getKey().equalsIgnoreCase("departure")) {
                            if (isDepartureEarly)
                                valueTextview.setTextColor(ContextCompat.getColor(myContext, R.color.md_red_500));
                            else
                                valueTextview.setTextColor(ContextCompat.getColor(myContext, R.color.md_green_500));
                            valueTextview.setTypeface(valueTextview.getTypeface(), Typeface.BOLD);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only http or https URLs are loaded; anything else hides the image view. The click handler
     * captures this URL, so the last call decides what the viewer opens, and a load error hides
     * the view again.
     */
    private void setImage(final String imageUrl) {
        if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
            findViewById(R.id.details_imageview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(myContext, ImageViewerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("imageUrl", imageUrl);
                    startActivity(intent);
                }
            });
            findViewById(R.id.details_imageview).setVisibility(View.VISIBLE);
            Picasso.with(myContext).load(imageUrl).fit().centerInside().into((ImageView) findViewById(R.id.details_imageview), new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    findViewById(R.id.details_imageview).setVisibility(View.GONE);
                }
            });
        } else {
            findViewById(R.id.details_imageview).setVisibility(View.GONE);
        }
    }

    private void setContent(String content) {
        WebView webView = findViewById(R.id.details_content);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.scrollTo(0, 0);
        // A null base URL means the HTML is loaded with no page address for its relative links.
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }

    private void setDownloadButton(String link) {
        // A null or non-http link leaves the earlier downloadUrl and button state unchanged.
        if (link != null && (link.startsWith("http://") || link.startsWith("https://"))) {
            downloadUrl = link;
            findViewById(R.id.details_download_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls with a String resolve to this overload rather than the activity's CharSequence
     * setTitle, so they fill the name view shown above the table, not the window title.
     */
    private void setTitle(String title) {
        TextView textView = findViewById(R.id.details_name);
        textView.setVisibility(View.VISIBLE);
        textView.setText(title);
    }

    /**
     * Map setup is asynchronous: onMapReady runs later and reads the shared fields as they are
     * then. Each call triggers a fresh onMapReady.
     */
    private void setMap() {
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.details_map)).getMapAsync(this);
    }

    private void callNumber(String mobileNumber) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; it places no call, and
            // a failure shows a toast.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobileNumber)));
        } catch (Exception e) {
            e.printStackTrace();
            Utils.toaster(myContext, "Not a valid number");
        }
    }

    private void sendEmail(String email) {
        try {
            // Sends a mailto intent with a fixed subject through a chooser; any failure shows its
            // message in a toast.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)).putExtra(Intent.EXTRA_SUBJECT, "Contact From App");
            startActivity(Intent.createChooser(intent, "Send Email"));
        } catch (Exception e) {
            e.printStackTrace();
            Utils.toaster(myContext, e.getLocalizedMessage());
        }
    }

    /**
     * Runs once per setMap call. It enables the map toolbar and zoom controls, shows the utility
     * layout, then draws either every point in locations or the single latitude/longitude point in
     * green. Work records with a zero coordinate hide the layout again, and any exception also
     * hides it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        try {
            mMap.getUiSettings().setMapToolbarEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);

            findViewById(R.id.details_utility_layout).setVisibility(View.VISIBLE);

            if (locations.size() > 0)
                addMarker(locations);
            else
                addMarker(new MyLatLng(latitude, longitude, BitmapDescriptorFactory.HUE_GREEN));

            // The check follows the drawing, so a work record with a 0 coordinate still gets a
            // marker at that point, but its utility layout is hidden.
            if (type.equalsIgnoreCase("scheme") && (scheme.getProjectInfo().getLatitude() == 0 || scheme.getProjectInfo().getLongitude() == 0))
                findViewById(R.id.details_utility_layout).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            findViewById(R.id.details_utility_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Wraps one point in a list so both entry points share the remove-and-redraw logic.
     */
    private void addMarker(MyLatLng myLatLng) {
        ArrayList<MyLatLng> myLatLngs = new ArrayList<>();
        myLatLngs.add(myLatLng);
        addMarker(myLatLngs);
    }

    private void addMarker(ArrayList<MyLatLng> myLatLngs) {
        // Clearing first keeps the markers list in step with the map across repeated onMapReady
        // calls.
        removeMarkers();

        Utils.logger("---- removed markers ------");

        for (MyLatLng myLatLng : myLatLngs) {
            LatLng latLng = myLatLng.getLatLng();

            Utils.logger("latLng: " + latLng);

            // Each marker takes its hue from the point and is titled with its "lat,lng" text.
            Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(myLatLng.getColor()));
            marker.setTitle(latLng.latitude + "," + latLng.longitude);
            markers.add(marker);

            // Each point recentres the camera at zoom 7, so with one marker the view ends on it.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 7.0f));
        }
        // With two or more markers, the view animates to a box that holds them all.
        if (markers.size() > 1) updateCamera();

        // The geo-fence circle is drawn after the markers, centred on circleLatLng, which is set
        // only when the fence coordinates parsed to nonzero values; without them no circle is drawn.
        if (type.equalsIgnoreCase("dynamic") && menu.getSlug().equalsIgnoreCase("geo_fencing") && circleLatLng != null)
            addCircle(circleLatLng);
    }

    /**
     * Draws a blue outline of width 5 around the fence centre; the radius is the stored geo-fence
     * radius, which the map treats as metres.
     */
    private void addCircle(LatLng circleLatLng) {
        CircleOptions circleOptions = new CircleOptions()
                .center(circleLatLng)
                .radius(Utils.loadGeoFenceRadius(myContext))
                .strokeColor(Color.BLUE)
                .strokeWidth(5);

        mMap.addCircle(circleOptions);
    }

    private void updateCamera() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            builder.include(marker.getPosition());
        }

        LatLngBounds bounds = builder.build();

        // Bounds are fitted to the screen width and a height of 200sdp converted to pixels. The
        // padding is 20% of the width: on a 1080-pixel-wide screen, 216 pixels from each edge.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = (int) Utils.convertDpToPx(myContext, Utils.getDpFromDimen(myContext, R.dimen._200sdp));
        int padding = (int) (width * 0.20); // offset from edges of the map 20% of screen

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

        mMap.animateCamera(cu);
    }

    /**
     * Removes each marker from the map and empties the list.
     */
    private void removeMarkers() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    /**
     * Draws the drawable onto an ARGB_8888 bitmap of its intrinsic size and wraps that bitmap as a
     * marker icon.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Uses the last known fused location only when fine-location permission is granted; a null fix
     * shows a retry toast. Important-assets screens send the fix as a geo tag, other screens as
     * the work's location.
     */
    public void getUserLocation() {
        if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        }
        // Once set, the flag stays true for the life of the activity; without permission nothing
        // happens and no message is shown.
        if (mLocationPermissionGranted) {
            mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastKnownLocation != null) {
                if (menu != null && menu.getSlug().equalsIgnoreCase("important_assets"))
                    updateLocationAssets();
                else
                    updateLocation();
            } else
                Utils.toaster(myContext, "Unable to get location, try again");
        }
    }

    public void onUpdateLoc(View view) {
        getUserLocation();
    }

    public void onUpdateImage(View view) {
        showImagePickerDialog();
    }

    /**
     * Uploads the picked image for the current work or asset. Other screen types send empty post
     * id and type. The file part name is post_type + "_image", for example "project_image".
     */
    private void sendImage() {
        String post_id = "", post_type = "";
        if (type.equalsIgnoreCase("scheme")) {
            post_id = scheme.getProjectId();
            post_type = "project";
        } else if (type.equalsIgnoreCase("dynamic") && menu.getSlug().equalsIgnoreCase("important_assets")) {
            post_id = projectId;
            post_type = "important_assets";
        }

        final MyRequestParams params = new MyRequestParams();
        params.add("post_id", post_id);
        params.add("post_type", post_type);
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));
        try {
            // A file that cannot be opened is only logged, and the request is still sent without
            // an image.
            if (selectedImageFile != null)
                params.put(post_type + "_image", selectedImageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utils.logger("Selected file not found");
        }

        Utils.logger(params.toString());

        // On a slow network the request is stored for later instead of being sent; a failed send
        // is stored in the same way.
        if (isNetworkSpeedSlow())
            handleFormFailure("listInfo/v2/all", params, "Image update request was saved successfully.");
        else
            RESTClient.post(this, "listInfo/v2/all", params, new MyJsonHttpResponseHandler(this, getProgressDialog()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    Utils.logger(response.toString());
                    Utils.toaster(myContext, "Image updated successfully.");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    handleFormFailure("listInfo/v2/all", params, "Image update request was saved successfully.");
                }
            });
    }

    /**
     * Saves the url and parameters as a local request for later sending and shows the given
     * message, which reports the request as saved.
     */
    private void handleFormFailure(String url, MyRequestParams params, String successResponse) {
        LocalRequestParam localRequestParam = new LocalRequestParam(url, params);
        Utils.saveRequestParams(myContext, localRequestParam);

        Utils.toaster(myContext, successResponse);
    }

    /**
     * Handles only results with request code 100 and RESULT_OK. The first picked image is resized,
     * previewed and uploaded at once. A null file from resizing or an empty pick shows a toast,
     * and the superclass always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null) {
                ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
                if (images != null && images.size() > 0) {
                    Image selectedImage = images.get(0);
                    selectedImageFile = resizeBitmap(new File(selectedImage.getPath()));
                    if (selectedImageFile != null) {
                        findViewById(R.id.details_imageview).setVisibility(View.VISIBLE);
                        Picasso.with(myContext).load(selectedImageFile).fit().centerCrop().into((ImageView) findViewById(R.id.details_imageview));
                        sendImage();
                    } else {
                        Utils.toaster(myContext, "Unable to attach image. Please try again.");
                    }
                } else {
                    Utils.toaster(myContext, "Unable to pick image. Please try again.");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the picker for a single image, with a camera option and album folders, and saves
     * camera shots under the app name.
     */
    private void showImagePickerDialog() {
        ImagePicker.with(this)
                .setToolbarColor("#EC5237")
                .setStatusBarColor("#861804")
                .setToolbarTextColor("#FFFFFF")
                .setToolbarIconColor("#FFFFFF")
                .setProgressBarColor("#435F9C")
                .setBackgroundColor("#FAFAFA")
                .setCameraOnly(false)
                .setMultipleMode(false)
                .setFolderMode(true)
                .setShowCamera(true)
                .setFolderTitle("Albums")
                .setDoneTitle("Done")
                .setSavePath(getString(R.string.app_name))
                .start();
    }

    /**
     * The connection callbacks are empty; getUserLocation reads the location only when a button is
     * pressed.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Sends the current fix to "addLocation/v2/Project" for the work item, so it needs scheme and
     * mLastKnownLocation to be set. Slow networks and failures store the request locally.
     */
    public void updateLocation() {
        final MyRequestParams params = new MyRequestParams();
        params.add("mobilenumber", "" + Utils.loadMobileNumber(myContext));
        params.add("latitude", mLastKnownLocation.getLatitude() + "");
        params.add("longitude", mLastKnownLocation.getLongitude() + "");
        params.add("project_id", "" + scheme.getProjectId());
        params.add("role", Utils.loadUserRoleName(myContext));

        Utils.logger(params.toString());

        if (isNetworkSpeedSlow())
            handleFormFailure("addLocation/v2/Project", params, "Location update request was saved successfully.");
        else
            RESTClient.post(this, "addLocation/v2/Project", params, new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Utils.toaster(myContext, "Location update successfully.");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    handleFormFailure("addLocation/v2/Project", params, "Location update request was saved successfully.");
                }
            });
    }

    /**
     * Sends the current fix as a "geo_tag" post for the asset whose id was read in
     * prepareForDynamic, with the same slow-network and failure storage as sendImage.
     */
    private void updateLocationAssets() {
        final MyRequestParams params = new MyRequestParams();
        params.add("post_type", "geo_tag");
        params.add("post_id", projectId);
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));
        params.add("latitude", mLastKnownLocation.getLatitude() + "");
        params.add("longitude", mLastKnownLocation.getLongitude() + "");

        Utils.logger(params.toString());

        if (isNetworkSpeedSlow())
            handleFormFailure("listInfo/v2/all", params, "Location update request was saved successfully.");
        else
            RESTClient.post(this, "listInfo/v2/all", params, new MyJsonHttpResponseHandler(this, getProgressDialog()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Utils.logger(response.toString());
                    Utils.toaster(myContext, "Location update successfully.");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    handleFormFailure("listInfo/v2/all", params, "Location update request was saved successfully.");
                }
            });
    }

    /**
     * Asks for read and write storage access; the download starts only from onPermissionsGranted
     * once access is given.
     */
    public void onDownload(View view) {
        requestAppPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                R.string.permissions_storage, PERMISSION_READ_EXTERNAL_STORAGE);
    }

    /**
     * Shows progress, deletes any file with the guessed name in the public Downloads folder, and
     * enqueues the download there so it is stored under that name. The progress indicator is
     * hidden by the completion receiver.
     */
    private void startDownload() {
        showProgress();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // The name is guessed from the URL alone, since no content disposition or MIME type is
        // passed.
        String filename = URLUtil.guessFileName(downloadUrl, null, null);
        Utils.logger("filename: " + filename);

        //check and delete existing file
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + filename;
        File file = new File(path);
        if (file.exists()) {
            Utils.logger("file deleted");
            file.delete();
        }

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.allowScanningByMediaScanner();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // The returned id is what the receiver filters on.
        downloadId = downloadManager.enqueue(request);
    }

    /**
     * Looks up the MIME type from the URL's file extension; it returns null when there is no
     * extension or it is unknown.
     */
    public String getMimeType(String url) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * Registration here and removal in onPause keep the receiver active only while the screen is
     * in the foreground; a download finishing while paused is not handled here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * On any completed download, hides the progress indicator. Below Android N it queries the
     * saved id and, if that download succeeded, opens the local file with a type guessed from
     * downloadUrl. From N on it shows a dialog whose OK button opens the system downloads list.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Utils.logger("onReceive Download");
            hideProgress();
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Only the download enqueued by startDownload is looked up, through the id
                    // saved in downloadId.
                    query.setFilterById(downloadId);
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    // An empty cursor or a failed status leads to no viewer; the cursor is closed
                    // in both cases.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            Intent myIntent = new Intent(Intent.ACTION_VIEW);
                            String mimeString = getMimeType(downloadUrl);
                            myIntent.setDataAndType(Uri.parse(uriString), mimeString);
                            // A new-task flag is set because the receiver's context starts the
                            // viewer; a missing handler shows a toast instead.
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                context.startActivity(myIntent);
                            } catch (ActivityNotFoundException e) {
                                Utils.toaster(myContext, "No handler for this type of file.");
                            }
                        }
                    }
                    c.close();
                } else {
                    new MaterialDialog.Builder(myContext)
                            .content("Download complete")
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                                }
                            }).cancelable(true)
                            .show();
                }
            }
        }
    };

    /**
     * Both accept and reject buttons use this handler; a tag of "1" means approve, anything else
     * reject. Sends the leave id and the balance id taken from the leave balance JSON. On success
     * it confirms, and pressing OK closes the screen.
     */
    public void onLeaveAccept(final View view) {
        RequestParams params = new RequestParams();
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));
        params.add("status", view.getTag().toString().equalsIgnoreCase("1") ? "approved" : "rejected");
        params.add("leave_ID", leave.getId());

        try {
            JSONObject jsonObject = new JSONObject(leave.getLeaveBalanceStr());
            // If the balance JSON does not parse, the parameter is not added and the request is
            // still sent.
            params.add("leave_balance_ID", jsonObject.optString("leave_balance_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Utils.logger(params.toString());
        RESTClient.post(this, "registerLeaveBy/v2/User", params, new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.logger(response.toString());

                new MaterialDialog.Builder(myContext)
                        .content("Leave has been " + (view.getTag().toString().equalsIgnoreCase("1") ? "approved" : "rejected") + ".")
                        .positiveText(android.R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                finish();
                            }
                        }).cancelable(true)
                        .show();
            }
        });
    }

    /**
     * Marks the shown work, asset or progress entry as verified by posting "verified" = "1" with
     * the matching post type. Other screen types send no post id or type.
     */
    public void onApprove(final View view) {
        RequestParams params = new RequestParams();
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));

        if (type.equalsIgnoreCase("scheme")) {
            params.add("post_id", scheme.getProjectId());
            params.add("post_type", "project");
        } else if (type.equalsIgnoreCase("dynamic") && menu.getSlug().equalsIgnoreCase("important_assets")) {
            params.add("post_id", projectId);
            params.add("post_type", "important_assets");
        } else if (type.equalsIgnoreCase("progress")) {
            params.add("post_id", projectId);
            params.add("post_type", "project_progress");
        }
        params.add("verified", "1");

        RESTClient.post(this, "listInfo/v2/all", params, new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.logger(response.toString());
                Utils.toaster(myContext, "Approved");
                // Hides the pressed button after success so the same record is not approved twice
                // from this screen.
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Does nothing when the work has no comments; otherwise opens the list of comments for this
     * work.
     */
    public void onComment(View view) {
        if (scheme.getProjectCommentArray().length <= 0) return;
        Intent intent = new Intent(myContext, MasterActivity.class);
        intent.putExtra("type", "comment");
        intent.putExtra("scheme", scheme);
        startActivity(intent);
    }

    /**
     * Does nothing when the work has no progress entries; otherwise opens the progress list.
     */
    public void onProgress(View view) {
        if (scheme.getProjectProgressArray().length <= 0) return;
        Intent intent = new Intent(myContext, MasterActivity.class);
        intent.putExtra("type", "progress");
        intent.putExtra("scheme", scheme);
        startActivity(intent);
    }

    /**
     * Passes the raw attendance JSON on to the on-duty form and closes this screen, so returning
     * skips this details view.
     */
    public void onDuty(View view) {
        String jsonStr = getIntent().getStringExtra("jsonObject");
        Intent intent = new Intent(myContext, DynamicFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "onDuty");
        intent.putExtra("jsonObject", jsonStr);
        startActivity(intent);
        finish();
    }

}
