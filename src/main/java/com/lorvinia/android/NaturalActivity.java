/*
 * Collects a natural-calamity report (a type from a spinner, a message, an optional image and a
 * map location) and either posts it to the server or saves it locally to be sent later. onCreate
 * offers to open GPS settings when GPS is off, then starts a GoogleApiClient; once it connects, a
 * map fragment is added, and onMapReady centres it on the last known location, after which each
 * camera stop updates selectedLocation. onActivityResult and deattachImage set and clear
 * selectedImageFile, and onAdd reads these shared fields. Nothing can be sent until the map has
 * produced a location.
 */
package com.lorvinia.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.custom.MyRequestParams;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.LocalRequestParam;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The activity itself receives the map-ready and client connection callbacks, so the order
 * connect, then onConnected, then onMapReady drives the whole location setup.
 */
public class NaturalActivity extends MyActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    ImageView uploadImageView;
    TextView crossTextView;
    MaterialSpinner typeSpinner;
    MaterialEditText messageEditText;
    /**
     * Null when no image is attached. onActivityResult sets it, deattachImage clears it, and onAdd
     * sends it only when it is non-null.
     */
    File selectedImageFile;

    /**
     * Used both for the connection lifecycle and for the getLastLocation call in onMapReady, which
     * needs it connected.
     */
    GoogleApiClient mGoogleApiClient;

    GoogleMap mMap;
    /**
     * Stays null until onMapReady finds a last known location, and onAdd refuses to send while it
     * is null.
     */
    LatLng selectedLocation;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_natural;
    }

    @Override
    protected String getToolbarTitle() {
        return "Natural Calamity";
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The dialog does not block, so the rest of onCreate runs either way. Both buttons finish
        // the activity, and cancelling by back or an outside tap runs neither callback, leaving
        // the screen open with GPS off.
        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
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
                    .cancelable(true).show();
        }

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connecting is asynchronous, and the map is only created in onConnected. If the
        // connection fails, onConnectionFailed does nothing, so no map appears and
        // selectedLocation stays null.
        mGoogleApiClient.connect();

        uploadImageView = findViewById(R.id.natural_image);
        crossTextView = findViewById(R.id.natural_image_cross);
        // The cross stays hidden until an image is attached.
        crossTextView.setVisibility(View.GONE);

        messageEditText = findViewById(R.id.natural_title);

        typeSpinner = findViewById(R.id.natural_type);
        // The chosen text becomes the title prefix in onAdd, e.g. "Flood" gives "Flood Report".
        typeSpinner.setItems("Flood", "Fire Events", "Road Blockage", "Earthquake", "Others");
    }

    @Override
    protected void onDestroy() {
        // Disconnects the client that onCreate connected.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 100, RESULT_OK and non-null data are handled here. Every
        // result is still passed to super afterwards.
        if(requestCode == 100 && resultCode == RESULT_OK && data != null) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");

            // Only the first image is used; the picker runs in single mode.
            if(images.size() > 0) {
                Image image = images.get(0);
                File selectedFile = new File(image.getPath());
                selectedImageFile = resizeBitmap(selectedFile);
                if(selectedImageFile != null) {
                    // fit and centerCrop scale the image to fill the image view's bounds.
                    Picasso.with(myContext).load(selectedImageFile).fit().centerCrop().into(uploadImageView);
                    crossTextView.setVisibility(View.VISIBLE);
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left empty, so a granted permission triggers no step on this screen.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {

    }
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // The fragment is created only after the client connects, so getLastLocation in onMapReady
        // runs against a connected client. Using replace means a repeat onConnected swaps in a
        // fresh fragment instead of stacking a second one.
        FragmentManager fm = getSupportFragmentManager();
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.natural_map_frame, mapFragment).commit();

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
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // Without fine-location permission the map still shows, but no location is taken, so onAdd
        // will refuse to send. The same happens when the last location is null.
        if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);

            if(lastLocation != null) {
                selectedLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                // The idle listener is registered only when a starting location exists, so
                // dragging the map cannot supply a location otherwise.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLocation, 14));

                // The reported location follows the map centre once the camera settles
                mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        selectedLocation = mMap.getCameraPosition().target;
                    }
                });

            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void onAttachImage(View view) {
        showImagePickerDialog();
    }

    private void showImagePickerDialog() {
        // Opens the picker in single-image folder mode with the camera offered. The chosen image
        // comes back through onActivityResult.
        ImagePicker.with(NaturalActivity.this)
                .setToolbarColor("#ec5237")
                .setStatusBarColor("#861804")
                .setToolbarTextColor("#FFFFFF")
                .setToolbarIconColor("#FFFFFF")
                .setProgressBarColor("#435f9c")
                .setBackgroundColor("#FAFAFA")
                .setCameraOnly(false) // Set true if you want to get camera only
                .setMultipleMode(false) // Set true if you want to use multiple mode
                .setFolderMode(true) // Set true if you want to use folder mode
                .setShowCamera(true) // Set true if you want to show camera
                .setFolderTitle("Albums")
                .setDoneTitle("Done") // Set the title of done menu item
                .setSavePath(getString(R.string.app_name))
                .start(); // Start ImagePicker
    }

    public void onDeattachImage(View view) {
        deattachImage();
    }

    private void deattachImage() {
        selectedImageFile = null;
        // Puts the plus placeholder back and hides the cross, returning the view to its no-image
        // state.
        Picasso.with(myContext).load(R.drawable.ic_plus).fit().centerCrop().into(uploadImageView);
        crossTextView.setVisibility(View.GONE);
    }

    public void onAdd(View view) {
        // A blank or whitespace-only message marks the field with this error and stops the send.
        if (!validateEmpty(messageEditText, "Message cannot be empty"))
            return;

        if(selectedLocation == null) {
            Utils.toaster(myContext, "Unable to fetch location. Please try again later");
            return;
        }

        // Latitude and longitude become strings by concatenation, e.g. 12.5 gives "12.5".
        MyRequestParams param = new MyRequestParams();
        param.add("mobilenumber", Utils.loadMobileNumber(myContext));
        param.add("post_type", "natural_calamity");
        // E.g. "Fire Events" gives the title "Fire Events Report".
        param.add("post_title", typeSpinner.getText().toString() + " Report");
        param.add("post_content", messageEditText.getText().toString());
        param.add("latitude", selectedLocation.latitude + "");
        param.add("longitude", selectedLocation.longitude + "");
        try {
            // The image is optional. If the file has gone missing, nothing is sent now: the image
            // is removed and the user told, so the next send goes without it.
            if(selectedImageFile != null)
                param.put("natural_calamity_image", selectedImageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utils.logger("Selected file not found");
            deattachImage();
            Utils.toaster(myContext, "Unable to attach image. Please try again.");
            return;
        }
        // On a slow network no request is tried: the report is saved locally and the user sees the
        // same thanks dialog as on success. A failed post takes the same path.
        if(isNetworkSpeedSlow()) {
            handleFormFailure("listInfo/v2/all", param);
        }
        else {
            RESTClient.post(NaturalActivity.this, "listInfo/v2/all", param,
                    new MyJsonHttpResponseHandler(NaturalActivity.this, getProgressDialog()) {
                        @Override
                        public void onSuccess(int status, Header[] headers, JSONObject response) {
                            // The dialog cannot be cancelled, so the user must press OK, which
                            // finishes the activity.
                            new MaterialDialog.Builder(myContext)
                                    .content("Thanks for reporting")
                                    .positiveText(android.R.string.ok)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            finish();
                                        }
                                    })
                                    .cancelable(false).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            handleFormFailure("listInfo/v2/all", param);
                        }
                    });
        }
    }

    // Stores the request locally so it can be sent later
    private void handleFormFailure(String serverUrl, MyRequestParams param) {
        // Wraps the endpoint and the parameters so the request can be replayed later.
        LocalRequestParam local = new LocalRequestParam(serverUrl, param);
        Utils.saveRequestParams(myContext, local);

        new MaterialDialog.Builder(myContext)
                .content("Thanks for reporting")
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .cancelable(false).show();
    }

    /**
     * Returns false and focuses the field when the trimmed text is empty. Otherwise it clears any
     * earlier error and returns true.
     */
    private boolean validateEmpty(MaterialEditText editText, String errorMessage) {
        if (editText.getText().toString().trim().isEmpty()) {
            editText.setError(errorMessage);
            requestFocus(editText);
            return false;
        } else
            editText.setError(null);
        return true;
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the field actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

}
