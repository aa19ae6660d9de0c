/*
 * Settings screen with a geofence-tracking switch, an English/Hindi language toggle and an
 * app-update prompt. onCreate records the language in force on entry, draws the screen with
 * updateUi and asks the server for settings. Those settings can overwrite the stored tracking
 * radius and tracking flag and may mark a newer version. updateUi redraws every control from the
 * fields and stored values, so each change calls it again. Back returns RESULT_OK with a
 * "languageChanged" extra, comparing the stored language against the one recorded on entry.
 */
package com.lorvinia.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class SettingsActivity extends MyActivity {

    /**
     * Starts false and only the settings response can set it true; it is never reset while the
     * screen is open.
     */
    boolean isUpdatable = false;
    String currentVer = "";
    String oldLang;
    boolean isEnglish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Switch aSwitch = findViewById(R.id.settings_geofence);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // updateUi's setChecked also fires this listener when the checked state changes,
                // writing back the stored value it just read.
                Utils.saveGeoFenceTracking(myContext, isChecked);
            }
        });
        currentVer = getCurrentAppVersionName();
        oldLang = Utils.loadAppLang(myContext);
        isEnglish = oldLang.equals("en");
        updateUi();
        getSettings();
    }

    private void getSettings() {
        RequestParams requestParams = new RequestParams("mobilenumber", Utils.loadMobileNumber(myContext));
        String tag = "appSettings/v2/AppSettings?" + requestParams.toString();
        RESTClient.post(myContext, "appSettings/v2/AppSettings", requestParams, new MyJsonHttpResponseHandler(myContext, getProgressDialog(), tag) {
            @Override
            protected void action(JSONObject resp) {
                JSONObject appSetting = resp.optJSONObject("app_settings");
                // A response without app_settings (an error) leaves the screen as it is.
                if (appSetting == null) return;
                Utils.logger(appSetting.toString());
                String trackingRadius = appSetting.optString("tracking_radius");
                // A missing, "null" or non-numeric radius leaves the stored radius unchanged; the
                // parse error is only logged.
                if (!trackingRadius.isEmpty() && !trackingRadius.equalsIgnoreCase("null")) {
                    try {
                        long radius = Long.parseLong(trackingRadius);
                        Utils.saveGeoFenceRadius1(myContext, radius);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                String forcefullyCloseTracking = appSetting.optString("force_close_tracking");
                if (!forcefullyCloseTracking.isEmpty() && !forcefullyCloseTracking.equalsIgnoreCase("null")) {
                    // The stored tracking flag becomes true only for "1"; any other non-empty
                    // value such as "0" turns tracking off.
                    Utils.saveGeoFenceTracking(myContext, forcefullyCloseTracking.equals("1"));
                }
                String appVer = appSetting.optString("app_version");

                try {
                    // Versions are compared number by number; for example, remote "1.10" against
                    // local "1.9" offers an update. A name that does not parse leaves isUpdatable
                    // unchanged.
                    if (Utils.isHigherVersion(appVer, currentVer)) {
                        isUpdatable = true;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                updateUi();
            }
        });
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    public void onAppUpdate(View view) {
        try {
            // The market: URI opens this package's store listing; with no app to handle it the
            // exception becomes a toast.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch (ActivityNotFoundException anf) {
            Utils.toaster(myContext, "Unable to find Play Store app");
        }
    }

    public void onLanguage(View view) {
        // Each tap flips between "en" and "hi" and saves at once; two taps restore the original,
        // so onBackPressed then reports no change.
        isEnglish = !isEnglish;
        String lang = (isEnglish) ? "en" : "hi";
        Utils.saveAppLang(myContext, lang);
        updateUi();
    }

    private void updateUi() {
        ((Button) findViewById(R.id.settings_language)).setText(isEnglish ? "English" : "हिन्दी");
        Switch aSwitch = findViewById(R.id.settings_geofence);
        aSwitch.setChecked(Utils.loadGeoFenceTracking(myContext));

        if (isUpdatable) {
            ((TextView) findViewById(R.id.settings_update_text)).setText("New version available. Please update.");
            findViewById(R.id.settings_update).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.settings_update_text)).setText("No update available.");
            findViewById(R.id.settings_update).setVisibility(View.INVISIBLE);
        }
        ((TextView) findViewById(R.id.settings_app_version)).setText("Version: " + currentVer);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        String appLang = Utils.loadAppLang(myContext);
        // Compares against the language read in onCreate, so only a net change, not the number of
        // toggles, sets the extra to true.
        boolean langChanged = !oldLang.equals(appLang);
        i.putExtra("languageChanged", langChanged);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_settings;
    }

    @Override
    protected String getToolbarTitle() {
        return "Settings";
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }
}
