/*
 * Base activity that the app's screens extend. It installs the icon-aware layout inflater and a
 * crash handler, inflates the subclass layout, sets up the optional toolbar and builds a shared
 * progress dialog. It runs a permission flow in which requestAppPermissions records a message for
 * each request code, and that record is kept across recreation through onSaveInstanceState and
 * onCreate. The permission answer then reaches the subclass's onPermissionsGranted or a snackbar
 * that links to app settings. It also offers snackbar and dialog helpers, locale wrapping, a
 * network-speed check, image downscaling, query-string lookup and a GPS-rejection report that is
 * stored locally when sending fails.
 */
package com.lorvinia.android.custom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvinia.android.ErrorActivity;
import com.lorvinia.android.R;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.LocalRequestParam;
import com.lorvinia.android.model.SearchParam;
import com.mikepenz.iconics.context.IconicsLayoutInflater2;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Subclasses supply the layout, title and toolbar choice through the abstract methods, and these
 * are read once during onCreate.
 */
public abstract class MyActivity extends AppCompatActivity {

    /**
     * Points to this activity once onCreate has run and stays null before that; the crash handler,
     * the dialogs and the snackbar colour all resolve through it.
     */
    public Context myContext;
    private Toolbar toolbar;
    private Snackbar snackbar;
    private MaterialDialog progressDialog;

    /**
     * Called with the request code either at once, from requestAppPermissions when everything is
     * already granted, or later from onRequestPermissionsResult.
     */
    public abstract void onPermissionsGranted(int permissionCode);

    protected abstract int getLayoutResourceId();

    protected abstract String getToolbarTitle();

    /**
     * Returning true skips the toolbar lookup entirely, so getToolbar then returns null and the
     * layout needs no toolbar views.
     */
    protected abstract boolean hideToolbar();

    /**
     * Maps each permission request code to the string resource id shown when that request is
     * refused.
     */
    private SparseIntArray mErrorString;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // needed for IconicsLayoutInflater2
        LayoutInflaterCompat.setFactory2(getLayoutInflater(),
                new IconicsLayoutInflater2(getDelegate()));

        // Runs after the factory is installed because a LayoutInflater accepts a factory only
        // once, and AppCompat sets its own during super.onCreate.
        super.onCreate(savedInstanceState);

        myContext = this;

        // Replaces the process-wide default handler each time any subclass is created, so a crash
        // opens the error screen from whichever activity was created last.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                StringWriter stringWriter = new StringWriter();
                throwable.printStackTrace(new PrintWriter(stringWriter));

                Intent intent = new Intent(myContext, ErrorActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("type", "exception");
                intent.putExtra("error", stringWriter.toString());
                startActivity(intent);
                // Ends the process after starting the error screen, so the crashed state does not
                // keep running.
                System.exit(2);

            }
        });

        setContentView(getLayoutResourceId());

        // When the toolbar is shown, the layout must contain R.id.toolbar and, inside it,
        // R.id.toolbar_title.
        if (!hideToolbar()) {

            toolbar = findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {

                // Hides the built-in title so that only the custom toolbar_title TextView shows
                // text, while the up arrow stays enabled.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            TextView textView = toolbar.findViewById(R.id.toolbar_title);
            // A null title falls back to the app name.
            textView.setText(getToolbarTitle() == null ? getString(R.string.app_name) : getToolbarTitle());
        }

        // Built once and reused by showProgress and hideProgress; it is indeterminate and cannot
        // be dismissed by the user.
        progressDialog = new MaterialDialog.Builder(this)
                .content("Loading. Please wait ...")
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .build();

        mErrorString = new SparseIntArray();
        // the messages of the permissions asked for before the screen was recreated
        Bundle errorStrings = savedInstanceState == null ? null : savedInstanceState.getBundle("error_strings");
        if (errorStrings != null) {
            for (String requestCode : errorStrings.keySet()) {
                // Bundle keys are strings, so the request codes stored as text in
                // onSaveInstanceState are parsed back into ints here.
                mErrorString.put(Integer.parseInt(requestCode), errorStrings.getInt(requestCode));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle errorStrings = new Bundle();
        // Writes every request-code-to-message pair so a permission answer that arrives after
        // recreation can still find its message.
        for (int i = 0; i < mErrorString.size(); i++) {
            errorStrings.putInt(String.valueOf(mErrorString.keyAt(i)), mErrorString.valueAt(i));
        }
        outState.putBundle("error_strings", errorStrings);
    }

    public MaterialDialog getProgressDialog(){
        return progressDialog;
    }

    public void showProgress(String message) {
        try {
            // Shows only when the dialog is not already visible, so a message passed while it is
            // showing is not applied.
            if (!progressDialog.isShowing()) {
                // A given message replaces the content for good, so later calls with null reuse
                // the last message rather than the default.
                if(message != null){
                    progressDialog.setContent(message);
                }
                Utils.logger("showProgress()");
                progressDialog.show();
            }
        } catch (Exception e) {
            // Any exception from showing the dialog is printed and then ignored.
            e.printStackTrace();
        }
    }

    public void showProgress() {
        showProgress(null);
    }

    /**
     * Dismisses only a visible dialog, so calling it when nothing is showing has no effect.
     */
    public void hideProgress() {
        try {
            if (progressDialog.isShowing()) {
                Utils.logger("hideProgress()");
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public String getCurrentAppVersionName() {

        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public int getCurrentAppVersionCode() {

        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only when every
        // result is granted; for example, results {0, -1} sum to -1.
        int sum = 0;
        for (int res : grantResults) {
            sum = sum + res;
        }

        // An empty result array, which Android delivers when the request is interrupted, goes to
        // the refusal branch.
        if ((grantResults.length > 0) && (sum == PackageManager.PERMISSION_GRANTED)) {

            onPermissionsGranted(requestCode);

        } else {

            // Shows the message recorded for this request code with an indefinite snackbar whose
            // ENABLE action opens this app's system settings page.
            showSnackbar(getString(mErrorString.get(requestCode)), Snackbar.LENGTH_INDEFINITE,
                    "ENABLE",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The "package:" scheme makes the settings screen open the details of
                            // this app.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);

                        }
                    }
            );
        }
    }

    public void requestAppPermissions(final String[] requestedPermissions,
                                      int stringId, final int requestCode) {

        // Stored before anything else so the refusal message is available whenever
        // onRequestPermissionsResult runs, including after recreation.
        mErrorString.put(requestCode, stringId);

        // Starts at 0 and adds each permission's check result, so any denied permission makes the
        // total negative.
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        boolean shouldShowRequestPermissionRationale = false;
        for (String permission : requestedPermissions) {
            permissionCheck = permissionCheck + ContextCompat.checkSelfPermission(this, permission);
            // The rationale snackbar is chosen if any single permission calls for a rationale.
            shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Explains first with a GRANT snackbar and asks only when it is tapped, otherwise it
            // opens the system prompt straight away.
            if (shouldShowRequestPermissionRationale) {

                showSnackbar(getString(stringId), Snackbar.LENGTH_INDEFINITE,
                        "GRANT",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(MyActivity.this,
                                        requestedPermissions,
                                        requestCode);
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(MyActivity.this,
                        requestedPermissions,
                        requestCode);
            }
        } else {
            // Every permission is already held, so the subclass callback runs synchronously
            // without a prompt.
            onPermissionsGranted(requestCode);
        }
    }

    public void showSnackbar(String msg, int duration) {
        showSnackbar(msg, duration, null, null);
    }

    public void showSnackbar(String msg, int duration, String actionTitle,
                             View.OnClickListener actionOnClickListener) {

        // Anchored to the content root; the new snackbar replaces the one held in the field, so
        // hideSnackbar can reach only the latest.
        snackbar = Snackbar.make(findViewById(android.R.id.content), msg, duration);
        if (actionTitle != null) {
            snackbar.setAction(actionTitle, actionOnClickListener);
            snackbar.setActionTextColor(Color.WHITE);
        }
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        sbView.setBackgroundColor(ContextCompat.getColor(myContext, R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * A snackbar that is no longer shown stays referenced, and the method does nothing in that
     * case.
     */
    public void hideSnackbar() {
        if (snackbar == null) {
            return;
        }
        if (snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar up arrow behave exactly like the back button.
        onBackPressed();
        return true;
    }

    public void showMessage(String msg) {
        new MaterialDialog.Builder(myContext)
                .content(msg)
                .positiveText(android.R.string.ok)
                .cancelable(true)
                .show();
    }

    public void showMessage(int resId) {
        new MaterialDialog.Builder(myContext)
                .content(resId)
                .positiveText(android.R.string.ok)
                .cancelable(true)
                .show();
    }

    /**
     * Shrinks the image by a power of two and then overwrites the same file as a JPEG at quality
     * 100; it returns that file, or null if decoding or any I/O fails.
     */
    public File resizeBitmap(File imgFile) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions into options, and no pixels are
            // decoded.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 6;
            FileInputStream fis = new FileInputStream(imgFile);

            BitmapFactory.decodeStream(fis, null, options);
            int scale = 1;

            final int REQUIRED_WIDTH = 75;
            final int REQUIRED_HEIGHT = 75;
            // Doubles the scale while halving once more still leaves both sides at least 75; for
            // bounds of 1000×800 the scale goes 1, 2, 4 and 8, and it stops because 1000/8/2 = 62
            // is below 75.
            while (true) {
                if ((options.outWidth / scale / 2 >= REQUIRED_WIDTH) &&
                        (options.outHeight / scale / 2 >= REQUIRED_HEIGHT)) {
                    scale *= 2;
                } else {
                    break;
                }
            }

            fis.close();

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // The second pass decodes with the chosen power-of-two sample size, so 1000×800 at
            // scale 8 yields about 125×100.
            options2.inSampleSize = scale;

            FileInputStream fis2 = new FileInputStream(imgFile);
            Bitmap bitmap = BitmapFactory.decodeStream(fis2, null, options2);
            fis2.close();
            // a file the decoder cannot read is left as it is
            if (bitmap == null) {
                return null;
            }

            imgFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();

            return imgFile;

        } catch (Exception e) {
            return null;
        }
    }

    public boolean isAllDataCached() {
        return isSearchParamsCached();
    }

    private boolean isSearchParamsCached() {

        String endpoint = "getAllSearchParametersAdvance/v2/searchparams";

        final String response = Utils.loadJSONObject(myContext, endpoint);
        // Treats a cached string of two characters or fewer, such as "{}" or "[]", as not cached.
        return response.length() > 2;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context the activity uses is the one returned by MyContextWrapper.wrap for the
        // stored app language, so resources resolve through it from the start.
        super.attachBaseContext(MyContextWrapper.wrap(base, new Locale(Utils.loadAppLang(base))));
    }

    /**
     * Returns false only for Wi-Fi or a mobile link on a subtype other than GPRS, EDGE, CDMA or
     * unknown, and true in every other case.
     */
    public boolean isNetworkSpeedSlow(){

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Utils.logger("NETWORK SPEED: NULL");
            return true;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                Utils.logger("NETWORK SPEED: WIFI");
                return false;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if(networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS){
                    Utils.logger("NETWORK SPEED: GPRS");
                    return true;
                }
                if(networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE){
                    Utils.logger("NETWORK SPEED: EDGE");
                    return true;
                }
                if(networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA){
                    Utils.logger("NETWORK SPEED: CDMA");
                    return true;
                }
                if(networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_UNKNOWN){
                    Utils.logger("NETWORK SPEED: UNKNOWN");
                    return true;
                }
                Utils.logger("NETWORK SPEED: OTHERS");
                return false;
            }
        }
        // Also reached for an active network that is neither Wi-Fi nor mobile, which is therefore
        // reported as slow.
        Utils.logger("NETWORK SPEED: NO INTERNET");
        return true;
    }


    @SuppressLint("HardwareIds")
    public String getIMEIKey(Context mContext) {
        // Checks the permission against this activity but reads the telephony service from the
        // passed context; it returns an empty string without the permission or the service.
        if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                return telephonyManager.getDeviceId();
            }
        }
        return "";
    }

    public String getValueFromParam(String param, String key) {

        String defaultValueString = "N/A";
        // Splits a query-style string such as "token=ab&id=7" on "&" and then "=", so the key "id"
        // returns "7".
        String[] paramPairs = param.split("&");

        for (String str : paramPairs) {

            String valuePair[] = str.split("=");
            // A pair such as "a=" splits to a single element because trailing empty strings are
            // dropped, so it is skipped.
            if(valuePair.length < 2){
                continue;
            }
            if (valuePair[0].equals(key)) {
                return valuePair[1];
            }
        }
        // Returned when no pair has the key.
        return defaultValueString;
    }

    public SearchParam getSearchParamById(ArrayList<SearchParam> searchParams, String id){

        // Returns the first item whose id equals the given id, or null for a null list, an empty
        // list or no match.
        if(searchParams == null || searchParams.size() == 0){
            return null;
        }

        for(SearchParam searchParam : searchParams){
            if(searchParam.getId().equals(id)){
                return searchParam;
            }
        }
        return null;
    }

    public void sendGPSReject(){

        String endpoint = "listInfo/v2/all";
        MyRequestParams params = new MyRequestParams();

        params.add("mobilenumber", Utils.loadMobileNumber(myContext));
        params.add("post_type", "device_issues");
        params.add("post_title", "Device Location Off");
        params.add("post_content", "User rejected option to turn on GPS");
        // Formatting uses the English locale so the AM/PM marker does not depend on the app
        // language.
        params.add("post_date",
                new SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.ENGLISH)
                        .format(new Date())
        );

        // The shared progress dialog is handed to the response handler; on success the response is
        // only logged.
        RESTClient.post(myContext, endpoint, params,
                new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Utils.logger(response.toString());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // keep the request locally so it can be sent later
                        LocalRequestParam localRequestParam = new LocalRequestParam(endpoint, params);
                        Utils.saveRequestParams(MyActivity.this.myContext, localRequestParam);
                    }
                }
        );
    }
}
