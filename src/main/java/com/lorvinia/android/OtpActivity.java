/*
 * Checks the one-time code for a mobile number that arrives in the "mobileNumber" and "appKey"
 * intent extras, posting both with the typed code and the app version. The reply's login.redirect
 * value chooses the outcome: clear the field and ask again, go to the profile screen, or go to the
 * main screen. Both ways forward save the mobile number and finish this activity.
 */
package com.lorvinia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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

public class OtpActivity extends MyActivity {

    MaterialEditText otpEditText;
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_otp;
    }

    @Override
    protected String getToolbarTitle() {
        return "Verify Mobile Number";
    }

    @Override
    protected boolean hideToolbar() {
        // The toolbar is hidden on this screen.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        otpEditText = findViewById(R.id.login_otp);
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    public void onVerify(View view) {
        // The keyboard is hidden before validation, and validation may show it again through
        // requestFocus.
        Utils.hideKeyboard(this);
        if(!validateOthers(otpEditText, getString(R.string.error_empty_field)))
            return;

        // The extras are read at send time, not in onCreate, so each tap uses the launching
        // intent's values.
        final String mobileNo = getIntent().getStringExtra("mobileNumber");
        String appKey = getIntent().getStringExtra("appKey");
        // Surrounding spaces are dropped, e.g. " 4821 " is sent as "4821".
        String otpText = otpEditText.getText().toString().trim();
        RequestParams param = new RequestParams();
        param.put("mobilenumber", mobileNo);
        param.put("appkey", appKey);
        param.put("otp", otpText);
        param.put("app_version", getCurrentAppVersionName());

        RESTClient.post(OtpActivity.this, "loginRegisterValidate/v2/user", param,
                new MyJsonHttpResponseHandler(OtpActivity.this, getProgressDialog()) {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {

                Utils.logger(response.toString());

                JSONObject loginObject = response.optJSONObject("login");
                // A reply without the login object (an error) leaves the screen as it is.
                if (loginObject == null) return;

                String redirect = loginObject.optString("redirect");

                // The server tells where to go next: retry the OTP, complete the profile or open home
                if(redirect.equals("otp_input_page")) {
                    // The number is not saved here; only the field is cleared for another try.
                    otpEditText.setText("");
                    showSnackbar("Invalid OTP. Please enter again", Snackbar.LENGTH_SHORT);
                }
                else if(redirect.equals("profile")) {
                    Utils.saveMobileNumber(myContext, mobileNo);
                    Intent i = new Intent(myContext, ProfileActivity.class);
                    // CLEAR_TOP removes any activities above the profile screen if it is already
                    // in the stack. The "home" extra is passed on to it.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("redirect", "home");
                    startActivity(i);
                    finish();
                }
                else {
                    Utils.saveMobileNumber(myContext, mobileNo);
                    Intent i = new Intent(myContext, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            }
        });
    }

    /**
     * Same rule as a blank check: an empty trimmed value marks the error and focuses the field.
     * Otherwise any old error is cleared.
     */
    private boolean validateOthers(MaterialEditText editText, String errorMessage) {
        if (editText.getText().toString().trim().isEmpty()) {
            editText.setError(errorMessage);
            requestFocus(editText);
            return false;
        } else
            editText.setError(null);
        return true;
    }

    private void requestFocus(View view) {
        // The soft keyboard is forced visible only when focus was granted.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
