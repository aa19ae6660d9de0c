/*
 * Builds one of several data-entry forms at run time from the "type" intent extra, adds each
 * widget to rootLayout, and posts the collected values to a REST endpoint. Every widget builder
 * seeds a key in formParams and its listeners overwrite that key, so formParams is the single
 * source each on* submit method copies into the request, adding a picked image or file under the
 * widget's tag. Location forms connect a GoogleApiClient and host a map whose centre feeds the
 * latitude and longitude keys; from then on the form cannot be submitted until a fix exists. The
 * inspection form is built in two steps: first a nearby-project picker once a fix is known, then
 * sector, sub sector, service and per-service fields taken from cached search parameters. When the
 * network is judged slow or a request fails, the params are stored locally through
 * Utils.saveRequestParams and a dialog closes the screen.
 */
package com.lorvinia.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvinia.android.adapter.GenericAdapter;
import com.lorvinia.android.adapter.GenericGridAdapter;
import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.custom.MyRecyclerView;
import com.lorvinia.android.custom.MyRequestParams;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Generic;
import com.lorvinia.android.model.LocalRequestParam;
import com.lorvinia.android.model.Project;
import com.lorvinia.android.model.ProjectProgress;
import com.lorvinia.android.model.SearchParam;
import com.lorvinia.android.model.Sector;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.picasso.Picasso;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map, date picker, file picker and Play services connection callbacks itself, so
 * this one instance receives every asynchronous result. The fields below hold the widgets of
 * whichever form was built, and those callbacks write into them and into formParams.
 */
public class DynamicFormActivity extends MyActivity implements OnMapReadyCallback, DatePickerDialog.OnDateSetListener, FilePickerCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Field kinds for createEditText: text and number differ only in keyboard input type, textarea
     * shows three lines, and date takes no typing but opens a picker whose result onDateSet
     * stores.
     */
    private static final int INPUT_TEXT = 0;
    private static final int INPUT_TEXTAREA = 1;
    private static final int INPUT_NUMBER = 2;
    private static final int INPUT_DATE = 3;

    /**
     * Tells onDateSet which control opened the shared picker callback: a date field, or the leave
     * form's exclude-days button.
     */
    private static final int DATEPICKER_DATE = 1;
    private static final int DATEPICKER_EXCLUDE = 2;

    /**
     * Request code passed to requestAppPermissions for storage access; onPermissionsGranted opens
     * the file picker only for this code.
     */
    private final static int PERMISSION_STORAGE = 777;
    /**
     * Form keys of the leave form; calculateDateDiff and checkDateInRange read the start, end and
     * half-day values back from formParams under these names.
     */
    private final static String LEAVE_START_DATE = "on_or_from";
    private final static String LEAVE_END_DATE = "to";
    private final static String LEAVE_EXCLUDED_DATES = "excluded_dates";
    private final static String LEAVE_HALF_DAY = "half_day";
    private final static String DAYS_LABEL = "No. of Days: ";

    LinearLayout rootLayout;

    String type;
    /**
     * Name-to-value map of every field shown. Builders seed each key with a default when the
     * widget is made, listeners overwrite it, and each submit method copies every entry into the
     * request. The mobile number put in onCreate is therefore sent with every form.
     */
    HashMap<String, String> formParams = new HashMap<>();

    /**
     * Top margin in pixels, derived from 20dp in onCreate and applied by every builder; textSize
     * is applied in sp.
     */
    int margin;
    int textSize;
    /**
     * These refer to the most recently created upload widgets; createImageUpload and
     * createFileUpload reassign them, and the submit methods read their tags as the upload keys.
     */
    ImageView uploadImageView;
    TextView crossTextView, uploadTextView;
    TextView attendanceTextView;
    MaterialEditText startdateEditText, enddateEditText, titleEditText, commentEditText, addressEditText, reportDateEditText, contentEditText;

    EditText projectTitleEditText, projectDesEditText;

    /**
     * Image chosen through the image picker after passing through resizeBitmap, or null; it is
     * attached under uploadImageView's tag on submit.
     */
    File selectedImageFile;
    /**
     * File chosen through the file picker, or null; onBroadcast attaches it under uploadTextView's
     * tag.
     */
    File selectedAttachmentFile;

    /**
     * Date field whose touch last opened a picker; its tag carries the form key that onDateSet
     * writes the chosen date under.
     */
    MaterialEditText selectedEditText;

    // scheme
    FusedLocationProviderClient mFusedLocationClient;
    /**
     * Last fix from the fused provider; submitForm, the geofence test and the nearby-project
     * request all read it.
     */
    Location mLastKnownLocation;
    GoogleMap mMap;
    /**
     * Project passed as the scheme extra; used by the update and feedback forms for its id and
     * name.
     */
    Project scheme;

    // leave
    TextView dayDiffTextView;
    /**
     * Holds DATEPICKER_DATE or DATEPICKER_EXCLUDE, set just before a picker is shown, so the
     * shared onDateSet knows what to do with the date.
     */
    int currentDatePickerType;
    /**
     * Number of dates accepted into the exclude list; calculateDateDiff subtracts it from the day
     * count it returns, and the clear button resets it to 0.
     */
    int excludedDateCount;
    TextView excludeDateTextView;
    /**
     * True when no arrival was saved today, so the attendance form records an arrival; false means
     * it records a departure.
     */
    boolean isArrival;

    FilePicker filePicker;

    // location
    FrameLayout mapFrameLayout;
    /**
     * Set once a map is attached; from then on submitForm refuses to proceed while
     * mLastKnownLocation is still null.
     */
    boolean hasLocation;
    /**
     * Built lazily by buildLocationClient; when connected, onConnected either attaches the map or
     * asks for the fix directly.
     */
    GoogleApiClient mGoogleApiClient;

    // start inspection
    MaterialSpinner serviceSpinner, subSectorSpinner, projectSpinner;
    /**
     * Container for the fields that depend on the chosen service; populateInspectionStatusForm
     * empties and refills it.
     */
    LinearLayout inspectionFormLayout;
    /**
     * Sub sector currently chosen; its stored JSON supplies both the service list and the
     * per-service fields.
     */
    SearchParam selectedSubSector;
    /**
     * Lists backing the sector, sub sector and service spinners; spinner positions index straight
     * into them, so each list must stay in step with its spinner's items.
     */
    ArrayList<SearchParam> subSectors = new ArrayList<>();
    ArrayList<SearchParam> sectors = new ArrayList<>();
    ArrayList<SearchParam> services = new ArrayList<>();
    /**
     * Keys added by the current service's dynamic fields, kept so they can be removed from
     * formParams when another service is chosen.
     */
    ArrayList<String> inspectionFormParms = new ArrayList<>();

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_dynamic_form;
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    protected String getToolbarTitle() {
        // This is the only assignment of the type field, and onCreate reads it after
        // super.onCreate returns, so this title lookup has to have run by then. The type extra is
        // required; matches are case-insensitive and an unrecognised value is shown through
        // Utils.beautifyString.
        type = getIntent().getStringExtra("type");

        String title = "";
        if (type.equalsIgnoreCase("scheme_update")) {
            title = "Status Update Form";
        } else if (type.equalsIgnoreCase("scheme_feedback")) {
            title = "Feedback Form";
        } else if (type.equalsIgnoreCase("leave")) {
            title = "Leave Form";
        } else if (type.equalsIgnoreCase("scheme")) {
            title = "Add Work";
            String subType = getIntent().getStringExtra("subtype");
            if (subType != null && subType.equals("asset")) {
                title = "Add Asset";
            }
        } else if (type.equalsIgnoreCase("broadcast")) {
            title = "Send Broadcast";
        } else if (type.equalsIgnoreCase("geotag_office")) {
            title = "Geotag Landmark";
        } else if (type.equalsIgnoreCase("attendance")) {
            title = "My Presence";
        } else if (type.equalsIgnoreCase("onDuty")) {
            title = "On Duty";
        } else {
            title = Utils.beautifyString(type);
        }
        return title;
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        // Only the storage request opens the file picker; other request codes are ignored here.
        if (requestCode == PERMISSION_STORAGE) {
            showFilePickerDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the cached data the forms are built from, the user is sent to ErrorActivity with
        // type caching and this screen closes before any view is built.
        if (!isAllDataCached()) {
            Intent intent = new Intent(myContext, ErrorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type", "caching");
            startActivity(intent);
            finish();
            return;
        }

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, Yes opens the system location settings and No reports the refusal through
        // sendGPSReject; both close the screen. The dialog does not block, so the form below is
        // built at once either way, and dismissing it leaves the form open.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new MaterialDialog.Builder(myContext)
                    .content(R.string.msg_confirm_gps)
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            finish();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            sendGPSReject();
                            finish();
                        }
                    })
                    .cancelable(true)
                    .show();
        }

        // 20dp converted to pixels is the margin every builder uses; the text size of 16 is
        // applied in sp.
        margin = (int) Utils.getPixelFromDp(myContext, 20);
        textSize = 16;

        rootLayout = findViewById(R.id.dynamic_form_root);
        // Seeded first so every submission carries the mobile number; the inspection picker
        // re-adds it after clearing formParams.
        formParams.put("mobilenumber", Utils.loadMobileNumber(myContext));

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(myContext);

        // Each prepare method seeds its fixed keys and then builds its widgets; a type with no
        // branch here leaves an empty form.
        if (type.equalsIgnoreCase("scheme_update")) {
            prepareForSchemeUpdate();
        } else if (type.equalsIgnoreCase("scheme_feedback")) {
            prepareForSchemeFeedback();
        } else if (type.equalsIgnoreCase("leave")) {
            prepareForLeave();
        } else if (type.equalsIgnoreCase("scheme")) {
            prepareForScheme();
        } else if (type.equalsIgnoreCase("broadcast")) {
            prepareForBroadcast();
        } else if (type.equalsIgnoreCase("geotag_office")) {
            prepareForGeotagOffice();
        } else if (type.equalsIgnoreCase("attendance")) {
            prepareForAttendance();
        } else if (type.equalsIgnoreCase("onDuty")) {
            prepareForOnDuty();
        } else if (type.equalsIgnoreCase("inspection")) {
            prepareForInspection();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // restore the callback
        DatePickerDialog dpd = (DatePickerDialog) getFragmentManager().findFragmentByTag("DatePickerDialog");
        if (dpd != null) dpd.setOnDateSetListener(this);
    }

    @Override
    protected void onDestroy() {
        // Disconnects the client that buildLocationClient created, if any form created one.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Image picker result: only the first image is kept, passed through resizeBitmap and
        // previewed in the current uploadImageView with the cross shown. A null from resizeBitmap
        // leaves no image and shows a toast; an empty list shows a toast and leaves any earlier
        // image in place.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
            if (images != null && images.size() > 0) {
                Image firstImage = images.get(0);

                selectedImageFile = resizeBitmap(new File(firstImage.getPath()));
                if (selectedImageFile != null) {
                    Picasso.with(myContext)
                            .load(selectedImageFile)
                            .fit()
                            .centerCrop()
                            .into(uploadImageView);
                    crossTextView.setVisibility(View.VISIBLE);
                } else {
                    Utils.toaster(myContext, "Unable to attach image. Please try again.");
                }
            } else {
                Utils.toaster(myContext, "Unable to pick image. Please try again.");
            }
        } else if (requestCode == 7555 && resultCode == RESULT_OK) {
            filePicker.submit(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // A form with a map gets a fresh SupportMapFragment in mapFrameLayout, replacing any
        // already there, and the fix follows from onMapReady. The inspection flow has no map at
        // this point, so it asks for the fix directly, which leads on to getNearbyProjects.
        if (mapFrameLayout != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(mapFrameLayout.getId(), mapFragment)
                    .commit();
            mapFragment.getMapAsync(DynamicFormActivity.this);
            hasLocation = true;
        } else {
            getUserLocation();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Zoom controls on and map toolbar off; the fix request then centres the camera and starts
        // feeding the map centre into formParams.
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        getUserLocation();
    }

    private void showFilePickerDialog() {
        // A new picker is built on each pick and kept in the field so onActivityResult can submit
        // the result to it; only application MIME types are offered.
        filePicker = new FilePicker(this);
        filePicker.setFilePickerCallback(this);
        filePicker.setCacheLocation(400);
        filePicker.setMimeType("application/*");
        filePicker.pickFile();
    }

    /**
     * The MIME type is only logged when a file is chosen; nothing else depends on it.
     */
    private String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(extension);
        } else {
            return "unknown";
        }
    }

    @Override
    public void onFilesChosen(List<ChosenFile> list) {
        Utils.logger("onFilesChosen");
        for (ChosenFile file : list) {
            Utils.logger("onFilesChosen: " + file);
        }

        // Only the first chosen file is kept; its name is shown in uploadTextView, and onBroadcast
        // sends the file under that view's tag.
        if (list.size() > 0) {
            Utils.logger("file chosen");
            ChosenFile file = list.get(0);
            Utils.logger("Extension: " + getMimeType(file.getOriginalPath()));

            selectedAttachmentFile = new File(file.getOriginalPath());
            uploadTextView.setText(selectedAttachmentFile.getName());
        }
    }

    @Override
    public void onError(String s) {
        Utils.toaster(myContext, s);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Builds dd/MM/yyyy with zero padding and English digits; monthOfYear is zero-based, so
        // dayOfMonth 5 and monthOfYear 2 give 05/03/ followed by the year. This is the format
        // checkDateInRange and calculateDateDiff parse.
        String date = String.format(Locale.ENGLISH, "%02d", dayOfMonth)
                + "/" + String.format(Locale.ENGLISH, "%02d", (monthOfYear + 1))
                + "/" + year;

        if (currentDatePickerType == DATEPICKER_DATE) {
            // The tag was set to the field's form key when it was touched, so the date is stored
            // under that key.
            String editTextTag = selectedEditText.getTag().toString();
            if (selectedEditText != null) {
                selectedEditText.setText(date);
                formParams.put(editTextTag, date);
            }
            // Changing either leave bound recomputes the day label; a parse failure blanks it.
            if (editTextTag.equalsIgnoreCase(LEAVE_START_DATE) || editTextTag.equalsIgnoreCase(LEAVE_END_DATE)) {
                try {
                    calculateDateDiff();
                } catch (ParseException e) {
                    e.printStackTrace();
                    dayDiffTextView.setText("");
                }
            }
        } else if (currentDatePickerType == DATEPICKER_EXCLUDE) {
            // The new date is appended with a comma separator but kept only when it lies strictly
            // between start and end; a date picked twice is appended and counted twice. An
            // accepted date updates the shown list, the value sent and the count, then the day
            // label.
            String excludeDates = excludeDateTextView.getText().toString();
            if (excludeDates.isEmpty()) {
                excludeDates += date;
            } else {
                excludeDates += ", " + date;
            }
            try {
                if (checkDateInRange(date)) {
                    excludeDateTextView.setText(excludeDates);
                    formParams.put(LEAVE_EXCLUDED_DATES, excludeDates);

                    excludedDateCount++;
                    calculateDateDiff();
                } else {
                    showMessage(R.string.msg_error_date_range);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when both leave bounds are set and inputDate lies strictly after the start and
     * before the end, so the start and end days themselves are refused. The bounds are seeded as
     * empty strings by createEditText, which is why isEmpty guards the parse.
     */
    private boolean checkDateInRange(String inputDate) throws ParseException {
        SimpleDateFormat input = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String startDateText = formParams.get(LEAVE_START_DATE);
        String endDateText = formParams.get(LEAVE_END_DATE);

        if (startDateText.isEmpty() || endDateText.isEmpty()) {
            return false;
        }

        Date startDate = input.parse(startDateText);
        Date endDate = input.parse(endDateText);
        Date inputDateObject = input.parse(inputDate);

        return inputDateObject.after(startDate) && inputDateObject.before(endDate);
    }

    /**
     * Returns the leave length in whole days, or -1 when a bound is empty or the end precedes the
     * start, and writes the day label as a side effect. The millisecond difference is truncated to
     * days and one is added to count both ends: a start four days before the end gives 4, shown
     * and returned as 5.
     */
    private long calculateDateDiff() throws ParseException {
        SimpleDateFormat input = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String startDateText = formParams.get(LEAVE_START_DATE);
        String endDateText = formParams.get(LEAVE_END_DATE);

        if (startDateText.isEmpty() || endDateText.isEmpty()) {
            dayDiffTextView.setText("");
            return -1;
        }

        Date startDate = input.parse(startDateText);
        Date endDate = input.parse(endDateText);
        long diff = endDate.getTime() - startDate.getTime();
        long d = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        if (d < 0) {
            dayDiffTextView.setText("End date must be greater than or equal to the start date.");
            return -1;
        }

        // Same-day leave: with a half-day choice other than NA the label reads 0.5 while d stays
        // 0. The half-day spinner's first option, FN, is what formParams holds until the user
        // picks another.
        if (d == 0) {
            if (!formParams.get(LEAVE_HALF_DAY).equalsIgnoreCase("NA")) {
                dayDiffTextView.setText(DAYS_LABEL + "0.5");
            } else {
                d = d + 1;
                dayDiffTextView.setText(DAYS_LABEL + d);
            }
        } else {
            d = d + 1;
            dayDiffTextView.setText(DAYS_LABEL + d);
        }

        // Excluded dates reduce only the returned value, not the label: 5 days with 2 excluded
        // returns 3 while the label still reads 5.
        if (excludedDateCount > 0) {
            d = d - excludedDateCount;
        }

        return d;
    }

    /**
     * Reads the last known fix; on success it enables the my-location layer, feeds the form's
     * location keys from the fix and then from each camera stop, and centres the map at zoom 14.
     * Without a map, the inspection flow moves on to getNearbyProjects instead.
     */
    public void getUserLocation() {
        // Both fine and coarse permission must be granted; if either is missing the method returns
        // without a fix (the inspection's first step through getNearbyProjects, which hides its
        // progress).
        if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (mMap == null && type.equalsIgnoreCase("inspection")) getNearbyProjects();
            return;
        }

        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A null last location leaves every field untouched, so hasLocation forms
                        // keep refusing to submit until a later call produces a fix; the inspection's
                        // first step still goes on to getNearbyProjects, which hides its progress.
                        if (location != null) {
                            mLastKnownLocation = location;

                            if (mMap != null && ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                mMap.setMyLocationEnabled(true);
                                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                            }

                            if (mLastKnownLocation != null) {
                                // The fix seeds the location keys at once; afterwards, each time
                                // the camera stops, the map centre under the fixed pin drawn by
                                // createLocation replaces them, so dragging the map chooses the
                                // submitted position.
                                if (mapFrameLayout != null) {
                                    Utils.logger("setting mLastKnownLocation: " + mLastKnownLocation.getLatitude() + ", " + mLastKnownLocation.getLongitude());
                                    setLocationInFormParams(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                                    mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                                        @Override
                                        public void onCameraIdle() {
                                            LatLng target = mMap.getCameraPosition().target;
                                            Utils.logger("onCameraIdle: " + target.toString());
                                            setLocationInFormParams(target.latitude, target.longitude);
                                        }
                                    });
                                }

                                // With a map only the camera moves; without one, the inspection
                                // flow fetches nearby projects using this fix.
                                if (mMap != null) {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()), 14));
                                } else if (type.equalsIgnoreCase("inspection")) {
                                    getNearbyProjects();
                                }
                            }
                        } else if (mMap == null && type.equalsIgnoreCase("inspection")) {
                            getNearbyProjects();
                        }
                    }
                });
    }

    private void setLocationInFormParams(double latitude, double longitude) {
        // The container's tag holds the two key names joined by a comma, such as
        // departure_latitude,departure_longitude, so a latitude of 12.5 is stored under
        // departure_latitude as the string 12.5.
        String tag = mapFrameLayout.getTag().toString();
        String[] tags = tag.split(",");
        formParams.put(tags[0], latitude + "");
        formParams.put(tags[1], longitude + "");
    }

    private void showImagePickerDialog() {
        // Attendance is camera-only unless the stored setting allows attendance photos, in which
        // case the gallery is offered too; other forms always offer both. Only one image is
        // picked, and its result comes back through onActivityResult.
        boolean isCamera = (type.equalsIgnoreCase("attendance")) ? !Utils.loadAllowAttendancePhoto(myContext) : false;
        ImagePicker.with(this)
                .setToolbarColor("#ec5237")
                .setStatusBarColor("#861804")
                .setToolbarTextColor("#FFFFFF")
                .setToolbarIconColor("#FFFFFF")
                .setProgressBarColor("#435f9c")
                .setBackgroundColor("#FAFAFA")
                .setCameraOnly(isCamera)
                .setMultipleMode(false)
                .setFolderMode(true)
                .setShowCamera(true)
                .setFolderTitle("Albums")
                .setDoneTitle("Done")
                .setSavePath(getString(R.string.app_name))
                .start();
    }

    private void deattachImage() {
        // Clears the pending image and restores the plus icon; the cross stays hidden until
        // another image is attached.
        selectedImageFile = null;
        Picasso.with(myContext)
                .load(R.drawable.ic_plus)
                .fit()
                .centerCrop()
                .into(uploadImageView);
        crossTextView.setVisibility(View.GONE);
    }

    private void handleFormFailure(String url, MyRequestParams params) {
        // Stores the request for later without showing any dialog.
        handleFormFailure(url, params, 0);
    }

    private void handleFormFailure(String url, MyRequestParams params, int message) {
        // Saves the url and params through Utils.saveRequestParams. A non-zero message resource
        // also shows a dialog that cannot be cancelled and whose OK button closes the screen.
        LocalRequestParam requestParam = new LocalRequestParam(url, params);
        Utils.saveRequestParams(myContext, requestParam);
        if (message != 0) {
            new MaterialDialog.Builder(myContext)
                    .content(message)
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    })
                    .cancelable(false)
                    .show();
        }
    }

    // get the user's own jurisdictions
    private ArrayList<SearchParam> getJusrisdictions() {
        // Names and ids are comma-separated parallel lists; entry i pairs ids[i] with names[i], so
        // names A,B with ids 7,9 give (7, A) and (9, B). The id list must have at least as many
        // entries as the name list.
        ArrayList<SearchParam> options = new ArrayList<>();
        String[] names, ids;

        names = Utils.loadUserJurisdiction(myContext).split(",");
        ids = Utils.loadUserJurisdictionId(myContext).split(",");

        for (int i = 0; i < names.length; i++) {
            options.add(new SearchParam(ids[i], names[i]));
        }

        return options;
    }

    // get the user's own and child jurisdictions
    private ArrayList<SearchParam> getAllJusrisdictions() {
        // Own jurisdictions come first, then child ones when any are stored; each pair of lists
        // must line up index by index as in getJusrisdictions.
        ArrayList<SearchParam> options = new ArrayList<>();
        String[] names, ids;

        names = Utils.loadUserJurisdiction(myContext).split(",");
        ids = Utils.loadUserJurisdictionId(myContext).split(",");

        for (int i = 0; i < names.length; i++) {
            options.add(new SearchParam(ids[i], names[i]));
        }

        // An empty child list is skipped, since splitting an empty string would still yield one
        // empty name.
        if (!Utils.loadUserChildJurisdiction(myContext).isEmpty()) {
            names = Utils.loadUserChildJurisdiction(myContext).split(",");
            ids = Utils.loadUserChildJurisdictionId(myContext).split(",");

            for (int i = 0; i < names.length; i++) {
                options.add(new SearchParam(ids[i], names[i]));
            }
        }

        return options;
    }

    private JSONObject getParamOptions() {
        // The cached search parameters are parsed again on every call; text that is not valid JSON
        // leaves the result null.
        JSONObject paramOptions = null;
        try {
            paramOptions = new JSONObject(Utils.loadJSONObject(myContext, "getAllSearchParametersAdvance/v2/searchparams"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paramOptions;
    }

    private ArrayList<SearchParam> getSearchParams(String array, String id, String value, boolean includingObject) {
        JSONObject options = getParamOptions();
        ArrayList<SearchParam> params = new ArrayList<>();
        // Each element of the named array is an object, and id and value name the fields read into
        // the SearchParam: with cat_ID and cat_name, an element with cat_ID 5 and cat_name North
        // becomes id 5, name North. A missing array gives an empty list.
        JSONArray rows = options.optJSONArray(array);
        if (rows != null) {
            for (int index = 0; index < rows.length(); index++) {
                JSONObject object = rows.optJSONObject(index);
                SearchParam param = new SearchParam(object.optString(id), object.optString(value));
                // Keeping the row's JSON lets later code read fields beyond the id and name from
                // the chosen entry.
                if (includingObject) {
                    param.setJsonObject(object.toString());
                }
                params.add(param);
            }
        }
        return params;
    }

    private ArrayList<SearchParam> getSearchParams(String array, String id, String value) {
        return getSearchParams(array, id, value, false);
    }

    private ArrayList<SearchParam> getSearchParams(String array) {
        JSONObject options = getParamOptions();
        ArrayList<SearchParam> params = new ArrayList<>();
        // Here the named entry is an object rather than an array: each key becomes the id and its
        // string value the name, so a key Complete with value Completed gives id Complete, name
        // Completed. Entries follow the JSONObject's key iterator.
        JSONObject rows = options.optJSONObject(array);
        if (rows != null) {
            Iterator<String> iterator = rows.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = rows.optString(key);
                SearchParam param = new SearchParam(key, value);
                params.add(param);
            }
        }
        return params;
    }

    private ArrayList<SearchParam> getFinancialYear() {
        return getSearchParams("financial_year", "financial_year_ID", "financial_year_title");
    }

    private ArrayList<SearchParam> getDesignations() {
        return getSearchParams("designations", "term_id", "name");
    }

    private ArrayList<SearchParam> getDepartments() {
        return getSearchParams("departments", "departments_ID", "departments_title");
    }

    /**
     * Only the scheme list keeps each row's JSON, because its reporting_parameters later supply
     * the sub sectors, services and per-service fields.
     */
    private ArrayList<SearchParam> getScheme() {
        return getSearchParams("scheme", "scheme_ID", "scheme_title", true);
    }

    private ArrayList<SearchParam> getCategory() {
        return getSearchParams("category", "cat_ID", "cat_name");
    }

    private ArrayList<SearchParam> getAssetsCategory() {
        JSONObject options = getParamOptions();
        ArrayList<SearchParam> params = new ArrayList<>();
        // A plain array of strings; each string serves as both id and name.
        JSONArray rows = options.optJSONArray("assets_category");
        if (rows != null) {
            for (int index = 0; index < rows.length(); index++) {
                String assetCategory = rows.optString(index);
                SearchParam param = new SearchParam(assetCategory, assetCategory);
                params.add(param);
            }
        }
        return params;
    }

    private ArrayList<SearchParam> getProjectStatus() {
        return getSearchParams("project_status");
    }

    private ArrayList<SearchParam> getProgressStatus() {
        return getSearchParams("physical_progress");
    }

    private void prepareForSchemeUpdate() {
        // Both scheme forms require the project extra; post_type project_progress and project_id
        // tie the update to that project.
        scheme = getIntent().getParcelableExtra("scheme");
        formParams.put("post_type", "project_progress");
        formParams.put("project_id", scheme.getProjectId());
        createFormForSchemeUpdate(scheme.getName());
    }

    private void prepareForSchemeFeedback() {
        scheme = getIntent().getParcelableExtra("scheme");
        // The project id is sent as post_ID for the feedback form.
        formParams.put("post_ID", "" + scheme.getProjectId());
        createFormForSchemeFeedback(scheme.getName());
    }

    private void prepareForLeave() {
        // get objects
        ArrayList<SearchParam> leaveTypes = getIntent().getParcelableArrayListExtra("leaveTypes");

        // Half-day options in display order; createSpinner selects the first, so FN is stored
        // until another is picked.
        ArrayList<SearchParam> halfDay = new ArrayList<>();
        halfDay.add(new SearchParam("FN", "Fore Noon"));
        halfDay.add(new SearchParam("AN", "After Noon"));
        halfDay.add(new SearchParam("NA", "Not Applicable"));

        // Title and content are generated from the mobile number rather than entered by the user.
        formParams.put("post_title", Utils.loadMobileNumber(myContext) + "'s Leave Application");
        formParams.put("post_content", Utils.loadMobileNumber(myContext) + "'s Leave Application");

        createFormForLeave(leaveTypes, halfDay);
    }

    private void prepareForScheme() {
        String subType = getIntent().getStringExtra("subtype");
        // A null subtype builds the project layout and any non-null subtype builds the asset
        // layout, while only asset switches entry_type to important_assets.
        String entryType = "project";

        if (subType != null && subType.equals("asset")) {
            entryType = "important_assets";
        }

        formParams.put("entry_type", entryType);
        createFormForScheme(subType == null);
    }

    private void prepareForBroadcast() {
        formParams.put("post_type", "notice");
        // The stored user id is sent as the notice's author.
        formParams.put("post_author", "" + Utils.loadUserId(myContext));
        createFormForBroadcast();
    }

    private void prepareForGeotagOffice() {
        formParams.put("post_type", "geo_tag");
        createFormForGeotagOffice();
    }

    private void prepareForAttendance() {
        formParams.put("post_type", "attendance");
        formParams.put("post_title", Utils.loadName(myContext) + "'s Attendance");

        // isArrivalAttendanceGiven is true when an arrival was saved today, in which case the form
        // records a departure instead.
        isArrival = !isArrivalAttendanceGiven();

        createFormForAttendance();
    }

    private void prepareForOnDuty() {
        // The jsonObject extra describes the attendance row; text that is not valid JSON leaves an
        // empty object, so the id and title parts come out as empty strings.
        String jsonText = getIntent().getStringExtra("jsonObject");

        JSONObject attendanceObject = new JSONObject();
        try {
            attendanceObject = new JSONObject(jsonText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String id = attendanceObject.optString("attendance_ID");
        // Name, designation and panchayat on separate lines form the title shown above the note.
        String title = attendanceObject.optString("attendance_name") + "\n"
                + attendanceObject.optString("attendance_designation") + "\n"
                + attendanceObject.optString("attendance_panchayat");

        formParams.put("post_type", "attendance");
        formParams.put("post_id", id);
        formParams.put("on_duty", "Yes");

        createFormForOnDuty(title);
    }

    private void prepareForInspection() {
        // No widgets yet: the progress stays until getNearbyProjects runs after the location
        // client connects and a fix is sought.
        showProgress();
        buildLocationClient();
    }

    private void createFormForSchemeUpdate(String schemeTitle) {
        // reportDateEditText is kept because the reporting date is the one field onSchemeUpdate
        // requires.
        createTitle(schemeTitle);

        createSpinner("Financial Year", "financial_year", getFinancialYear());
        createSpinner("Status", "status", getProjectStatus());
        createSpinner("Block/Panchayat", "post_category", getAllJusrisdictions());

        createSpinner("Physical Progress", "physical_progress", getProgressStatus());

        createEditText("Comment", "post_title", INPUT_TEXT);
        createEditText("Total payment released till date", "total_payment_release_till_date", INPUT_NUMBER);
        createEditText("Last payment release date", "last_payment_release_date", INPUT_DATE);
        reportDateEditText = createEditText("Reporting Date", "reporting_date", INPUT_DATE);

        createImageUpload("Image Attachment", "project_progress_image");
        createLocation();
        createSubmitButton(getString(R.string.button_update));
    }

    private void createFormForSchemeFeedback(String schemeTitle) {
        createTitle(schemeTitle);

        // addressEditText holds the field labelled Comment and commentEditText the one labelled
        // Address; onSchemeFeedback requires both to be filled.
        addressEditText = createEditText("Comment", "comment", INPUT_TEXT);
        commentEditText = createEditText("Address", "address", INPUT_TEXT);

        createImageUpload("Image Attachment", "comment_image");
        createSubmitButton(getString(R.string.button_feedback));
    }

    private void createFormForLeave(ArrayList<SearchParam> leaveTypes, ArrayList<SearchParam> halfDay) {
        // The half-day key and dayDiffTextView are created before the date fields, and
        // calculateDateDiff, run whenever a date is picked, reads both.
        createLeaveBalance();
        createSpinner("Leave Type", "leave_type", leaveTypes);
        createSpinner("Half Day", LEAVE_HALF_DAY, halfDay);
        createSpinner("Block/Panchayat", "block_panchayat", getJusrisdictions());
        startdateEditText = createEditText("Start Date", LEAVE_START_DATE, INPUT_DATE);
        enddateEditText = createEditText("End Date", LEAVE_END_DATE, INPUT_DATE);
        dayDiffTextView = createTextView("No. of Days: 0");
        createChooseExcludeDates();
        createImageUpload("Upload Leave Application Image", "application");
        createSubmitButton("Apply");
    }

    private void createFormForScheme(boolean isProject) {
        // The title field is kept for validation; the project layout adds financial year and
        // status, the asset layout a category and contact details.
        createTitle("New Entry");
        titleEditText = createEditText("Title", "post_title", INPUT_TEXT);
        createSpinner("Block/Panchayat", "block_panchayat", getAllJusrisdictions());

        createSpinner("Scheme", "scheme", getScheme());

        if (isProject) {
            createSpinner("Financial Year", "financial_year", getFinancialYear());
            createSpinner("Status", "status", getProjectStatus());
        } else {
            createSpinner("Asset Category", "assets_category", getAssetsCategory());
            createEditText("Contact Person Name", "contact_person_name", INPUT_TEXT);
            createEditText("Contact Person Phone", "mobile_no", INPUT_TEXT);
        }

        createImageUpload("Image Attachment", "project_image");
        createLocation();
        createSubmitButton(getString(R.string.button_add));
    }

    private void createFormForBroadcast() {
        createTitle("Send Broadcast");
        titleEditText = createEditText("Title", "post_title", INPUT_TEXT);
        contentEditText = createEditText("Content", "post_content", INPUT_TEXT);
        createSpinner("Group", "designation", getDesignations());
        createSpinner("Office Name", "block_panchayat", getAllJusrisdictions());
        createSpinner("Department", "department", getDepartments());
        createFileUpload("Upload Attachment File", "downloadable_link");
        createImageUpload("Banner Image Attachment", "notice_image");
        createSubmitButton(getString(R.string.button_send));
    }

    private void createFormForGeotagOffice() {
        // The placeholder at position 0 has id ***, which onGeoTag refuses, so a real town,
        // village or ward must be chosen.
        ArrayList<SearchParam> categories = getCategory();
        categories.add(0, new SearchParam("***", "Select Town/Village/Ward"));

        createSearchableSpinner("Town/Village/Ward", "category_id", categories);
        createEditText("Landmark Title", "landmark_title", INPUT_TEXT);
        createLocation();
        createSubmitButton(getString(R.string.button_update));
    }

    private void createFormForAttendance() {
        // Arrival and departure use different image and location keys, so the server can tell the
        // two submissions apart.
        createSpinner("Block/Panchayat", "post_category", getJusrisdictions());
        createAttendance();
        createImageUpload("Attach Self Photo", (isArrival) ? "attendance_image" : "departure_image");
        if (isArrival) {
            createLocation();
        } else {
            createLocation("departure_latitude", "departure_longitude");
        }
        createSubmitButton(getString(R.string.button_send));
    }

    private void createFormForOnDuty(String title) {
        createTitle(title);
        createEditText("On Duty Note", "on_duty_note", INPUT_TEXT);
        createSubmitButton(getString(R.string.button_confirm));
    }

    private void createFormForInspection() {
        // Common tail of both inspection forms: comment, photo, map-chosen location and submit,
        // appended after the project-specific fields.
        createEditText("Enter Comment", "post_title", INPUT_TEXTAREA);
        createImageUpload("Image Upload", "project_progress_image");
        createLocation();
        createSubmitButton("Submit");
    }

    private void createFormForNewProjectInspection() {
        // Order is required: the sector spinner fills subSectors, the sub sector spinner reads
        // them, and the service spinner reads the chosen sub sector.
        createSectorSpinner();
        createSubSectorSpinner();
        createServiceSpinner();
        createFilteredJuridictionSearchableSpinner();

        // The stored sub sector's name labels the title and description hints; Project is used
        // when none is stored or it is not in the list.
        SearchParam subsector = getSearchParamById(subSectors, Utils.loadSubSectorId(myContext));
        String subsectorName = subsector != null ? subsector.getName() : "Project";

        projectTitleEditText = createEditText("Enter " + subsectorName + " Title", "project_title", INPUT_TEXT);
        projectDesEditText = createEditText("Enter " + subsectorName + " Description", "project_description", INPUT_TEXTAREA);

        // The status form is created empty and then filled for the service currently selected in
        // the spinner.
        inspectionFormLayout = createInspectionStatusForm();

        if (services.size() > 0) {
            populateInspectionStatusForm(services.get(serviceSpinner.getSelectedIndex()).getId());
        }

        String service = Utils.loadService(myContext);

        // Services whose name contains construct or maintenance, in lower case, ask for a project
        // status; every other service sends status Complete.
        if (service.toLowerCase().contains("construct") || service.toLowerCase().contains("maintenance")) {
            createSpinner("Project Status", "status", getProjectStatus());
        } else {
            formParams.put("status", "Complete");
        }
    }

    private void createFormForExistingProjectInspection(JSONObject projectObject) {
        // Finds the project's scheme by others.scheme_ID and then its sub sector by
        // others.sector_ID; if either is not found the method returns having added nothing,
        // leaving only the common inspection fields.
        sectors = getScheme();
        SearchParam sector = null;

        for (SearchParam s : sectors) {
            if (s.getId().equalsIgnoreCase(projectObject.optJSONObject("others").optString("scheme_ID"))) {
                sector = s;
                break;
            }
        }

        if (sector == null) {
            return;
        }

        JSONArray array = sector.getJsonObject().optJSONArray("reporting_parameters");

        if (array == null) {
            return;
        }

        Sector subSector = null;
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            Sector tempSubSector = new GsonBuilder()
                    .serializeNulls()
                    .create()
                    .fromJson(object.toString(), new TypeToken<Sector>() {
                    }.getType());
            tempSubSector.setJsonObject(object.toString());

            if (tempSubSector.getId().equalsIgnoreCase(projectObject.optJSONObject("others").optString("sector_ID"))) {
                subSector = tempSubSector;
                // The matched sub sector becomes selectedSubSector, which createServiceSpinner and
                // populateInspectionStatusForm read.
                selectedSubSector = new SearchParam(subSector.getId(), subSector.getName());
                selectedSubSector.setJsonObject(object.toString());
                break;
            }
        }

        if (subSector == null) {
            return;
        }

        // No sector or sub sector spinners here, since the project already fixes both.
        createServiceSpinner();
        inspectionFormLayout = createInspectionStatusForm();

        if (services.size() > 0) {
            populateInspectionStatusForm(services.get(serviceSpinner.getSelectedIndex()).getId());
        }

        String service = Utils.loadService(myContext);
        if (service.toLowerCase().contains("construct") || service.toLowerCase().contains("maintenance")) {
            createSpinner("Project Status", "status", getProjectStatus());
        } else {
            formParams.put("status", "Complete");
        }

        // The project id travels as a hidden field so the inspection is tied to this project.
        createHiddenTextView("project_id", projectObject.optString("project_ID"));
    }

    private void createFilteredJuridictionSearchableSpinner() {
        ArrayList<SearchParam> searchParams = getSearchParams("category", "cat_ID", "cat_name");
        searchParams.add(0, new SearchParam("***", "Select Town/Village/Ward"));

        createSearchableSpinner("Town/Village/Ward", "post_category", searchParams);
    }

    /**
     * Shows names in a searchable spinner and stores the id of the picked entry; the key starts at
     * ***, so callers place a placeholder with id *** at position 0 and the submit methods reject
     * it.
     */
    private SearchableSpinner createSearchableSpinner(String title, final String name, final ArrayList<SearchParam> searchParams, LinearLayout layout) {
        createTextView(title, layout);

        List<String> items = new ArrayList<>();
        for (SearchParam searchParam : searchParams) {
            items.add(searchParam.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(myContext, android.R.layout.simple_list_item_1, items);
        SearchableSpinner searchableSpinner = new SearchableSpinner(myContext);
        searchableSpinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        searchableSpinner.setAdapter(adapter);
        searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Utils.logger("Searchable Spinner position: " + i);
                formParams.put(name, searchParams.get(i).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The key holds *** until a selection is reported, which onGeoTag and onInspection treat
        // as nothing chosen.
        formParams.put(name, "***");

        layout.addView(searchableSpinner);
        return searchableSpinner;
    }

    private SearchableSpinner createSearchableSpinner(String title, final String name, final ArrayList<SearchParam> searchParams) {
        return createSearchableSpinner(title, name, searchParams, rootLayout);
    }

    /**
     * Suggests names after one typed character; only picking a suggestion stores that entry's id,
     * so typing without picking leaves the key at ***.
     */
    private AutoCompleteTextView createAutoCompleteTextView(String hint, String title, final String name, final ArrayList<SearchParam> searchParams, LinearLayout layout) {
        createTextView(title, layout);

        List<String> items = new ArrayList<>();
        for (SearchParam searchParam : searchParams) {
            items.add(searchParam.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(myContext, android.R.layout.simple_list_item_1, items);
        AutoCompleteTextView autoCompleteTextView = new AutoCompleteTextView(myContext);
        autoCompleteTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        autoCompleteTextView.setHint(hint);
        autoCompleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                formParams.put(name, searchParams.get(position).getId());
            }
        });
        formParams.put(name, "***");

        layout.addView(autoCompleteTextView);
        return autoCompleteTextView;
    }

    private AutoCompleteTextView createAutoCompleteTextView(String hint, String title, final String name, final ArrayList<SearchParam> searchParams) {
        return createAutoCompleteTextView(hint, title, name, searchParams, rootLayout);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void createSectorSpinner() {
        // Sectors are the scheme rows with their JSON kept, which populateSubSectorSpinner needs.
        sectors = getScheme();

        createTextView("Sector");
        MaterialSpinner spinner = new MaterialSpinner(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        spinner.setLayoutParams(params);
        spinner.setArrowColor(Color.BLACK);
        spinner.setBackgroundColor(ContextCompat.getColor(myContext, R.color.md_grey_200));
        spinner.setTextColor(Color.BLACK);
        spinner.setDropdownMaxHeight((int) Utils.getPixelFromDp(myContext, 350));

        List<String> items = new ArrayList<>();
        for (SearchParam sector : sectors) {
            items.add(sector.getName());
        }
        spinner.setItems(items);

        // The stored sector is preselected when found; indexOf gives -1 for a missing one, clamped
        // to the first entry. The chosen sector's id is stored and its sub sectors loaded before
        // any listener exists.
        int selectedIndex = 0;
        if (!Utils.loadSectorId(myContext).isEmpty()) {
            SearchParam mySector = getSearchParamById(sectors, Utils.loadSectorId(myContext));
            selectedIndex = Math.max(sectors.indexOf(mySector), 0);
        }
        spinner.setSelectedIndex(selectedIndex);
        formParams.put("project_scheme", sectors.get(selectedIndex).getId());
        populateSubSectorSpinner(sectors.get(selectedIndex));

        spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                SearchParam selectedSector = sectors.get(position);
                formParams.put("project_scheme", selectedSector.getId());

                populateSubSectorSpinner(selectedSector);
            }
        });

        // Returning false hides the keyboard without consuming the touch, so the spinner still
        // opens.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(DynamicFormActivity.this);
                return false;
            }
        });

        // A sector stored for the user locks the spinner on that sector; one missing from the list
        // leaves it open on the first.
        if (sectors.get(selectedIndex).getId().equals(Utils.loadSectorId(myContext))) {
            spinner.setEnabled(false);
        }

        rootLayout.addView(spinner);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void createSubSectorSpinner() {
        createTextView("Sub Sector");
        subSectorSpinner = new MaterialSpinner(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        subSectorSpinner.setLayoutParams(params);
        subSectorSpinner.setArrowColor(Color.BLACK);
        subSectorSpinner.setBackgroundColor(ContextCompat.getColor(myContext, R.color.md_grey_200));
        subSectorSpinner.setTextColor(Color.BLACK);
        subSectorSpinner.setDropdownMaxHeight((int) Utils.getPixelFromDp(myContext, 350));

        List<String> items = new ArrayList<>();
        for (SearchParam subSector : subSectors) {
            items.add(subSector.getName());
        }
        subSectorSpinner.setItems(items);

        Utils.logger("loadSubSectorId: " + Utils.loadSectorId(myContext));
        // The stored sub sector is preselected when present in subSectors, which
        // populateSubSectorSpinner filled earlier; otherwise project_sector stays empty, which
        // onInspection refuses.
        selectedSubSector = getSearchParamById(subSectors, Utils.loadSubSectorId(myContext));

        if (selectedSubSector != null) {
            formParams.put("project_sector", selectedSubSector.getId());
            subSectorSpinner.setSelectedIndex(subSectors.indexOf(selectedSubSector));
        } else {
            formParams.put("project_sector", "");
        }

        subSectorSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // Choosing a sub sector reloads the services before storing its id, and renames
                // the title and description hints after it.
                selectedSubSector = subSectors.get(position);
                populateServiceSpinner();
                formParams.put("project_sector", selectedSubSector.getId());
                if (projectTitleEditText != null) {
                    projectTitleEditText.setHint("Enter " + selectedSubSector.getName() + " Name");
                }
                if (projectDesEditText != null) {
                    projectDesEditText.setHint("Enter " + selectedSubSector.getName() + " Description");
                }
            }
        });

        subSectorSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(DynamicFormActivity.this);
                return false;
            }
        });

        // lock the spinner once a sub sector is preselected
        if (selectedSubSector != null && !selectedSubSector.getId().isEmpty()) {
            subSectorSpinner.setEnabled(false);
        }

        rootLayout.addView(subSectorSpinner);
    }

    private void populateSubSectorSpinner(SearchParam sector) {
        // Rebuilds subSectors from the sector's reporting_parameters; each entry is read through
        // Gson only for its id and name, while its raw JSON is kept for services and fields.
        subSectors.clear();

        if (sector.getJsonObject() != null) {
            JSONArray array = sector.getJsonObject().optJSONArray("reporting_parameters");

            for (int index = 0; array != null && index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                Sector subSector = new GsonBuilder()
                        .serializeNulls()
                        .create()
                        .fromJson(object.toString(), new TypeToken<Sector>() {
                        }.getType());
                subSector.setJsonObject(object.toString());
                SearchParam subSectorSearchParam = new SearchParam(subSector.getId(), subSector.getName());
                subSectorSearchParam.setJsonObject(object.toString());
                subSectors.add(subSectorSearchParam);
            }
        }

        List<String> items = new ArrayList<>();
        for (SearchParam subSector : subSectors) {
            items.add(subSector.getName());
        }
        // Null on the first call from createSectorSpinner, which runs before the sub sector
        // spinner exists; createSubSectorSpinner then takes the items from subSectors itself.
        if (subSectorSpinner != null) {
            subSectorSpinner.setItems(items);
        }

        // The stored sub sector, when in the new list, is reselected and its services loaded once
        // the service spinner exists; otherwise the key is cleared.
        selectedSubSector = getSearchParamById(subSectors, Utils.loadSubSectorId(myContext));

        if (selectedSubSector != null) {
            formParams.put("project_sector", selectedSubSector.getId());

            if (serviceSpinner != null) {
                populateServiceSpinner();
            }
        } else {
            formParams.put("project_sector", "");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void createServiceSpinner() {
        createTextView("Service");
        serviceSpinner = new MaterialSpinner(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        serviceSpinner.setLayoutParams(params);
        serviceSpinner.setArrowColor(Color.BLACK);
        serviceSpinner.setBackgroundColor(ContextCompat.getColor(myContext, R.color.md_grey_200));
        serviceSpinner.setTextColor(Color.BLACK);
        serviceSpinner.setDropdownMaxHeight((int) Utils.getPixelFromDp(myContext, 350));

        // Falls back to the stored sub sector when none is chosen yet; with none at all, no
        // services are listed and the service key is empty.
        if (selectedSubSector == null) {
            selectedSubSector = getSearchParamById(subSectors, Utils.loadSubSectorId(myContext));
        }
        if (selectedSubSector != null) {
            populateServiceSpinner();
        } else {
            formParams.put("project_inspection_status", "");
        }

        serviceSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // A newly chosen service stores its id and rebuilds the dynamic fields for it.
                String serviceId = services.get(position).getId();
                formParams.put("project_inspection_status", serviceId);
                populateInspectionStatusForm(serviceId);
            }
        });

        serviceSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(DynamicFormActivity.this);
                return false;
            }
        });

        rootLayout.addView(serviceSpinner);
    }

    /**
     * Requires selectedSubSector to be non-null. Its status list becomes the services, each string
     * serving as both id and name.
     */
    private void populateServiceSpinner() {
        Sector selectedSector = null;

        if (selectedSubSector.getJsonObject() != null) {
            selectedSector = new GsonBuilder()
                    .serializeNulls()
                    .create()
                    .fromJson(selectedSubSector.getJsonObject().toString(), new TypeToken<Sector>() {
                    }.getType());
            selectedSector.setJsonObject(selectedSubSector.getJsonObject().toString());
        }

        services.clear();

        ArrayList<String> statuses = null;
        if (selectedSector != null)
            statuses = selectedSector.getStatus();

        if (statuses != null && statuses.size() > 0) {
            for (String status : statuses) {
                services.add(new SearchParam(status, status));
            }

            List<String> items = new ArrayList<>();
            items.addAll(statuses);
            serviceSpinner.setItems(items);

            // Matching is by id, and ids equal the status strings, so the stored service must
            // equal a status exactly to be preselected; otherwise the key is empty and
            // onInspection asks for a service.
            SearchParam selectedService = getSearchParamById(services, Utils.loadService(myContext));
            if (selectedService != null) {
                formParams.put("project_inspection_status", selectedService.getId());
                serviceSpinner.setSelectedIndex(services.indexOf(selectedService));
            } else {
                formParams.put("project_inspection_status", "");
            }
        } else {
            // No statuses leaves the spinner with no items and the service key empty.
            serviceSpinner.setItems();
            formParams.put("project_inspection_status", "");
        }
    }

    private LinearLayout createInspectionStatusForm() {
        LinearLayout layout = new LinearLayout(myContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        layout.setLayoutParams(params);
        rootLayout.addView(layout);

        return layout;
    }

    private void populateInspectionStatusForm(String statusName) {
        // The previous service's views and keys are removed first, so switching services never
        // leaves stale values in formParams.
        inspectionFormLayout.removeAllViews();
        for (String name : inspectionFormParms) {
            formParams.remove(name);
        }
        inspectionFormParms.clear();

        JSONObject object = selectedSubSector.getJsonObject();
        if (object == null) {
            return;
        }

        // Only the entry whose project_inspection_status_name equals statusName is used, and the
        // loop stops after it.
        JSONArray statusArray = object.optJSONArray("project_inspection_status");
        for (int index = 0; index < statusArray.length(); index++) {
            JSONObject statusObject = statusArray.optJSONObject(index);
            String name = statusObject.optString("project_inspection_status_name");
            if (name.equals(statusName)) {
                JSONArray elements = statusObject.optJSONArray("elements");

                if (elements != null && elements.length() > 0) {
                    for (int elementIndex = 0; elementIndex < elements.length(); elementIndex++) {
                        JSONObject elementObject = elements.optJSONObject(elementIndex);
                        // This local type is the element's kind and shadows the form type field.
                        // Types starting with input become edit texts; hidden, checkBox and select
                        // are matched ignoring case; any other type adds its name to the tracked
                        // keys but no view.
                        String type = elementObject.optString("type");

                        inspectionFormParms.add(elementObject.optString("name"));

                        if (type.startsWith("input")) {
                            createEditText(elementObject, type, inspectionFormLayout);
                        } else if (type.equalsIgnoreCase("hidden")) {
                            createHiddenTextView(elementObject, inspectionFormLayout);
                        } else if (type.equalsIgnoreCase("checkBox")) {
                            createCheckbox(elementObject, inspectionFormLayout);
                        } else if (type.equalsIgnoreCase("select")) {
                            createSpinner(elementObject, inspectionFormLayout);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Second step of the inspection flow: fetches projects near the last fix (in a shadow zone,
     * takes the village's downloaded ones) and builds the project picker. Without a fix it hides the progress shown by prepareForInspection and asks
     * the user to retry.
     */
    private void getNearbyProjects() {
        if (mLastKnownLocation == null) {
            hideProgress();
            Utils.toaster(myContext, "Fetching location, please try again");
            return;
        }

        Utils.logger("Loaded Distance: " + Utils.loadDistance(myContext));

        RequestParams params = new RequestParams();
        // Sends a radius of 1 with the fix and the stored sector, sub sector and service, plus the
        // status In Complete; the stored distance is only logged.
        params.put("search_radius", 1);
        params.put("mylat", mLastKnownLocation.getLatitude());
        params.put("mylong", mLastKnownLocation.getLongitude());
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));
        params.add("scheme", Utils.loadSectorId(myContext));
        params.add("sector", Utils.loadSubSectorId(myContext));
        params.add("project_inspection_status_name", Utils.loadService(myContext));
        params.add("status", "In Complete");

        Utils.logger(params.toString());

        JsonHttpResponseHandler handler = new MyJsonHttpResponseHandler(myContext, null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideProgress();
                Utils.logger(response.toString());

                // The picker list always starts with Select Project and ends with Add Project,
                // both with empty ids, whatever the server returned; each project keeps its JSON
                // for the form built when it is chosen.
                final JSONArray array = response.optJSONArray("projects");
                final ArrayList<SearchParam> searchParams = new ArrayList<>();
                searchParams.add(new SearchParam("", "Select Project"));
                if (array != null) {
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject object = array.optJSONObject(index);

                        // Gson is used only to read the project's id and name; the raw object is
                        // kept as the entry's JSON.
                        Project project = new GsonBuilder()
                                .serializeNulls()
                                .create()
                                .fromJson(object.toString(), new TypeToken<Project>() {
                                }.getType());
                        SearchParam param = new SearchParam(project.getProjectId(), project.getName());
                        param.setJsonObject(object.toString());

                        searchParams.add(param);
                    }
                }

                searchParams.add(new SearchParam("", "Add Project"));
                // The key not_applicable only holds the picker's id, and formParams is cleared on
                // every selection anyway.
                projectSpinner = createSpinner("Select Project", "not_applicable", searchParams);
                projectSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                        Utils.logger("rootLayout count: " + rootLayout.getChildCount());
                        // Everything after the first two children of rootLayout is removed;
                        // createSpinner added the picker as a label followed by the spinner, so
                        // each selection rebuilds the rest of the form from scratch.
                        if (rootLayout.getChildCount() > 2) {
                            rootLayout.removeViews(2, rootLayout.getChildCount() - 2);
                        }

                        // formParams is reset to the inspection's fixed keys before the chosen
                        // form seeds its own.
                        formParams.clear();
                        formParams.put("post_type", "project_progress");
                        formParams.put("mobilenumber", Utils.loadMobileNumber(myContext));

                        // Choices are matched by label: Add Project builds the new-project form,
                        // Select Project leaves only the picker, and any other entry builds the
                        // form for that project followed by its progress list.
                        if (item.toString().equalsIgnoreCase("Add Project")) {
                            createFormForNewProjectInspection();
                            createFormForInspection();
                        } else if (item.toString().equalsIgnoreCase("Select Project")) {
                            if (rootLayout.getChildCount() > 2) {
                                rootLayout.removeViews(2, rootLayout.getChildCount() - 2);
                            }
                        } else {
                            // position indexes searchParams directly, since the spinner's items
                            // were built from it one for one.
                            JSONObject projectObject = searchParams.get(position).getJsonObject();
                            createFormForExistingProjectInspection(projectObject);
                            createFormForInspection();

                            createProjectProgressList(searchParams.get(position).getJsonObject());
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Without the nearby list, whatever the error body, the picker still offers Add Project.
                onSuccess(statusCode, headers, new JSONObject());
            }
        };

        // In a shadow zone the projects of the village that ShadowActivity downloaded (its handler
        // kept them under the request's url) are offered instead.
        if (getIntent().getBooleanExtra("shadow_zone", false)) {
            RequestParams village = new RequestParams();
            village.add("category_id", getIntent().getStringExtra("selected_category"));
            village.add("department_id", "");
            village.add("status", "");
            village.add("mobilenumber", Utils.loadMobileNumber(myContext));
            try {
                // In the shadow zone the server is not called: the cached text is fed straight
                // into the same handler with status 200, and invalid cached JSON only prints the
                // error.
                handler.onSuccess(200, null, new JSONObject(Utils.loadJSONObject(myContext, "projectByCatDeptStatus/v2/projects?" + village)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        RESTClient.post(myContext, "projectByLatLongDistance/v2/user", params, handler);
    }

    private void createProjectProgressList(JSONObject scheme) {
        // A project without JSON gets no list.
        if (scheme == null) return;

        createSeperator();

        Project project = new GsonBuilder()
                .serializeNulls()
                .create()
                .fromJson(scheme.toString(), new TypeToken<Project>() {
                }.getType());
        project.setJsonObject(scheme.toString());

        List<Generic> items = new ArrayList<>();
        // Each progress entry shows its name; a banner URL starting with http becomes the icon,
        // anything else the local-building icon, and verified equal to 1 marks the row as
        // verified.
        for (ProjectProgress progress : project.getProjectProgressArray()) {
            Generic item = new Generic(progress.getProjectProgressName(), progress.getProjectProgressName(), "", "");

            String icon = progress.getProjectProgressBannerImage();
            if (icon != null && icon.startsWith("http")) {
                item.setIcon1(icon);
            } else {
                item.setIcon1("local-building");
            }

            String verified = progress.getVerified();
            if (verified != null && verified.equalsIgnoreCase("1")) {
                item.setVerfied(true);
            }

            item.setObject(progress);

            items.add(item);
        }

        MyRecyclerView recyclerView = new MyRecyclerView(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        recyclerView.setLayoutParams(params);
        // Vertical scrolling is turned off for the list itself.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, linearLayoutManager.getOrientation()));

        GenericAdapter adapter = new GenericAdapter(myContext, items);
        adapter.setCallback(new GenericAdapter.Callback() {
            @Override
            public void onItemClicked(int position) {
                // Tapping a row opens DetailsActivity with the whole project and the tapped row's
                // index.
                Intent intent = new Intent(myContext, DetailsActivity.class);
                intent.putExtra("type", "progress");
                intent.putExtra("scheme", project);
                intent.putExtra("index", position);
                startActivity(intent);
            }

            @Override
            public void onProfileClicked(int position) {

            }
        });
        recyclerView.setAdapter(adapter);
        rootLayout.addView(recyclerView);
    }

    private void createAttendance() {
        createTextView((isArrival) ? "Arrival" : "Departure");
        LinearLayout layout = new LinearLayout(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        attendanceTextView = new TextView(myContext);
        LinearLayout.LayoutParams attendanceParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        attendanceParams.rightMargin = margin;
        attendanceTextView.setLayoutParams(attendanceParams);
        attendanceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        Button button = new Button(myContext);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setText((isArrival) ? "Arrival" : "Departure");
        button.setBackgroundResource(R.drawable.accent_button_selector);
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAttendance();
            }
        });

        layout.addView(attendanceTextView);
        layout.addView(button);

        rootLayout.addView(layout);
        // Both times start empty; handleAttendance fills the one for this visit and onAttendance
        // requires it.
        formParams.put("arrival", "");
        formParams.put("departure", "");
    }

    private boolean isArrivalAttendanceGiven() {
        // True only when the saved arrival falls on today's calendar year and day of year, so an
        // arrival saved on the previous day at any hour yields false.
        String arrivalAttendance = Utils.loadAttendanceArrival(myContext);
        Utils.logger(arrivalAttendance);

        if (!arrivalAttendance.isEmpty()) {
            Date date = Utils.getDMYDate(arrivalAttendance);
            Date now = new Date();

            Calendar dateCalendar = Calendar.getInstance();
            Calendar nowCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);
            nowCalendar.setTime(now);

            if (dateCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)
                    && dateCalendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Compares year and day of year in the default calendar: 23:59 and 00:01 on consecutive days
     * count as different days.
     */
    private boolean isDateSameDay(Date date) {
        Date now = new Date();

        Calendar dateCalendar = Calendar.getInstance();
        Calendar nowCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);
        nowCalendar.setTime(now);

        if (dateCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)
                && dateCalendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR)) {
            return true;
        } else {
            return false;
        }
    }

    private void handleAttendance() {
        String date;

        // An arrival after the stored closing time is refused. Both times are parsed from HH:mm:ss
        // alone, so only the time of day is compared: closing 18:00:00 with now 18:05:12 refuses.
        // A parse failure skips this check.
        if (isArrival) {
            try {
                String endTimeString = Utils.loadClosingTime(myContext);
                Date endTime = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).parse(endTimeString);

                String currentTimeString = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
                Date currentTime = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).parse(currentTimeString);

                if (currentTime.after(endTime)) {
                    showMessage(R.string.msg_error_arrival_attendance);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            date = Utils.loadAttendanceArrival(myContext);
        } else {
            date = Utils.loadAttendanceDeparture(myContext);
        }

        // A time already saved today for this direction refuses a second one; an empty saved value
        // always allows it.
        boolean callApi = true;
        if (!date.isEmpty()) {
            callApi = !isDateSameDay(Utils.getDMYDate(date));
        }

        if (!callApi) {
            showMessage(R.string.msg_error_departure_date_set);
            return;
        }

        // The current date and time, with AM and PM lowered to am and pm, is shown and stored
        // under arrival or departure.
        String today = Utils.getDMYHMADateTimeString(new Date());
        today = today.replace("AM", "am").replace("PM", "pm");
        attendanceTextView.setText(today);
        formParams.put((isArrival) ? "arrival" : "departure", today);
    }

    /**
     * True when the fix lies farther than the stored radius, in metres as Location.distanceTo
     * measures, from every fence point; no fix or a radius of 0 gives false. With radius 200 and
     * points 150 m and 400 m away the count is 1 of 2, so false. An empty point list gives 0 of 0,
     * which counts as outside.
     */
    private boolean isUserOutOfGeofence() {
        if (mLastKnownLocation == null) return false;

        long radius = Utils.loadGeoFenceRadius(this);
        if (radius == 0) return false;

        int outOfGeofenceCount = 0;
        ArrayList<LatLng> locations = Utils.loadGeoFenceLocations(this);
        for (LatLng location : locations) {
            Location fenceLocation = new Location("");
            fenceLocation.setLatitude(location.latitude);
            fenceLocation.setLongitude(location.longitude);

            if (mLastKnownLocation.distanceTo(fenceLocation) > radius) {
                Utils.logger("OUT OF RANGE");
                outOfGeofenceCount++;
            }
        }

        if (outOfGeofenceCount >= locations.size()) {
            return true;
        } else {
            return false;
        }
    }

    private void createChooseExcludeDates() {
        // One picker instance serves every exclude choice; it is not dismissed on pause and is
        // shown under the tag onResume looks for.
        final Calendar now = Calendar.getInstance();
        final DatePickerDialog dpd = DatePickerDialog.newInstance(
                DynamicFormActivity.this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );

        dpd.dismissOnPause(false);

        createTextView("Exclude days from leave");
        excludeDateTextView = createTextView("");
        excludeDateTextView.setTypeface(excludeDateTextView.getTypeface(), Typeface.NORMAL);
        LinearLayout layout = new LinearLayout(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        Button button = new Button(myContext);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        button.setText(R.string.button_choose);
        button.setBackgroundResource(R.drawable.accent_button_selector);
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDatePickerType = DATEPICKER_EXCLUDE;
                dpd.show(getFragmentManager(), "DatePickerDialog");
            }
        });

        Button clearButton = new Button(myContext);
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        clearParams.leftMargin = margin;
        clearButton.setLayoutParams(clearParams);
        clearButton.setText(R.string.button_clear);
        clearButton.setBackgroundResource(R.drawable.accent_button_selector);
        clearButton.setTextColor(Color.WHITE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the shown list, the value sent and the count that calculateDateDiff subtracts.
                excludeDateTextView.setText("");
                formParams.put(LEAVE_EXCLUDED_DATES, "");
                excludedDateCount = 0;
            }
        });

        layout.addView(button);
        layout.addView(clearButton);
        rootLayout.addView(layout);
        // Seeds the key so the leave request always carries excluded_dates, empty until a date is
        // accepted.
        formParams.put(LEAVE_EXCLUDED_DATES, "");
    }

    /**
     * The leaveBalance extra is a JSON object of balance names to values; keys containing ID are
     * skipped, and the rest are shown in a three-column grid with the key prettified and the value
     * as the text icon.
     */
    private void createLeaveBalance() {
        ArrayList<Generic> items = new ArrayList<>();
        String leaveBalanceText = getIntent().getStringExtra("leaveBalance");
        JSONObject leaveBalances = new JSONObject();
        try {
            leaveBalances = new JSONObject(leaveBalanceText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Iterator<String> keys = leaveBalances.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = leaveBalances.optString(key);

            if (!key.contains("ID")) {
                Generic item = new Generic(Utils.beautifyString(key));
                item.setTextIcon(value);
                items.add(item);
            }
        }

        RecyclerView recyclerView = new RecyclerView(myContext);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView.setLayoutManager(new GridLayoutManager(myContext, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new GenericGridAdapter(myContext, items));
        rootLayout.addView(recyclerView);
    }

    private void createSeperator() {
        // A 1dp grey line separates the inspection form from the project's progress list.
        View seperator = new View(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Utils.getPixelFromDp(myContext, 1));
        params.topMargin = margin;
        seperator.setLayoutParams(params);
        seperator.setBackgroundResource(R.color.md_grey_800);
        rootLayout.addView(seperator);
    }

    /**
     * Connecting leads to onConnected, which starts the map or the fix request.
     */
    private void buildLocationClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
    }

    private void createLocation() {
        createLocation("latitude", "longitude");
    }

    @SuppressLint("ResourceType")
    private void createLocation(String lat, String lng) {
        // onConnected runs later and, finding mapFrameLayout set, attaches a map there.
        if (mGoogleApiClient == null) {
            buildLocationClient();
        }

        createTextView("Current Location");
        // Asks ancestors not to intercept touches, so map gestures are not taken over by a
        // scrolling parent.
        RelativeLayout rootRelativeLayout = new RelativeLayout(myContext) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                getParent().requestDisallowInterceptTouchEvent(true);
                return super.dispatchTouchEvent(event);
            }
        };

        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams.topMargin = margin;
        rootRelativeLayout.setLayoutParams(rootParams);

        mapFrameLayout = new FrameLayout(myContext);
        // A fixed id lets the fragment transactions target this container.
        mapFrameLayout.setId(123);
        int height = (int) Utils.getPixelFromDp(myContext, 200);
        mapFrameLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // The tag carries the latitude and longitude key names that setLocationInFormParams splits
        // and writes.
        mapFrameLayout.setTag(lat + "," + lng);

        rootRelativeLayout.addView(mapFrameLayout);

        View view = new View(myContext);
        view.setId(1234);
        int size = (int) Utils.convertDpToPx(myContext, 10);
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(size, size);
        viewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        view.setBackgroundColor(Color.BLACK);

        // The pin sits centred over the map; the map position under it is what onCameraIdle
        // stores.
        ImageView imageView = new ImageView(myContext);
        size = (int) Utils.convertDpToPx(myContext, 50);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(size, size);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageView.setImageResource(R.drawable.ic_location_pin);
        rootRelativeLayout.addView(imageView, imageParams);

        rootLayout.addView(rootRelativeLayout);

        // Here the map fragment is attached straight away and hasLocation set; onConnected, when
        // it fires, replaces it with a fresh one.
        if (mGoogleApiClient == null) {
            buildLocationClient();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(mapFrameLayout.getId(), mapFragment)
                    .commit();
            mapFragment.getMapAsync(DynamicFormActivity.this);
            hasLocation = true;
        }
    }

    private TextView createTitle(String string) {
        // Titles take their size from a dimension resource in pixels, are bold and centred, and
        // use half the usual top margin.
        TextView textView = new TextView(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin / 2;
        textView.setLayoutParams(params);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._16ssp));
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setText(string);
        textView.setGravity(Gravity.CENTER);

        rootLayout.addView(textView);
        return textView;
    }

    private TextView createTextView(String string, LinearLayout linearLayout) {
        // Labels are bold at textSize sp with the standard top margin; the one-argument form adds
        // to rootLayout, the other to any container such as the inspection status form.
        TextView textView = new TextView(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        textView.setLayoutParams(params);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setText(string);

        linearLayout.addView(textView);
        return textView;
    }

    private TextView createTextView(String string) {
        return createTextView(string, rootLayout);
    }

    /**
     * The invisible view only marks the field's place; the value sent is the one put into
     * formParams.
     */
    private TextView createHiddenTextView(String tag, String value, LinearLayout linearLayout) {
        TextView textView = new TextView(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setText(value);
        textView.setVisibility(View.GONE);

        linearLayout.addView(textView);

        formParams.put(tag, value);

        return textView;
    }

    private TextView createHiddenTextView(String tag, String value) {
        return createHiddenTextView(tag, value, rootLayout);
    }

    private TextView createHiddenTextView(JSONObject object, LinearLayout linearLayout) {
        String name = object.optString("name");
        String value = object.optString("value");
        return createHiddenTextView(name, value, linearLayout);
    }

    /**
     * Unchecked by default, so the key starts at No and then follows the box between Yes and No.
     */
    private CheckBox createCheckbox(String title, final String name, LinearLayout linearLayout) {
        LinearLayout layout = new LinearLayout(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView = new TextView(myContext);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        tvParams.topMargin = margin;
        textView.setLayoutParams(tvParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setText(title);

        CheckBox checkbox = new CheckBox(myContext);
        checkbox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                formParams.put(name, (isChecked) ? "Yes" : "No");
            }
        });
        formParams.put(name, "No");

        layout.addView(textView);
        layout.addView(checkbox);
        linearLayout.addView(layout);

        return checkbox;
    }

    private CheckBox createCheckbox(String title, String name) {
        return createCheckbox(title, name, rootLayout);
    }

    private CheckBox createCheckbox(JSONObject object, LinearLayout linearLayout) {
        String placeholder = object.optString("placeholder");
        String name = object.optString("name");
        return createCheckbox(placeholder, name, linearLayout);
    }

    /**
     * Builds a labelled spinner whose first entry is selected and stored straight away (an empty
     * searchParams stores ""). Each selection stores the entry's id, not its label.
     */
    @SuppressLint("ClickableViewAccessibility")
    private MaterialSpinner createSpinner(String title, final String name, final ArrayList<SearchParam> searchParams, LinearLayout linearLayout) {
        createTextView(title, linearLayout);
        MaterialSpinner spinner = new MaterialSpinner(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        spinner.setLayoutParams(params);
        spinner.setArrowColor(Color.BLACK);
        spinner.setBackgroundColor(ContextCompat.getColor(myContext, R.color.md_grey_200));
        spinner.setTextColor(Color.BLACK);
        spinner.setDropdownMaxHeight((int) Utils.getPixelFromDp(myContext, 350));

        List<String> items = new ArrayList<>();
        for (SearchParam searchParam : searchParams) {
            items.add(searchParam.getName());
        }
        spinner.setItems(items);

        formParams.put(name, searchParams.isEmpty() ? "" : searchParams.get(0).getId());

        spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                formParams.put(name, searchParams.get(position).getId());
            }
        });

        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(DynamicFormActivity.this);
                return false;
            }
        });

        linearLayout.addView(spinner);
        return spinner;
    }

    private MaterialSpinner createSpinner(String title, final String name, final ArrayList<SearchParam> searchParams) {
        return createSpinner(title, name, searchParams, rootLayout);
    }

    /**
     * Reads label as the title and name as the key; value holds rows of id and value pairs, so a
     * row with id 2 and value Good becomes id 2 shown as Good. A missing value array gives an
     * empty spinner whose key is empty.
     */
    private MaterialSpinner createSpinner(JSONObject object, LinearLayout linearLayout) {
        String title = object.optString("label");
        String name = object.optString("name");

        ArrayList<SearchParam> searchParams = new ArrayList<>();
        JSONArray rows = object.optJSONArray("value");
        if (rows != null && rows.length() > 0) {
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                SearchParam param = new SearchParam(row.optString("id"), row.optString("value"));
                searchParams.add(param);
            }
        }

        return createSpinner(title, name, searchParams, linearLayout);
    }

    @SuppressLint("ClickableViewAccessibility")
    private MaterialEditText createEditText(String title, final String name, int type, LinearLayout linearLayout) {
        MaterialEditText materialEditText = new MaterialEditText(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        materialEditText.setLayoutParams(params);
        materialEditText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
        materialEditText.setMaxLines(1);
        materialEditText.setHint(title);
        materialEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // Textarea shows three lines; number switches the keyboard to digits.
        if (type == INPUT_TEXTAREA) {
            materialEditText.setMaxLines(3);
            materialEditText.setLines(3);
        } else if (type == INPUT_NUMBER) {
            materialEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Date fields take no typing: lifting a finger on one records it as selectedEditText, tags
        // it with its key and shows its own picker, and onDateSet stores the chosen date.
        // Returning false leaves the touch to the view.
        if (type == INPUT_DATE) {
            materialEditText.setFocusable(false);
            materialEditText.setClickable(true);

            final Calendar now = Calendar.getInstance();
            final DatePickerDialog dpd = DatePickerDialog.newInstance(
                    DynamicFormActivity.this,
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)
            );

            dpd.dismissOnPause(false);

            materialEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        currentDatePickerType = DATEPICKER_DATE;
                        dpd.show(getFragmentManager(), "DatePickerDialog");
                        selectedEditText = (MaterialEditText) v;
                        selectedEditText.setTag(name);
                    }
                    return false;
                }
            });
        } else {
            // Every other field stores its text on each change.
            materialEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    formParams.put(name, s.toString());
                }
            });
        }

        // Seeded empty so the key is always sent, and so the leave checks find an empty string
        // rather than null.
        formParams.put(name, "");
        linearLayout.addView(materialEditText);
        return materialEditText;
    }

    private MaterialEditText createEditText(String title, final String name, int type) {
        return createEditText(title, name, type, rootLayout);
    }

    /**
     * Any field type other than a text area, a number or a date falls back to plain text.
     */
    private MaterialEditText createEditText(JSONObject object, String fieldType, LinearLayout linearLayout) {
        int type = INPUT_TEXT;
        if (fieldType.equalsIgnoreCase("inputTextarea")) {
            type = INPUT_TEXTAREA;
        } else if (fieldType.equalsIgnoreCase("inputNumber")) {
            type = INPUT_NUMBER;
        } else if (fieldType.equalsIgnoreCase("inputDate")) {
            type = INPUT_DATE;
        }

        String title = object.optString("placeholder");
        String name = object.optString("name");
        return createEditText(title, name, type, linearLayout);
    }

    private void createSubmitButton(String string) {
        Button button = new Button(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        button.setLayoutParams(params);
        button.setText(string);
        button.setBackgroundResource(R.drawable.primary_button_selector);
        button.setTextColor(Color.WHITE);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });

        rootLayout.addView(button);
    }

    private void createFileUpload(String title, final String tag) {
        createTextView(title);
        // The text view shows the chosen file's name and carries the upload key as its tag; choose
        // asks for storage access first, clear forgets the file.
        uploadTextView = new TextView(myContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        uploadTextView.setLayoutParams(params);
        uploadTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        uploadTextView.setTag(tag);

        LinearLayout layout = new LinearLayout(myContext);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.topMargin = margin;
        layout.setLayoutParams(lParams);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        Button chooseButton = new Button(myContext);
        LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        cParams.rightMargin = margin;
        chooseButton.setLayoutParams(cParams);
        chooseButton.setText(R.string.form_file_choose);
        chooseButton.setTextColor(Color.WHITE);
        chooseButton.setBackgroundResource(R.drawable.accent_button_selector);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storage permissions are requested first; onPermissionsGranted opens the file
                // picker once they are granted.
                requestAppPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        R.string.permissions_storage, PERMISSION_STORAGE);
            }
        });

        Button clearButton = new Button(myContext);
        LinearLayout.LayoutParams clParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        clearButton.setLayoutParams(clParams);
        clearButton.setText(R.string.button_clear);
        clearButton.setTextColor(Color.WHITE);
        clearButton.setBackgroundResource(R.drawable.accent_button_selector);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forgets the attachment and its shown name, so onBroadcast sends no file.
                selectedAttachmentFile = null;
                uploadTextView.setText("");
            }
        });

        rootLayout.addView(uploadTextView);
        layout.addView(chooseButton);
        layout.addView(clearButton);
        rootLayout.addView(layout);
    }

    private void createImageUpload(String title, String tag) {
        createTextView(title);

        RelativeLayout layout = new RelativeLayout(myContext);
        int height = (int) Utils.getPixelFromDp(myContext, 100);
        int width = (int) Utils.getPixelFromDp(myContext, 100);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = margin;
        layout.setLayoutParams(params);

        // The field now refers to this image widget; its tag is the upload key the submit methods
        // read.
        uploadImageView = new ImageView(myContext);
        RelativeLayout.LayoutParams iParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        uploadImageView.setLayoutParams(iParams);
        uploadImageView.setBackgroundColor(ContextCompat.getColor(myContext, R.color.colorAccent));
        uploadImageView.setImageResource(R.drawable.ic_plus);
        uploadImageView.setAdjustViewBounds(true);
        uploadImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        uploadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePickerDialog();
            }
        });
        uploadImageView.setTag(tag);

        crossTextView = new TextView(myContext);
        int size = (int) Utils.getPixelFromDp(myContext, 25);
        RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams(size, size);
        lpr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        crossTextView.setLayoutParams(lpr);
        crossTextView.setText("X");
        crossTextView.setGravity(Gravity.CENTER);
        crossTextView.setBackgroundColor(Color.parseColor("#9a000000"));
        crossTextView.setTextColor(Color.WHITE);
        // Hidden until onActivityResult attaches an image; tapping it removes the image.
        crossTextView.setVisibility(View.GONE);
        crossTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deattachImage();
            }
        });

        layout.addView(uploadImageView);
        layout.addView(crossTextView);

        rootLayout.addView(layout);
    }

    private void submitForm() {
        Utils.hideKeyboard(this);

        // A form with a map cannot be sent before the first fix arrives.
        if (hasLocation && mLastKnownLocation == null) {
            Utils.toaster(myContext, "Fetching location, please try again");
            return;
        }

        if (type.equalsIgnoreCase("scheme_update")) {
            onSchemeUpdate();
        } else if (type.equalsIgnoreCase("scheme_feedback")) {
            onSchemeFeedback();
        } else if (type.equalsIgnoreCase("leave")) {
            onLeave();
        } else if (type.equalsIgnoreCase("scheme")) {
            onScheme();
        } else if (type.equalsIgnoreCase("broadcast")) {
            onBroadcast();
        } else if (type.equalsIgnoreCase("geotag_office")) {
            onGeoTag();
        } else if (type.equalsIgnoreCase("attendance")) {
            onAttendance();
        } else if (type.equalsIgnoreCase("onDuty")) {
            onDuty();
        } else if (type.equalsIgnoreCase("inspection")) {
            onInspection();
        }
    }

    private void onSchemeUpdate() {
        // Only the reporting date is required here.
        if (!validateEmpty(reportDateEditText)) {
            return;
        }

        MyRequestParams params = new MyRequestParams();
        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();

            // An empty comment defaults to the project's name and an empty payment total to 0.
            if (name.equalsIgnoreCase("post_title")) {
                if (value.isEmpty()) {
                    value = scheme.getName();
                }
            } else if (name.equalsIgnoreCase("total_payment_release_till_date")) {
                if (value.isEmpty()) {
                    value = "0";
                }
            }
            params.add(name, value);
        }
        try {
            if (selectedImageFile != null) {
                // The image goes under the upload widget's tag, project_progress_image here; a
                // missing file aborts the submission with only a log line.
                params.put(uploadImageView.getTag().toString(), selectedImageFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utils.logger("Selected file not found");
            return;
        }
        Utils.logger(params.toString());

        // A slow network skips the request: the params are saved for later and the saved-message
        // dialog closes the screen. A failed request takes the same path.
        if (isNetworkSpeedSlow()) {
            handleFormFailure("listInfo/v2/all", params, R.string.msg_scheme_saved);
        } else {
            RESTClient.post(this, "listInfo/v2/all", params, new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Utils.logger(response.toString());
                    // The dialog can only be closed with OK, which closes the screen; the other
                    // submit methods follow the same pattern.
                    new MaterialDialog.Builder(myContext)
                            .content(R.string.msg_scheme_success)
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    handleFormFailure("listInfo/v2/all", params, R.string.msg_scheme_saved);
                }
            });
        }
    }

    private void onSchemeFeedback() {
        // Both feedback fields must be filled before anything is sent.
        if (!validateEmpty(addressEditText)) {
            return;
        }

        if (!validateEmpty(commentEditText)) {
            return;
        }

        MyRequestParams params = new MyRequestParams();
        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            params.add(name, value);
        }

        try {
            if (selectedImageFile != null) {
                params.put(uploadImageView.getTag().toString(), selectedImageFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utils.logger("Selected file not found");
            return;
        }

        if (isNetworkSpeedSlow()) {
            handleFormFailure("registerComplainByUser/v2/feedback", params, R.string.msg_feedback_saved);
        } else {
            RESTClient.post(this, "registerComplainByUser/v2/feedback", params, new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Utils.logger(response.toString());
                    new MaterialDialog.Builder(myContext)
                            .content(R.string.msg_feedback_success)
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    handleFormFailure("registerComplainByUser/v2/feedback", params, R.string.msg_feedback_saved);
                }
            });
        }
    }

    private void onLeave() {
        // Start and end must both be chosen; each missing one shows its own message.
        if (!validateEmpty(startdateEditText)) {
            showMessage(R.string.msg_error_start_date_missing);
            return;
        }

        if (!validateEmpty(enddateEditText)) {
            showMessage(R.string.msg_error_end_date_missing);
            return;
        }

        long diff = 0;
        try {
            // A parse failure is treated like an invalid range.
            diff = calculateDateDiff();
        } catch (ParseException e) {
            e.printStackTrace();
            diff = -1;
        }
        if (diff == -1) {
            showMessage(R.string.msg_error_end_date);
            return;
        } else if (diff == -2) {
            showMessage(R.string.msg_error_same_start_end_date);
            return;
        }

        // Casual leave is capped at 5 days after exclusions, so 6 days with one excluded passes.
        if (formParams.get("leave_type").equalsIgnoreCase("casual_leave")) {
            if (diff > 5) {
                showMessage(R.string.msg_error_casual_leave);
                return;
            }
        }

        final MyRequestParams params = new MyRequestParams();
        // The computed count is added first, then every form value.
        params.add("no_of_days", diff + "");

        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            params.add(name, value);
        }
        try {
            if (selectedImageFile != null) {
                params.put(uploadImageView.getTag().toString(), selectedImageFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utils.logger("Selected file not found");
            return;
        }

        // Confirm Dialog
        new MaterialDialog.Builder(myContext)
                .content(R.string.msg_confirm_submit)
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Sending happens only on Yes; No or dismissing keeps the form as it is.
                        sendLeaveApplication(params);
                    }
                }).show();
    }

    private void sendLeaveApplication(MyRequestParams params) {
        Utils.logger(params.toString());

        // Slow network or a failed request stores the leave request for later and shows the saved
        // message.
        if (isNetworkSpeedSlow()) {
            handleFormFailure("registerLeaveBy/v2/user", params, R.string.msg_leave_saved);
        } else {
            RESTClient.post(this, "registerLeaveBy/v2/user", params, new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    new MaterialDialog.Builder(myContext)
                            .content(R.string.msg_leave_success)
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    handleFormFailure("registerLeaveBy/v2/user", params, R.string.msg_leave_saved);
                }
            });
        }

    }

    private void onScheme() {
        if (!validateEmpty(titleEditText)) {
            return;
        }

        MyRequestParams params = new MyRequestParams();
        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            params.add(name, value);
        }

        try {
            if (selectedImageFile != null) {
                // The key is fixed to project_image, the same tag createFormForScheme gives the
                // image widget.
                params.put("project_image", selectedImageFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utils.logger("Selected file not found");
            return;
        }
        Utils.logger(params.toString());

        if (isNetworkSpeedSlow()) {
            handleFormFailure("registerProject/v2/User", params, R.string.msg_entry_saved);
        } else {
            RESTClient.post(this, "registerProject/v2/User", params, new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Utils.logger(response.toString());
                    new MaterialDialog.Builder(myContext)
                            .content(R.string.msg_entry_success)
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    handleFormFailure("registerProject/v2/User", params, R.string.msg_entry_saved);
                }
            });
        }
    }

    private void onBroadcast() {
        if (!validateEmpty(titleEditText)) {
            return;
        }

        if (!validateEmpty(contentEditText)) {
            return;
        }

        MyRequestParams params = new MyRequestParams();
        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            params.add(name, value);
        }

        try {
            if (selectedImageFile != null) {
                params.put(uploadImageView.getTag().toString(), selectedImageFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utils.logger("Selected image not found");
            return;
        }

        // The optional attachment file goes under the file widget's tag, downloadable_link.
        try {
            if (selectedAttachmentFile != null) {
                params.put(uploadTextView.getTag().toString(), selectedAttachmentFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utils.logger("Selected file not found");
            return;
        }
        Utils.logger(params.toString());

        if (isNetworkSpeedSlow()) {
            handleFormFailure("listAndAddNotice/v2/notice", params, R.string.msg_broadcast_saved);
        } else {
            RESTClient.post(this, "listAndAddNotice/v2/notice", params, new MyJsonHttpResponseHandler(this, getProgressDialog()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    new MaterialDialog.Builder(myContext)
                            .content(R.string.msg_broadcast_success)
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    handleFormFailure("listAndAddNotice/v2/notice", params, R.string.msg_broadcast_saved);
                }
            });
        }
    }

    private void onGeoTag() {
        // The placeholder id *** means no town, village or ward was chosen.
        if (formParams.get("category_id") != null && formParams.get("category_id").equals("***")) {
            Utils.toaster(myContext, "Please enter Town/Village/Ward");
            return;
        }

        MyRequestParams params = new MyRequestParams();

        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            params.add(name, value);
        }

        Utils.logger(params.toString());

        if (isNetworkSpeedSlow()) {
            handleFormFailure("listInfo/v2/all", params, R.string.msg_geotag_saved);
        } else {
            RESTClient.post(this, "listInfo/v2/all", params, new MyJsonHttpResponseHandler(this, getProgressDialog()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Utils.logger(response.toString());

                    new MaterialDialog.Builder(myContext)
                            .content(getString(R.string.msg_geotag_success))
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    handleFormFailure("listInfo/v2/all", params, R.string.msg_geotag_saved);
                }
            });
        }
    }

    private void onAttendance() {
        // A time must have been stamped with the button and a photo attached before anything is
        // sent.
        if (attendanceTextView.getText().toString().isEmpty()) {
            showMessage(R.string.msg_error_attendance_date_empty);
            return;
        }

        // Checking if photo added or not
        if (selectedImageFile == null) {
            showMessage(R.string.msg_error_photo_empty);
            return;
        }

        MyRequestParams params = new MyRequestParams();
        // The geofence flag is 1 when the fix lies outside every fence point, 0 otherwise.
        params.add("from_out_side_of_geo_fence", (isUserOutOfGeofence()) ? "1" : "0");
        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            params.add(name, value);
        }

        try {
            if (selectedImageFile != null) {
                params.put(uploadImageView.getTag().toString(), selectedImageFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utils.logger("Selected file not found");
            return;
        }

        // The stamped time is saved locally before sending, so a second arrival or departure the
        // same day is refused even when the request is only queued or fails.
        if (isArrival) {
            Utils.saveAttendanceArrival(myContext, attendanceTextView.getText().toString());
        } else {
            Utils.saveAttendanceDeparture(myContext, attendanceTextView.getText().toString());
        }
        Utils.logger(params.toString());

        if (isNetworkSpeedSlow()) {
            handleFormFailure("listInfo/v2/all", params, R.string.msg_attendance_saved);
        } else {
            RESTClient.post(this, "listInfo/v2/all", params, new MyJsonHttpResponseHandler(this, getProgressDialog()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Utils.logger(response.toString());
                    new MaterialDialog.Builder(myContext)
                            .content(R.string.msg_attendence_success)
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    handleFormFailure("listInfo/v2/all", params, R.string.msg_attendance_saved);
                }
            });
        }
    }

    private void onDuty() {
        // No validation: the note may be empty.
        MyRequestParams params = new MyRequestParams();
        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            params.add(name, value);
        }

        try {
            if (selectedImageFile != null) {
                params.put(uploadImageView.getTag().toString(), selectedImageFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utils.logger("Selected file not found");
            return;
        }
        Utils.logger(params.toString());

        if (isNetworkSpeedSlow()) {
            handleFormFailure("listInfo/v2/all", params, R.string.msg_onduty_saved);
        } else {
            RESTClient.post(this, "listInfo/v2/all", params, new MyJsonHttpResponseHandler(this, getProgressDialog()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Utils.logger(response.toString());
                    new MaterialDialog.Builder(myContext)
                            .content(R.string.msg_onduty_success)
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    handleFormFailure("listInfo/v2/all", params, R.string.msg_onduty_saved);
                }
            });
        }
    }

    private void onInspection() {
        // Each check fires only when its key exists; the existing-project form never seeds
        // post_category, project_scheme or project_sector, so only the service check applies
        // there.
        if (formParams.get("post_category") != null && formParams.get("post_category").equals("***")) {
            Utils.toaster(myContext, "Please enter Jurisdiction/Town/Village/Ward");
            return;
        }

        if (formParams.get("project_scheme") != null && formParams.get("project_scheme").isEmpty()) {
            Utils.toaster(myContext, "Please select sector");
            return;
        }

        if (formParams.get("project_sector") != null && formParams.get("project_sector").isEmpty()) {
            Utils.toaster(myContext, "Please select sub sector");
            return;
        }

        if (formParams.get("project_inspection_status") != null && formParams.get("project_inspection_status").isEmpty()) {
            Utils.toaster(myContext, "Please select service");
            return;
        }

        MyRequestParams params = new MyRequestParams();
        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            params.add(name, value);
        }

        try {
            if (selectedImageFile != null) {
                params.put(uploadImageView.getTag().toString(), selectedImageFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utils.logger("Selected file not found");
            return;
        }
        Utils.logger(params.toString());

        if (isNetworkSpeedSlow()) {
            handleFormFailure("listInfo/v2/all", params, R.string.msg_inspection_saved);
        } else {
            RESTClient.post(this, "listInfo/v2/all", params, new MyJsonHttpResponseHandler(this, getProgressDialog()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Utils.logger(response.toString());
                    new MaterialDialog.Builder(myContext)
                            .content(R.string.msg_inspection_success)
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    handleFormFailure("listInfo/v2/all", params, R.string.msg_inspection_saved);
                }
            });
        }
    }

    private boolean validateEmpty(MaterialEditText editText) {
        // Whitespace-only text counts as empty: the error is set and focus moved; otherwise any
        // earlier error is cleared.
        if (editText.getText().toString().trim().isEmpty()) {
            editText.setError(getString(R.string.error_empty_field));
            requestFocus(editText);
            return false;
        } else {
            editText.setError(null);
        }
        return true;
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Logs each listed EXIF tag that has a value in the image at path; any read error is printed
     * and ignored.
     */
    private void showEXIFData(String path) {
        String[] exifTags = {
                "Artist",
                "BitsPerSample",
                "Compression",
                "Copyright",
                "DateTime",
                "ImageDescription",
                "ImageLength",
                "ImageWidth",
                "JPEGInterchangeFormat",
                "JPEGInterchangeFormatLength",
                "Make",
                "Model",
                "Orientation",
                "PhotometricInterpretation",
                "PlanarConfiguration",
                "PrimaryChromaticities",
                "ReferenceBlackWhite",
                "ResolutionUnit",
                "RowsPerStrip",
                "SamplesPerPixel",
                "Software",
                "StripByteCounts",
                "StripOffsets",
                "TransferFunction",
                "WhitePoint",
                "XResolution",
                "YCbCrCoefficients",
                "YCbCrPositioning",
                "YCbCrSubSampling",
                "YResolution",
                "ApertureValue",
                "BrightnessValue",
                "CFAPattern",
                "ColorSpace",
                "ComponentsConfiguration",
                "CompressedBitsPerPixel",
                "Contrast",
                "CustomRendered",
                "DateTimeDigitized",
                "DateTimeOriginal",
                "DeviceSettingDescription",
                "DigitalZoomRatio",
                "ExifVersion",
                "ExposureBiasValue",
                "ExposureIndex",
                "ExposureMode",
                "ExposureProgram",
                "ExposureTime",
                "FNumber",
                "FileSource",
                "Flash",
                "FlashEnergy",
                "FlashpixVersion",
                "FocalLength",
                "FocalLengthIn35mmFilm",
                "FocalPlaneResolutionUnit",
                "FocalPlaneXResolution",
                "FocalPlaneYResolution",
                "GainControl",
                "ISOSpeedRatings",
                "ImageUniqueID",
                "LightSource",
                "MakerNote",
                "MaxApertureValue",
                "MeteringMode",
                "NewSubfileType",
                "OECF",
                "PixelXDimension",
                "PixelYDimension",
                "RelatedSoundFile",
                "Saturation",
                "SceneCaptureType",
                "SceneType",
                "SensingMethod",
                "Sharpness",
                "ShutterSpeedValue",
                "SpatialFrequencyResponse",
                "SpectralSensitivity",
                "SubfileType",
                "SubSecTime",
                "SubSecTimeDigitized",
                "SubSecTimeOriginal",
                "SubjectArea",
                "SubjectDistance",
                "SubjectDistanceRange",
                "SubjectLocation",
                "UserComment",
                "WhiteBalance",
                "GPSAltitude",
                "GPSAltitudeRef",
                "GPSAreaInformation",
                "GPSDOP",
                "GPSDateStamp",
                "GPSDestBearing",
                "GPSDestBearingRef",
                "GPSDestDistance",
                "GPSDestDistanceRef",
                "GPSDestLatitude",
                "GPSDestLatitudeRef",
                "GPSDestLongitude",
                "GPSDestLongitudeRef",
                "GPSDifferential",
                "GPSImgDirection",
                "GPSImgDirectionRef",
                "GPSLatitude",
                "GPSLatitudeRef",
                "GPSLongitude",
                "GPSLongitudeRef",
                "GPSMapDatum",
                "GPSMeasureMode",
                "GPSProcessingMethod",
                "GPSSatellites",
                "GPSSpeed",
                "GPSSpeedRef",
                "GPSStatus",
                "GPSTimeStamp",
                "GPSTrack",
                "GPSTrackRef",
                "GPSVersionID",
                "InteroperabilityIndex",
                "ThumbnailImageLength",
                "ThumbnailImageWidth",
                "DNGVersion",
                "DefaultCropSize",
                "ThumbnailImage",
                "PreviewImageStart",
                "PreviewImageLength",
                "AspectFrame",
                "SensorBottomBorder",
                "SensorLeftBorder",
                "SensorRightBorder",
                "SensorTopBorder",
                "ISO",
                "JpgFromRaw",
        };

        try {
            ExifInterface exif = new ExifInterface(path);
            Utils.logger("=====================");
            Utils.logger("Location: " + path);
            for (String tag : exifTags) {
                String attribute = exif.getAttribute(tag);
                if (attribute != null) {
                    Utils.logger(tag + ": " + attribute);
                }
            }
            Utils.logger("=====================");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
