/*
 * Logs the user in with a mobile number, but only after the phone-state permission is granted.
 * onLogin asks for the permission. onPermissionsGranted, for request code 160, reads the device
 * key into appKey and calls doLogin. doLogin validates the number, posts it with the key and the
 * app version, and picks the next screen from the server's login.redirect value. That screen is
 * started before this activity finishes.
 */
package com.lorvinia.android;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.loopj.android.http.RequestParams;
import com.rengwuxian.materialedittext.MaterialEditText;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LoginActivity extends MyActivity {

    String appKey;
    MaterialEditText mobileEditText;
    /**
     * Request code that ties the permission request in onLogin to the check in
     * onPermissionsGranted; results with any other code are ignored.
     */
    private final int PERMISSION_READ_PHONE_STATE = 160;

    @Override
    public void onPermissionsGranted(int requestCode) {
        if(requestCode == PERMISSION_READ_PHONE_STATE){
            // appKey has to be filled before doLogin runs, because doLogin both sends it and saves
            // it locally.
            appKey = getIMEIKey(myContext);
            doLogin();
        }
    }

    @Override
    protected String getToolbarTitle() {
        return "Login";
    }

    @Override
    protected boolean hideToolbar() {
        return true;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobileEditText = findViewById(R.id.login_mobile);
    }

    public void onLogin(View view) {
        // Only requests the permission here; the login itself runs from onPermissionsGranted once
        // code 160 comes back granted.
        requestAppPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, R.string.permissions_telephone, PERMISSION_READ_PHONE_STATE);
    }

    private void doLogin(){
        Utils.hideKeyboard(this);
        // A failed check returns before any request is made, leaving the field error and focus set
        // by validateMobile.
        if(!validateMobile(mobileEditText, getString(R.string.error_invalid_mobile))){
            return;
        }
        // Declared final so the anonymous response handler can read it and pass it on to the next
        // screen.
        final String mobileNo = mobileEditText.getText().toString().trim();

        RequestParams params = new RequestParams();
        params.put("mobilenumber", mobileNo);
        params.put("appkey", appKey);
        params.put("app_version", getCurrentAppVersionName());
        // The key is saved before the request is sent, so it is stored even if the request then
        // fails.
        Utils.saveAppKey(myContext, appKey);

        RESTClient.post(this, "loginRegisterValidate/v2/user", params, new MyJsonHttpResponseHandler(this, getProgressDialog()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.logger(response.toString());

                JSONObject loginObject = response.optJSONObject("login");
                // optString gives "" for a missing redirect, so a missing or unknown value, or a
                // missing login object, falls through to the main screen.
                String redirect = loginObject != null ? loginObject.optString("redirect") : "";

                // The OTP branch hands the number and key to OtpActivity without saving the
                // number; the other two branches save it first.
                if(redirect.equals("otp_input_page")) {

                    Intent otpIntent = new Intent(myContext, OtpActivity.class);
                    otpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    otpIntent.putExtra("mobileNumber", mobileNo);
                    otpIntent.putExtra("appKey", appKey);
                    startActivity(otpIntent);

                } else if(redirect.equals("profile")){

                    Utils.saveMobileNumber(myContext, mobileNo);

                    Intent profileIntent = new Intent(myContext, ProfileActivity.class);
                    profileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    profileIntent.putExtra("redirect", "home");
                    startActivity(profileIntent);

                } else {

                    Utils.saveMobileNumber(myContext, mobileNo);
                    Intent mainIntent = new Intent(myContext, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                }

                // Runs after whichever screen was started, so pressing back does not return to the
                // login form.
                finish();
            }
        });
    }

    private boolean validateOthers(MaterialEditText editText, String error) {
        if (editText.getText().toString().trim().isEmpty()) {
            editText.setError(error);
            requestFocus(editText);
            return false;
        } else {
            editText.setError(null);
        }

        return true;
    }

    private boolean validateMobile(MaterialEditText editText, String error) {
        String mobile = editText.getText().toString().trim();
        //check if 10 digits
        if (mobile.isEmpty() || mobile.length() < 10 || mobile.length() > 10) {
            editText.setError(error);
            requestFocus(editText);
            return false;
        } else {
            // A null error clears any message left from an earlier failed attempt.
            editText.setError(null);
        }

        return true;
    }

    private void requestFocus(View view) {
        // The soft keyboard is forced visible only when the field actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
